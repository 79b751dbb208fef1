/*
 * Commits one entity's batch records in one of two ways. The sequential way calls the accessor's
 * own publish. The parallel way runs a producer thread that pushes records into a parallel
 * committer, while consumer workers pull runnables from that committer. The record count is read
 * once in the constructor. It drives both the progress totals and the work-left metric used to
 * rank entities. Progress objects turn commit events into detail text and volume on a subtask
 * reporter; per-key subtasks are created lazily and shared across threads.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig.INmeEventHandlerSession;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommitRunnable;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommitTask;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommitTaskParallel;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommitter;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommittingMatchingKeysProgress;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommittingProgress;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class NmeBatchCommitTask<T> implements INmeBatchCommitTask {

	private static final int SM_COUNT = 1;
	private static final int SM_WEIGHT = 1 << 1;
	
	/**
	 * Set once when the class loads.
	 */
	private static int C_PARALLEL_SORT_METRIC;

	static {
		final String prop = NmeRuntimeParameters.COMMIT_PARALLEL_SORT_METRIC;
		// Only "weight", in any letter case, selects SM_WEIGHT; any other value, including null,
		// falls back to SM_COUNT.
		if ("weight".equalsIgnoreCase(prop)) C_PARALLEL_SORT_METRIC = SM_WEIGHT;
		else C_PARALLEL_SORT_METRIC = SM_COUNT;
	}

	private final INmeTransactionCoordinator transactionCoordinator;
	private final INmeEventHandlerSession session;
	private final INmeBatchPublishableAccessor<T> acc;
	private final INmeTaskExecutionContext taskExecutionCtx;
	private final INmeProgressReporter monitor;
	private final long count;

	public NmeBatchCommitTask(INmeTransactionCoordinator transactionCoordinator, INmeEventHandlerSession session, INmeBatchPublishableAccessor<T> acc, INmeTaskExecutionContext taskExecutionCtx, INmeProgressReporter parentMonitor) {

		this.transactionCoordinator = transactionCoordinator;
		this.session = session;

		this.acc = acc;
		// Read once here, so progress totals and getWorkLeft do not see later changes to the
		// accessor's count.
		count = acc.getRecordCount();
		this.taskExecutionCtx = taskExecutionCtx;

		monitor = parentMonitor.createSubtask(acc.getEntity().toString());
		// An empty entity is reported as started and finished at once, with detail SKIPPED, so its
		// subtask does not stay open.
		if (count == 0) {
			monitor.setDetail("SKIPPED");
			monitor.taskStarted();
			monitor.taskFinished();
		}
	}

	/**
	 * This is the parallel path's producer step: the accessor pushes its records into the given
	 * committer instead of committing on its own.
	 */
	public void executeInTran(INmeBatchCommitter<T> tran, INmeBatchCommittingProgress progress) throws NmeException {
		acc.publish(tran, transactionCoordinator, session, taskExecutionCtx, progress);
	}

	public void executeDefault() throws NmeException {

		// No parallel task is attached, so setProgress shows plain "done/total" text without a
		// worker count.
		NmeBatchCommittingProgress progress = new NmeBatchCommittingProgress(null, monitor, count);

		acc.publish(transactionCoordinator, session, taskExecutionCtx, progress);
	}

	@Override
	public long getRecordCount() {
		return count;
	}

	@Override
	public INmeBatchCommitTaskParallel createParallelTask(INmeBatchCommitting owner) {
		return new NmeBatchCommitTaskParallel<T>(owner, this);
	}

	private static class NmeBatchCommitTaskParallel<T> implements INmeBatchCommitTaskParallel {

		private final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeBatchCommitTaskParallel.class);

		private final INmeBatchCommitting owner;
		private final NmeBatchCommitTask<T> delegate;
		private final NmeBatchParallelCommitter<T> committer;
		private final INmeBatchCommittingProgress progress;
		private final Object locker = new Object();

		public NmeBatchCommitTaskParallel(INmeBatchCommitting owner, NmeBatchCommitTask<T> delegate) {
			this.owner = owner;
			this.delegate = delegate;
			// Passing this task lets setProgress add the current worker count to its detail.
			this.progress = new NmeBatchCommittingProgress(this, delegate.monitor, delegate.getRecordCount());
			committer = new NmeBatchParallelCommitter<T>(delegate.acc, progress);
		}

		public long getWorkLeft() {

			// Work left is the fixed total minus the committer's record count. Under the weight
			// metric it is scaled by column count: for example, 1000 records left on a 12-column
			// entity gives 12000.
			long metric = delegate.count - committer.getRecordCount();
			if (C_PARALLEL_SORT_METRIC == SM_COUNT) {
				return metric;

			} else if (C_PARALLEL_SORT_METRIC == SM_WEIGHT) {
				return metric * delegate.acc.getEntity().getColumnCount();

			} else {
				throw new IllegalStateException("Unhandled sort metric: " + C_PARALLEL_SORT_METRIC);
			}
		}

		public int getWorkerCount() {
			return committer.getRunnableCount();
		}

		public boolean isFinished() {
			return committer.isFinished();
		}

		public void abort() throws NmeException {
			committer.abort();
		}

		@Override
		public INmeBatchCommitRunnable getRunnable() {
			// The lock serializes, for this entity, the check for zero runnables, the producer
			// start and the hand-out of a runnable.
			synchronized (locker) {

				// A producer thread is started whenever the committer reports no runnables;
				// otherwise the caller just gets another runnable.
				if (committer.getRunnableCount() == 0) {
					// start producer thread
					runProducerThread();
				}

				return committer.getCommitRunnable();
			}
		}

		private void runProducerThread() {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Any failure goes to the owner's addError and is logged as a warning. The
					// finally block logs the thread's exit after both success and failure.
					try {
						delegate.executeInTran(committer, progress);

					} catch (Throwable t) {
						owner.addError(t);

						// log
						logger.messageId("Parallel commiter has failed").throwable(t).warn();

						return;

					} finally {
						logger.messageId("Leaving nme-commit-parallel-producer-" + delegate.acc.getEntity().toString()).info();
					}
				}
			};

			// The thread name carries the entity, matching the exit log message.
			Thread thread = new Thread(r, "nme-commit-parallel-producer-" + delegate.acc.getEntity().toString());
			thread.start();
		}

		@Override
		public String toString() {
			// metric is the current getWorkLeft value, grouped by the #,### pattern, so 12000 is
			// shown as 12,000.
			return MessageFormat.format("{0}[count={1}, metric={2,number,#,###}, workers={3}]", delegate.acc.getEntity(), delegate.count, getWorkLeft(), committer.getRunnableCount());
		}
	}

	private static class NmeBatchCommittingProgress implements INmeBatchCommittingProgress {

		/**
		 * Null on the sequential path; set only for a parallel task.
		 */
		private final INmeBatchCommitTaskParallel task;

		private final INmeProgressReporter delegate;
		private final long total;
		private final Map<String, INmeBatchCommittingMatchingKeysProgress> keyProgress = new HashMap<>();

		public NmeBatchCommittingProgress(INmeBatchCommitTaskParallel task, INmeProgressReporter delegate, long total) {
			super();
			this.task = task;
			this.delegate = delegate;
			this.total = total;
		}

		public void taskStarted() {
			delegate.taskStarted();
		}

		/**
		 * Ignored records are mentioned only when their count is positive. For example, total 100
		 * with 3 ignored gives "100 record(s), 3 record(s) ignored". Volume is set before the
		 * subtask is finished.
		 */
		public void taskFinished(long total, long ignoredCount) {

			if (ignoredCount > 0) {
				delegate.setDetail(MessageFormat.format("{0} record(s), {1} record(s) ignored", total, ignoredCount));
			} else {
				delegate.setDetail(MessageFormat.format("{0} record(s)", total));
			}

			delegate.setVolumeMeasure(total);

			delegate.taskFinished();
		}

		@Override
		public void taskFinished(long total, long ignoredCount, long conflictCount) {

			// Picks one of four texts by which counts are positive. For example, 200 records with
			// 0 ignored and 5 conflicted gives "200 record(s), 5 record(s) conflicted".
			if (conflictCount > 0 && ignoredCount > 0) {
				delegate.setDetail(MessageFormat.format("{0} record(s), {1} record(s) ignored, {2} record(s) conflicted", total, ignoredCount, conflictCount));

			} else if (conflictCount > 0) {
				delegate.setDetail(MessageFormat.format("{0} record(s), {1} record(s) conflicted", total, conflictCount));

			} else if (ignoredCount > 0) {
				delegate.setDetail(MessageFormat.format("{0} record(s), {1} record(s) ignored", total, ignoredCount));

			} else {
				delegate.setDetail(MessageFormat.format("{0} record(s)", total));
			}

			delegate.setVolumeMeasure(total);

			delegate.taskFinished();
		}

		/**
		 * For example, 250 of 1000 with 3 workers shows "250/1,000, parallel = 3", because
		 * MessageFormat groups digits.
		 */
		public void setProgress(long progress) {
			if (task != null) {
				delegate.setDetail(MessageFormat.format("{0}/{1}, parallel = {2}", progress, total, task.getWorkerCount()));
			} else {
				delegate.setDetail(MessageFormat.format("{0}/{1}", progress, total));
			}
			delegate.setVolumeMeasure(progress);
		}

		@Override
		public INmeBatchCommittingMatchingKeysProgress getMatchingKeyProgress(String firstKey) {

			// Several committer threads can ask for the same key. Under the lock, computeIfAbsent
			// creates one debug subtask per distinct first key, and later calls reuse it.
			synchronized (keyProgress) {
				return keyProgress.computeIfAbsent(firstKey, (k) -> new NmeBatchCommittingMatchingKeysProgress(delegate.createSubtaskDebug(k)));
			}
		}

	}

	private static class NmeBatchCommittingMatchingKeysProgress implements INmeBatchCommittingMatchingKeysProgress {

		private final INmeProgressReporter delegate;

		/**
		 * Shared by every reporter of the same key, so the counters are atomic.
		 */
		private AtomicLong progress = new AtomicLong();
		private AtomicLong total = new AtomicLong();
		private AtomicInteger reporterCount = new AtomicInteger();

		public NmeBatchCommittingMatchingKeysProgress(INmeProgressReporter delegate) {
			super();
			this.delegate = delegate;
		}

		/**
		 * Each start raises the reporter count. The subtask finishes only when matching
		 * taskFinished calls bring the count back to zero.
		 */
		public void taskStarted() {
			delegate.taskStarted();
			reporterCount.incrementAndGet();
		}

		/**
		 * Totals from all reporters add up. For example, two reporters finishing with 40 and 60
		 * leave the detail "100 record(s)" once the second one brings the count to zero.
		 */
		public void taskFinished(long total) {
			this.total.addAndGet(total);

			final int rc = reporterCount.decrementAndGet();
			if (rc == 0) {
				delegate.setDetail(MessageFormat.format("{0} record(s)", this.total));
				delegate.setVolumeMeasure(total);

				delegate.taskFinished();
			}
		}

		@Override
		public void addProgress(long delta) {
			long v = progress.addAndGet(delta);
			delegate.setDetail(MessageFormat.format("{0} record(s) so far", v));
			delegate.setVolumeMeasure(v);
		}

	}

}
