package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.threads.ThreadSet;
import com.garnolor.nme.util.NmeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs {@link NmeTaskHandle}s in given number of threads.
 */
public class Runner implements IDisposableHandler {

	/** Locks of this executor */
	private final Object lock = new Object();

	/* Runs tasks in threads */
	private ThreadSet threads;

	/** Indicator that {@link #threads} are being disposed */
	private boolean stopped;

	/** The names of objects locked exclusively by running jobs */
	private Set<String> exclusiveLocks = new HashSet<>();
	/** The count of jobs putting a shared lock on given object */
	private Map<String, Integer> sharedLocks = new HashMap<>();

	/** The entries to run in order of enqueueing */
	private List<NmeTaskHandle> queue = new ArrayList<>();

	/**
	 * Constructs
	 *
	 * @param size
	 *            the size of thread pool
	 */
	public Runner(int size) {
		// The pool name is taken from the runtime class, so a subclass gets its own thread names.
		threads = new ThreadSet(getClass().getName());
		// Each of the size threads loops on the shared queue until dispose sets stopped.
		threads.enqueue(new InnerRunnable(), size);
	}

	/**
	 * Queues task for running.
	 *
	 * @param handle
	 *            the task to run.
	 *
	 * @throws IllegalStateException
	 *             if the runner is stopped
	 */
	public void enqueue(NmeTaskHandle handle) {
		synchronized (lock) {
			if (stopped) {
				throw new IllegalStateException("The executor is already stopped");
			}

			// Tasks are kept in arrival order, but a later task may start first when an earlier
			// one is blocked by locks.
			queue.add(handle);
			// One waiting worker is enough; a worker that takes a task wakes the next one itself.
			lock.notify();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() throws Exception {
		List<NmeTaskHandle> handlesToKill;
		synchronized (lock) {
			// Set under the lock so no enqueue can add a task after the copy below is taken.
			stopped = true;

			// Wakes every idle worker so each sees stopped and returns.
			lock.notifyAll();

			// Copied so cancellation runs outside the lock and does not block running tasks from
			// releasing their locks.
			handlesToKill = new ArrayList<>(queue);
		}

		for (NmeTaskHandle handle : handlesToKill) {
			// cancel all queued executions
			handle.cancelExecution("disposing executor's runner");
		}

		// Waits for running tasks to finish; tasks already started are not cancelled.
		threads.join();
	}

	/**
	 * Returns job which can be run.
	 *
	 * @return runnable job entry or <code>null</code> if no job can run
	 */
	private NmeTaskHandle dequeueRunnableJob() {
		synchronized (lock) {
			for (NmeTaskHandle handle : queue) {
				// The first queued task whose locks are free wins, so a task needing an exclusive
				// lock can wait while newer shared holders keep starting.
				if (canExecute(handle)) {
					// removes it from the queue and acquires its locks
					queue.remove(handle);
					// Locks are taken in the same synchronized block as the check, so no other
					// worker can grab them in between.
					acquireLocks(handle);
					return handle;
				}
			}
		}

		return null;
	}

	/**
	 * Checks whether given handle can be executed without breaking exclusion of its locked objects.
	 *
	 * @param handle
	 *            the job entry to check
	 * @return <code>true</code> if no conflict with other running jobs occures, <code>false</code> otherwise
	 */
	private boolean canExecute(NmeTaskHandle handle) {
		synchronized (lock) {
			// A task is runnable only when every one of its shared and exclusive locks is free; it
			// never holds a partial set.
			for (String sharedName : handle.getSharedLocks()) {
				if (!canLockShared(sharedName)) {
					return false;
				}
			}

			for (String exclusiveName : handle.getExclusiveLocks()) {
				if (!canLockExclusive(exclusiveName)) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Acquires locks for given handle.
	 *
	 * @param handle
	 *            the job entry which acquires locks
	 */
	private void acquireLocks(NmeTaskHandle handle) {
		synchronized (lock) {
			for (String name : handle.getSharedLocks()) {
				acquireShared(name);
			}

			for (String name : handle.getExclusiveLocks()) {
				acquireExclusive(name);
			}
		}
	}

	/**
	 * Releases locks acquired by given handle.
	 *
	 * @param handle
	 *            the job entry which releases locks
	 */
	private void releaseLocks(NmeTaskHandle handle) {
		synchronized (lock) {

			for (String name : handle.getSharedLocks()) {
				releaseShared(name);
			}

			for (String name : handle.getExclusiveLocks()) {
				releaseExclusive(name);
			}
		}
	}

	/**
	 * Checks whether shared lock can be acquired on given object.
	 *
	 * @param name
	 *            the ID of object to lock
	 * @return <code>true</code> if shared lock can be acquired, <code>false</code> otherwise
	 */
	private boolean canLockShared(String name) {
		synchronized (lock) {
			return !exclusiveLocks.contains(name);
		}
	}

	/**
	 * Checks whether exclusive lock can be acquired on given object.
	 *
	 * @param name
	 *            the ID of object to lock
	 * @return <code>true</code> if exclusive lock can be acquired, <code>false</code> otherwise
	 */
	private boolean canLockExclusive(String name) {
		synchronized (lock) {

			Integer sharedLockCount = sharedLocks.get(name);

			// A name whose shared count has dropped to zero stays in the map, so zero must count
			// as free.
			return !exclusiveLocks.contains(name) && (sharedLockCount == null || sharedLockCount == 0);
		}
	}

	/**
	 * Acquires shared lock on given object.
	 *
	 * @param name
	 *            the ID of object to lock
	 */
	private void acquireShared(String name) {
		synchronized (lock) {
			Integer sharedLockCount = sharedLocks.get(name);

			Integer newCount;

			if (sharedLockCount == null) {
				newCount = 1;
			} else {
				// Example: two running tasks sharing a name give a count of 2; exclusive use of
				// that name waits until both release.
				newCount = 1 + sharedLockCount;
			}

			sharedLocks.put(name, newCount);
		}
	}

	/**
	 * Acquires exclusive lock on given object.
	 *
	 * @param name
	 *            the ID of object to lock
	 */
	private void acquireExclusive(String name) {
		synchronized (lock) {
			exclusiveLocks.add(name);
		}
	}

	/**
	 * Releases shared lock on given object.
	 *
	 * @param name
	 *            the ID of object to unlock
	 */
	private void releaseShared(String name) {
		synchronized (lock) {
			Integer sharedLockCount = sharedLocks.get(name);

			if (sharedLockCount == null) {
				throw new IllegalStateException("No lock entry for '" + name + "'");
			}

			// A count of zero here means more releases than acquisitions for the name.
			if (sharedLockCount <= 0) {
				throw new IllegalStateException("Negative shared lock count requested for '" + name + "'");
			}

			Integer newCount = sharedLockCount - 1;

			sharedLocks.put(name, newCount);
		}
	}

	/**
	 * Releases exclusive lock on given object.
	 *
	 * @param name
	 *            the ID of object to unlock
	 */
	private void releaseExclusive(String name) {
		synchronized (lock) {
			exclusiveLocks.remove(name);
		}
	}

	/**
	 * Task running thread.
	 */
	private class InnerRunnable implements Runnable {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			while (true) {
				NmeTaskHandle handle;

				synchronized (lock) {
					// Checked before each dequeue, so queued tasks are left for dispose to cancel
					// rather than run.
					if (stopped) {
						return;
					}

					handle = dequeueRunnableJob();
					if (handle == null) {
                        try {
                            // Spurious or interrupted wakeups just repeat the loop and recheck
                            // stopped and the queue.
                            lock.wait();
                        } catch (InterruptedException e) {
                            // can be ignored
                        }

                        continue;
					} else {
						// Passes the wakeup on, since another task may also be runnable now.
						lock.notify();
					}
				}

				try {
					// Any failure is only logged so the worker thread survives and still releases
					// the task's locks.
					handle.run();
				} catch (Throwable t) {
					NmeLog.warn(Runner.class, "Failed to execute NME task handle", t);
				}

				// Releasing locks can make queued tasks runnable, yet no worker is notified here;
				// idle workers wake only on the next enqueue, dispose or hand-off.
				releaseLocks(handle);
			}
		}

	}
}
