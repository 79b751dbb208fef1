/*
 * Describes one entity's batch data that can be written to persistence. Either it publishes
 * through its own default path, or it pushes its records into a supplied committer.
 * createCommitter builds such a committer over a given transaction. NmeBatchCommitTask calls the
 * first publish for sequential commits and the committer-taking one for parallel commits, and it
 * sizes progress from getRecordCount.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig.INmeEventHandlerSession;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommitter;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchCommitting.INmeBatchCommittingProgress;

public interface INmeBatchPublishableAccessor<T> {

	INmeEntityBase getEntity();
	
	void dispose() throws NmeException;
	
	long getRecordCount();
	
	void publish(
		INmeTransactionCoordinator transactionCoordinator,
		INmeEventHandlerSession session,
		INmeTaskExecutionContext taskExecutionCtx,
		INmeBatchCommittingProgress progress
	) throws NmeException;
	
	void publish(
		INmeBatchCommitter<T> acc,
		INmeTransactionCoordinator transactionCoordinator,
		INmeEventHandlerSession session,
		INmeTaskExecutionContext taskExecutionCtx,
		INmeBatchCommittingProgress progress
	) throws NmeException;
	
	INmeBatchCommitter<T> createCommitter(INmePersistentTransaction tran, INmeBatchCommittingProgress parentProgress) throws NmeException;
	
	T getFakeRecord();

}
