/*
 * Tracks one task from enqueue to result, holding its runnable, lock names, timestamps, status,
 * result, properties and stored data. run moves the status from WAITING to RUNNING, tells the
 * owning executor, executes the runnable with retries on conflict, and records the outcome through
 * setResult. setResult reports the finish to the owner and wakes threads blocked in waitFor.
 * terminate and cancelExecution can stop the task from another thread. Status and result are
 * guarded by the handle's own monitor. The nested execution context lets the runnable write the
 * task's properties and stored data.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeAbortableTaskRunnable;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.monitoring.INmeTaskProgressListener;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.util.NmeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NmeTaskHandle implements INmeTaskHandle {
	private final long id;
	private final String typeId;
	private final String name;
	/**
	 * Set to null once the task finishes or is cancelled.
	 */
	private INmeTaskRunnable runnable;
	private final NmeExecutor owner;
	private final Set<String> sharedLocks = new HashSet<>();
	private final Set<String> exclusiveLocks = new HashSet<>();
	private final NmeTaskProgressReporter progressReporter;
	private Date enqueuedDate;
	private Date startedDate;
	private Date finishedDate;
	/**
	 * Changed only by run, terminate and setResult, each under the handle's monitor.
	 */
	private NmeTaskProcessStatus status = NmeTaskProcessStatus.WAITING;
	/**
	 * Null until the task finishes; setResult never replaces it once set.
	 */
	private NmeTaskResult result;
	private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Replaced as a whole by storeData in the execution context; the array is assigned, not
	 * copied.
	 */
	private byte[] storedData = new byte[0];

	private final NmeTaskMetadata.NmeTaskType taskType;
	private final NmeTaskSource taskSource;

	private ListenerCollection<INmeTaskProgressListener> listeners = new ListenerCollection<INmeTaskProgressListener>(INmeTaskProgressListener.class);
 
	public NmeTaskHandle(long id, NmeTaskMetadata md, INmeTaskRunnable runnable, NmeExecutor owner) {
		this.id = id;
		this.owner = owner;
		this.typeId = md.getTypeId();
		this.name = md.getName();
		this.taskType = md.getType();
		this.taskSource = md.getTaskSource();
		this.sharedLocks.addAll(md.getSharedLocks());
		this.exclusiveLocks.addAll(md.getExclusiveLocks());
		this.runnable = runnable;
		enqueuedDate = new Date();
		// Progress events go through the proxy of this handle's listener collection, which
		// addListener and removeListener change.
		progressReporter = new NmeTaskProgressReporter(listeners.getProxy());
	}

	/**
	 * Rebuilds a handle from recorded values; it has no runnable and its lock sets stay empty.
	 */
	NmeTaskHandle(long id, String typeId, String name, NmeTaskProgressReporter progress, Date enqueuedDate, Date startedDate, Date finishedDate, NmeTaskProcessStatus status, NmeTaskResult result, byte[] storedData, Map<String,String> properties) {
		this.id = id;
		this.typeId = typeId;
		this.name = name;
		this.progressReporter = progress;
		this.enqueuedDate = enqueuedDate;
		this.startedDate = startedDate;
		this.finishedDate = finishedDate;
		this.status = status;
		this.result = result;
		this.storedData = storedData;
		this.properties.putAll(properties);

		//a handle created this way has no owner, task type or task source
		this.owner = null;
		this.taskType = null;
		this.taskSource = null;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	Set<String> getSharedLocks() {
		return sharedLocks;
	}

	Set<String> getExclusiveLocks() {
		return exclusiveLocks;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public NmeTaskResult getResult() {
		synchronized (this) {
			return result;
		}
	}

	@Override
	public NmeTaskProcessStatus getStatus() {
		synchronized (this) {
			return status;
		}
	}

	@Override
	public String getTypeId() {
		return typeId;
	}

	@Override
	public NmeTaskMetadata.NmeTaskType getTaskType() {
		return taskType;
	}

	@Override
	public NmeTaskResult waitFor() throws InterruptedException {
		synchronized (this) {
			// Loops because wait can return spuriously; setResult calls notifyAll after assigning
			// result.
			while (this.result == null) {
				this.wait();
			}
			return result;
		}
	}

	public void run() {
		try {
			synchronized (this) {
				// A result already exists if the task was cancelled while waiting, and then
				// nothing runs.
				if (result != null) {
					return;
				}
				// A task already marked ABORTING finishes as ABORTED without running.
				if (status == NmeTaskProcessStatus.ABORTING) {
					setResult(NmeTaskResultCode.ABORTED, null);
					return;
				}
				status = NmeTaskProcessStatus.RUNNING;
				startedDate = new Date();
			}
			// Both start notices run outside the lock, so terminate can take the lock while the
			// runnable executes.
			owner.taskStarted(this);
			progressReporter.taskStarted();
			try {
				tryRun(0, progressReporter, new NmeTaskExecutionContext(this));
			} finally {
				progressReporter.taskFinished();
			}
			// Reached only if the runnable returned; any Throwable becomes FAILURE instead.
			// setResult turns OK into ABORTED if terminate marked the task ABORTING meanwhile.
			setResult(NmeTaskResultCode.OK, null);
		} catch (Throwable t) {
			setResult(NmeTaskResultCode.FAILURE, t);
		} finally {
			synchronized (this) {
				// Dropping the runnable lets terminate see that nothing is left to stop.
				runnable = null;
			}
		}
	}

	/**
	 * On NmeConflictException it calls itself with the same context under a nested "Retry n"
	 * subtask. With PARALLEL_RESTART_ATTEMPT_COUNT 2, the first conflict (counter 0) runs "Retry
	 * 1". The second (counter 1) runs "Retry 2". The third (counter 2) throws NmeException.
	 */
	private void tryRun(int attemptCounter, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws Exception {
		try {
			runnable.run(progress, ctx);				
		}catch(INmeParallelStrategy.NmeConflictException e) {
			if(attemptCounter++ >= NmeRuntimeParameters.PARALLEL_RESTART_ATTEMPT_COUNT) {
				throw new NmeException("Maximum number of retries reached", e);
			}
			INmeProgressReporter retryProgress = progress.createSubtask("Retry "+attemptCounter);
			// Records the conflict message and the transactionId property as it stood before the
			// retry.
			retryProgress.setDetail(e.getMessage()+"; old transactionId="+ctx.getProperties().get("transactionId"));
			retryProgress.taskStarted();
			//retry
			tryRun(attemptCounter, retryProgress, ctx);
			retryProgress.taskFinished();
		}
	}
	
	@Override
	public boolean terminate() {
		synchronized (this) {
			// A waiting task is cancelled at once with an ABORTED result, using a fixed cause
			// about RO mode.
			if (status == NmeTaskProcessStatus.WAITING) {
				cancelExecution("engine is switching to RO mode");
				return true;
			} else if (status == NmeTaskProcessStatus.RUNNING) {
				// A running task stops only if its runnable supports termination and accepts it.
				// ABORTING then makes setResult report ABORTED even if run ends normally.
				if (runnable instanceof INmeAbortableTaskRunnable) {
					if (((INmeAbortableTaskRunnable) runnable).terminate()) {
						status = NmeTaskProcessStatus.ABORTING;
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Cancels task execution such that the result is ABORTED. Task can be cancelled only if it is in WAITING mode.
	 */
	public void cancelExecution(String cause) {
		synchronized (this) {
			// Precondition: the status must still be WAITING.
			AssertUtil.assertTrue(status == NmeTaskProcessStatus.WAITING, "cancel can only be called in waiting mode.");
			setResult(NmeTaskResultCode.ABORTED, new NmeExecutionException("Task execution aborted because: " + cause));
			runnable = null;			
		}
	}

	private void setResult(NmeTaskResultCode code, Throwable t) {
		synchronized (this) {
			// Only the first result counts; a later call is ignored, and its throwable is only
			// logged.
			if (result != null) {
				if (t != null) {
					NmeLog.warn(NmeTaskHandle.class, "Multiple errors happened in task #" + id, t);
				}
				return;
			}
			finishedDate = new Date();
			// ABORTING overrides the passed code, so a task that accepted terminate ends ABORTED
			// whether it returned or threw.
			if (status == NmeTaskProcessStatus.ABORTING) {
				code = NmeTaskResultCode.ABORTED;
			}
			result = new NmeTaskResult(code, t);
			switch(code) {
				case OK: status = NmeTaskProcessStatus.FINISHED_OK;break;
				case FAILURE: status = NmeTaskProcessStatus.FINISHED_FAILURE;break;
				case ABORTED: status = NmeTaskProcessStatus.ABORTED;break;
				default:
					throw new IllegalStateException("Unknown result code: " + code);
			}
			// The owner is told while the lock is held, before waiting threads are woken.
			owner.handleFinished(this);
			notifyAll();
		}
	}

	@Override
	public Date getEnqueueTimestamp() {
		return enqueuedDate;
	}

	@Override
	public Date getFinishTimestamp() {
		return finishedDate;
	}

	@Override
	public Date getStartTimestamp() {
		return startedDate;
	}

	@Override
	public List<INmeTaskProgressInfo> getProgressInfo() {
		return progressReporter.getChildren();
	}

	INmeTaskProgressInfo getProgress() {
		return progressReporter;
	}

	@Override
	public String getTaskProperty(String propertyName) {
		return properties.get(propertyName);
	}
	
	@Override
	public Collection<String> getTaskPropertyNames() {
		synchronized (properties) {
			// Iterating a synchronized map's key set needs the map's lock; the caller gets a
			// snapshot list.
			return new ArrayList<>(properties.keySet());
		}
	}

	@Override
	public byte[] getStoredData() {
		// Returns the array itself, shared with the stored value.
		return storedData;
	}

	@Override
	public void addListener(INmeTaskProgressListener listener) {
		listeners.addListener(listener);
	}

	public void removeListener(INmeTaskProgressListener listener) {
		listeners.removeListener(listener);
	}

	@Override
	public String toString() {
		return "NmeTaskHandle [id="+ id + ", name="+ name +
				", sharedLocks="+ sharedLocks +
				", exclusiveLocks="+ exclusiveLocks +
				", status="+ status + ", result="+ result+"]";
	}

	/**
	 * Handed to the runnable in run; its writes go directly to the handle's fields.
	 */
	private static class NmeTaskExecutionContext implements INmeTaskExecutionContext {
		private final NmeTaskHandle taskHandle;
		
		public NmeTaskExecutionContext(NmeTaskHandle taskHandle) {
			this.taskHandle = taskHandle;
		}

		@Override
		public void setPropperty(String name, String value) {
			taskHandle.properties.put(name, value);
		}

		@Override
		public void storeData(byte[] data) {
			taskHandle.storedData = data;
		}

		public IIdentity getIdentity() {
			// Null when the handle has no task source, as with the package-private constructor.
			return taskHandle.taskSource != null ? taskHandle.taskSource.getIdentity() : null;
		}
		
		public String getTypeId() {
			return taskHandle.typeId;
		}

		@Override
		public long getId() {
			return taskHandle.id;
		}

		@Override
		public Map<String, String> getProperties() {
			// The caller cannot modify the map through this view, which still reflects later
			// setPropperty calls.
			return Collections.unmodifiableMap(taskHandle.properties);
		}

		@Override
		public NmeBatchPersistenceAccessMode getPersistenceAccessMode() {
			// A missing property means FULL_ACCESS; an unknown name makes valueOf throw
			// IllegalArgumentException.
			String mode = taskHandle.properties.get("persistenceAccessMode");
			if(mode==null){
				return NmeBatchPersistenceAccessMode.FULL_ACCESS;
			}
			return NmeBatchPersistenceAccessMode.valueOf(mode);
		}

		public boolean isNoMatchMode() {
			// parseBoolean gives false for a missing value and for anything other than "true",
			// ignoring case.
			return Boolean.parseBoolean(taskHandle.properties.get("noMatchMode"));
		}
		
		@Override
		public boolean preserveMetadataColumns() {
			return Boolean.parseBoolean(taskHandle.properties.get("preserveMetadataColumns"));
		}
	}
}
