/*
 * Runs a list of commit tasks in parallel on a fixed number of consumer threads, each holding its
 * own private transaction. Each worker repeatedly asks for a runnable from the unfinished task
 * with the largest work left per worker that is still under the per-entity worker cap, and exits
 * when no task qualifies. Errors from workers and producers are collected. The first error aborts
 * every unfinished task and is rethrown from run after all threads have joined.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.threads.ThreadSet;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NmeBatchCommitting implements INmeBatchCommitting {

	/**
	 * The number of consumer threads that run starts.
	 */
	private final int workerCount = NmeRuntimeParameters.COMMIT_PARALLEL.getValue();
	private static final int MAX_WORKERS_PER_ENTITY = NmeRuntimeParameters.COMMIT_PARALLEL_MAX_WORKERS_PER_ENTITY;

	private final INmePersistentTransaction transaction;
	private final List<INmeBatchCommitTaskParallel> commitTasks = new ArrayList<>();

	private final Object lockerWork = new Object();

	private final ThreadSet threads = new ThreadSet("nme-commit-parallel-consumer");

	public NmeBatchCommitting(INmePersistentTransaction transaction, List<INmeBatchCommitTask> commitTasks) {
		super();
		this.transaction = transaction;
		for (INmeBatchCommitTask ct : commitTasks) {
			// Each task is wrapped once as a parallel task, with this instance as the owner that
			// receives its errors.
			this.commitTasks.add(ct.createParallelTask(this));
		}
	}

	private final List<Throwable> errors = new ArrayList<>();

	public void run() throws NmeException {

		// create threads

		for (int i = 0; i < workerCount; i++) {
			// Each worker gets its own private accessor from the shared transaction and disposes
			// it when it ends.
			threads.enqueue(new NmeBatchCommitWorker(this, transaction.createParallelAccessor()));
		}

		// wait for all threads

		try {
			threads.join();

		} catch (InterruptedException e) {

			// throw worker exception before interrupted exception

			maybeThrowException();

			// Reached only if no worker error was recorded; otherwise maybeThrowException has
			// already thrown that error.
			throw new NmeException("Interrupted while waiting for finish of parallel committing", e);
		}

		// throw worker exception

		maybeThrowException();
	}

	private void maybeThrowException() throws NmeException {
		synchronized (errors) {
			if (errors.size() > 0) {
				// Only the first collected error is thrown, and the others stay in the list. A
				// throwable other than NmeException is rethrown unchecked.
				Throwable t = errors.get(0);

				// throw exception

				if (t instanceof NmeException) {
					throw (NmeException) t;

				} else {

					// this is unchecked exception

					ExceptionUtil.throwUncheckedThrowable(t);
				}
			}
		}
	}

	private INmeBatchCommitRunnable getCommitRunnable() {
		// The lock gives workers a consistent reading of metrics and worker counts while one of
		// them claims a runnable.
		synchronized (lockerWork) {
			final List<TaskInfo> taskInfos = new ArrayList<>();
			for (INmeBatchCommitTaskParallel task : commitTasks) {
				if (!task.isFinished()) taskInfos.add(new TaskInfo(task));
			}

			// Sorts by metric, highest first. Taking the sign of the difference avoids overflow
			// from casting the difference to int.
			Collections.sort(taskInfos, (ti1, ti2) -> {
				return -(int)Math.signum(ti1.getMetric() - ti2.getMetric());
			});

			for (TaskInfo ti : taskInfos) {
				// A task already at MAX_WORKERS_PER_ENTITY is skipped and the next-ranked task is
				// tried.
				if (ti.getTask().getWorkerCount() < MAX_WORKERS_PER_ENTITY) return ti.getTask().getRunnable();
			}

			// no unfinished task can take another worker

			return null;
		}
	}

	private static class NmeBatchCommitWorker implements Runnable {

		private final NmeBatchCommitting owner;
		private final INmePrivatePersistentTransaction privateTransaction;

		public NmeBatchCommitWorker(NmeBatchCommitting owner, INmePrivatePersistentTransaction privateTransaction) {
			super();
			this.owner = owner;
			this.privateTransaction = privateTransaction;
		}

		public void run() {

			try {

				while (true) {

					final INmeBatchCommitRunnable ccRunnable = owner.getCommitRunnable();

					// Null means no unfinished task can take another worker, so this worker ends.
					if (ccRunnable == null) {
						return;
					}

					ccRunnable.run(privateTransaction);
				}

			} catch (Throwable t) {
				t.printStackTrace();
				owner.addError(t);

			} finally {
				// The private transaction is disposed whether the loop ended normally or by error,
				// and a failure while disposing is collected too.
				try {
					privateTransaction.dispose();

				} catch (Throwable t) {
					t.printStackTrace();
					owner.addError(t);
				}
			}
		}
	}

	public void addError(Throwable error) {
		synchronized (errors) {

			// list empty = add error and abort all tasks

			boolean firstError = errors.isEmpty();
			errors.add(error);

			if (!firstError) return;
		}

		// stop other tasks

		for (INmeBatchCommitTaskParallel task : commitTasks) {
			if (!task.isFinished()) {
				try {
					task.abort();

				} catch (NmeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static class TaskInfo {

		private final double metric;
		private final INmeBatchCommitTaskParallel task;

		public TaskInfo(INmeBatchCommitTaskParallel task) {
			super();
			this.task = task;
			// The +1 counts the worker about to be added. For example, 900 left with 2 workers
			// gives 300, while 500 left with none gives 500, so the idle task ranks first.
			this.metric = (double) task.getWorkLeft() / (task.getWorkerCount() + 1);
		}

		public double getMetric() {
			return metric;
		}

		public INmeBatchCommitTaskParallel getTask() {
			return task;
		}
	}

}
