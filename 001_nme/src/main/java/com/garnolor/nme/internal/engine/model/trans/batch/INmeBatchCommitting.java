/*
 * Groups the types used to commit a batch. A commit task either runs directly or becomes a
 * parallel task that hands out runnables, and each runnable runs against a persistent transaction.
 * Progress interfaces receive start, progress and finish reports. addError is the only member of
 * the outer type and is how parallel pieces report failures to their owner.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;

public interface INmeBatchCommitting {
	
	interface INmeBatchCommittingMatchingKeysProgress {
		
		void taskStarted();
		void taskFinished(long total);
		
		void addProgress(long delta);

	}
	
	interface INmeBatchCommittingProgress {
		
		void taskStarted();
		void taskFinished(long total, long ignoredCount);
		void taskFinished(long total, long ignoredCount, long conflictCount);
		
		void setProgress(long progress);
		
		INmeBatchCommittingMatchingKeysProgress getMatchingKeyProgress(String firstKey);
		
	}
	
	interface INmeBatchCommitTaskParallel {
		
		long getWorkLeft();
		int getWorkerCount();
		boolean isFinished();
		
		INmeBatchCommitRunnable getRunnable();
		
		void abort() throws NmeException;

	}
	
	interface INmeBatchCommitTask {
		
		void executeDefault() throws NmeException;
		
		long getRecordCount();
		
		/**
		 * The owner given here is the object the parallel task reports its errors to through
		 * addError.
		 */
		INmeBatchCommitTaskParallel createParallelTask(INmeBatchCommitting owner);

	}
	
	interface INmeBatchCommitRunnable {
		
		void run(INmePersistentTransaction tran) throws NmeException;
		
	}
	
	void addError(Throwable t);
	
	interface INmeBatchCommitter<T> {
		
		void submitRecord(T rec) throws NmeException;
		
		void finish() throws NmeException;
		
	}
}
