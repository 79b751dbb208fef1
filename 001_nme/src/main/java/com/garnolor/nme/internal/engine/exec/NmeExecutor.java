/*
 * Runs tasks on a pooled Runner, keeps track of tasks that are enqueued or running, and stores
 * finished tasks through NmeTaskPersistence. init supplies the id generator and the task
 * persistence that submission and completion depend on. invokeAsync takes the task's locks,
 * assigns it an id and records it as active. It cancels the task if the engine is not in
 * read/write mode or the id is negative, then notifies listeners and enqueues the task.
 * handleFinished removes a task from the active set, persists it and notifies listeners according
 * to its final status. switchToRO terminates waiting tasks and waits for running ones before it
 * reports RO mode.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmePersistenceService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NmeExecutor implements INmeExecutor {
	/**
	 * The pool size comes from the EXECUTOR_PARALLEL runtime parameter and is fixed when the class
	 * loads.
	 */
	private static final int THREAD_POOL_SIZE = NmeRuntimeParameters.EXECUTOR_PARALLEL;
	/** sequence generator */
	private INmeIdGenerator idSeed;		//set during initialization

	/** current read/write mode */
	private volatile INmeReadWriteModeSwitcher.ReadWriteMode readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
	/** task locker to ensure only non-conflicting tasks may be run in parallel */
	private final INmeParallelStrategy.INmeTaskLocker taskLocker;
	/** runs enqueued tasks */
	private final Runner runner;
	private final ILogger logger;
	private final INmeConfigContext configCtx;
	/** execution lock */
	private final Object lock = new Object();

	/** tasks that are enqueued or running */
	private final Set<NmeTaskHandle> activeTasks = new LinkedHashSet<NmeTaskHandle>();
	private NmeTaskPersistence taskPersistence;
	/**
	 * listenerProxy is taken from this collection once, and it is the only path used to notify
	 * listeners.
	 */
	private ListenerCollection<INmeTaskListener> listeners = new ListenerCollection<INmeTaskListener>(INmeTaskListener.class);
	private INmeTaskListener listenerProxy = (INmeTaskListener) this.listeners.getProxy();

	public NmeExecutor(INmeParallelStrategy.INmeTaskLocker taskLocker, final INmeConfigContext ctx) {
		this.taskLocker = taskLocker;
		this.runner = new Runner(THREAD_POOL_SIZE);
		this.logger = ctx.getLogger().createSubLogger("Executor");
		this.configCtx = ctx;

		ctx.addDisposableHandler(this.runner);
	}
	
	public void init(INmePersistenceService persistence) throws NmeConfigException {
		// sequence generator for tasks
		try {
			// The "task_seq" generator supplies task ids; failures here are rethrown as
			// NmeConfigException tied to the context.
			idSeed = persistence.createIdGenerator("task_seq");
			taskPersistence = new NmeTaskPersistence(persistence, configCtx);
		} catch (NmeException e) {
			throw new NmeConfigException(configCtx, e);
		}
	}

	@Override
	public INmeTaskHandle invokeAsync(NmeTaskMetadata md, INmeTaskRunnable runnableCode) {
		// Locks for the task's metadata are registered before the handle is created and handed to
		// the runner.
		this.taskLocker.addLocks(md);
		NmeTaskHandle h = this.createNewTask(md, runnableCode);

		// A cancelled handle is still added to activeTasks, announced to listeners and handed to
		// the runner.
		synchronized (this.lock) {
			this.activeTasks.add(h);
			if (this.readWriteMode != INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
				h.cancelExecution("engine is in RO mode");
			}
			// A negative id is the fallback that createNewTask assigns when the sequence fails.
			if (h.getId() < 0) {
				h.cancelExecution("task could not get its ID");
			}
		}
		
		this.listenerProxy.taskEnqueued(h);

		this.runner.enqueue(h);
		
		return h;
	}

	private NmeTaskHandle createNewTask(NmeTaskMetadata md, INmeTaskRunnable runnableCode) {
		long id = -1;
		try {
			id = idSeed.nextValue();			
		}
		catch (Exception e) {
			// The fallback id is the current time t in milliseconds negated to -t, which is always
			// negative, so invokeAsync cancels the task.
			id = -(new Date().getTime());
		    this.logger.warn(MessageFormat.format("Cannot get id for task {0}, assigned temporal {1}", md.getName(), id), e);		    
		}
		
		return new NmeTaskHandle(id, md, runnableCode, this);
	}

	@Override
	public NmeTaskResult invokeSync(NmeTaskMetadata md, INmeTaskRunnable runnableCode) throws NmeException {
		try {
			// Blocks the caller until the task's result is ready; on interrupt it restores the
			// thread's interrupt flag before wrapping the exception in NmeException.
			return this.invokeAsync(md, runnableCode).waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NmeException("Failed to execute task - thread interrupted", e);
		}
	}

	@Override
	public List<INmeTaskHandle> getActiveTasks() {
		List<INmeTaskHandle> result;
		synchronized(this.lock) {
			result = new ArrayList<INmeTaskHandle>(this.activeTasks);
			// activeTasks keeps insertion order, so reversing the copy lists the newest task
			// first.
			Collections.reverse(result);
		}
		return result;
	}

	@Override
	public int getFinishedTaskCount() {
	    try {
		    // Checked persistence failures are rethrown unchecked because this method declares no
		    // checked exception.
		    return this.taskPersistence.getPersistedTasksCount();
        } catch (NmeException e) {
	        throw new WrappingRuntimeException(e);
        }
	}

	@Override
	public List<INmeTaskHandle> getTasks(int offset, int count) {
		return this.taskPersistence.find(offset, count, null);
	}
	
	@Override
	public List<INmeTaskHandle> getTasks(int offset, int count, INmeExecutor.NmeTaskSearch search) {
		return this.taskPersistence.find(offset, count, search);
	}

	@Override
	public INmeDisposableIterable<INmeTaskHandle> readAllFinishedTasks() throws NmeException {
		return this.taskPersistence.readAllFinishedTasks();
	}

	@Override
	public List<INmeTaskHandle> getActiveTasksByType(String type) {
		// A null type matches nothing and yields an empty immutable list.
		if (type == null) {
			return Collections.emptyList();
		}

		List<INmeTaskHandle> ret = new ArrayList<INmeTaskHandle>();
		// Filters the snapshot from getActiveTasks, so results are newest first and the lock is
		// not held while filtering.
		for (INmeTaskHandle h : this.getActiveTasks()) {
			if (type.equals(h.getTypeId())) {
				ret.add(h);
			}
		}

		return ret;
	}
	
	void handleFinished(NmeTaskHandle handle) {
		// Removal and storing happen under the same lock that getTaskById holds, so a concurrent
		// lookup never finds the task in neither place.
		synchronized (this.lock) {
			this.activeTasks.remove(handle);
			this.taskPersistence.storeFinishedTask(handle);
		}
		
		// Listeners are notified after the lock is released; any status other than the three final
		// ones throws, after the task has already been removed and stored.
		switch (handle.getStatus()) {
		case FINISHED_OK:
			this.listenerProxy.taskSucceeded(handle);
			break;
		case FINISHED_FAILURE:
			this.listenerProxy.taskFailed(handle);
			break;
		case ABORTED:
			this.listenerProxy.taskAborted(handle);
			break;
		default:
			throw new IllegalArgumentException("Unknown task status" + handle.getStatus());				
		}
	}

	void taskStarted(NmeTaskHandle handle) {
		this.listenerProxy.taskStarted(handle);
	}
	
	@Override
	public INmeTaskHandle getTaskById(long id) {
		synchronized (this.lock) {
			// Active tasks are searched first; if none matches, the persisted tasks are searched
			// while the lock is still held.
			for (NmeTaskHandle activeTask : this.activeTasks) {
				if (activeTask.getId() == id) {
					return activeTask;
				}
			}
			
			return this.taskPersistence.getTaskById(id);
		}
	}
		
	public void addListener(INmeTaskListener listener) throws NmeConfigException {
		// The listener is initialised with this executor's context and sub-logger before it is
		// registered for notifications.
		listener.init(this.configCtx, this.logger);
		this.listeners.addListener(listener);		
	}

	public void removeListener(INmeTaskListener listener) {
		this.listeners.removeListener(listener);		
	}
	
	@Override
	public void switchToRO() throws NmeException {
		// prevent updates to the task list and stop queued tasks
		synchronized(this) {
			this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.SWITCHING_TO_RO;

			for (INmeTaskHandle taskHandle : this.getActiveTasks()) {
				if (taskHandle.getStatus() == NmeTaskProcessStatus.WAITING) {
					taskHandle.terminate();
				}
			}
		}

		// wait for running tasks to finish
		try {
			// Waits on each task that is RUNNING in a fresh snapshot, outside the monitor; the
			// mode becomes RO only after all of these tasks have finished.
			for (INmeTaskHandle taskHandle : this.getActiveTasks()) {
				if (taskHandle.getStatus() == NmeTaskProcessStatus.RUNNING) {
					taskHandle.waitFor();
				}
			}
			
			this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RO;	
		}
		catch (InterruptedException e) {
			// On interruption the mode goes back to RW and the interrupt is wrapped in
			// NmeException.
			this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
			throw new NmeException(e);
		}
	}

	@Override
	public void switchToRW() {
		synchronized (this) {
			this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;				
		}
	}

	@Override
	public INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
		return this.readWriteMode;
	}
}
