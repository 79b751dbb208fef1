/*
 * Template for load tasks that run inside one batch transaction. run creates the transaction,
 * records its id in the context, lets the subclass fill it in prepare, applies the consolidation
 * plan and commits with the restart provider. Any failure before commit returns rolls the
 * transaction back and rethrows the exception. afterSuccess runs only after a successful commit.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.util.NmeLog;

import java.util.List;

public abstract class NmeLoadTaskRunnableBase implements INmeTaskRunnable{
	private final INmeDataModel dataModel;
	private final INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider restartProvider;
	
	public NmeLoadTaskRunnableBase(INmeDataModel dataModel, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider restartProvider) {
		this.dataModel = dataModel;
		this.restartProvider = restartProvider;
	}	
	
	protected abstract void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException;
	
	/**
	 * Subclasses may override this to apply a different plan; by default it returns the data
	 * model's plan.
	 */
	protected List<INmeConsolidationAction> getConsolidationPlan() {
		return dataModel.getConsolidationPlan();
	}

	protected void afterSuccess(INmeProgressReporter progress) throws NmeException {
		//intentionaly blank
	}

	@Override
	public void run(INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws Exception {
		INmeBatchTransaction transaction = dataModel.createBatchTransaction(false);
		boolean ok = false;
		try {
		    ctx.setPropperty("transactionId", Long.toString(transaction.getTransactionId()));

			prepare(transaction, progress, ctx);
			// apply the consolidation plan on the batch
			transaction.applyChanges(getConsolidationPlan(), progress.createSubtask("Master Data Consolidation"), ctx);
			transaction.commit(progress.createSubtask("Committing"), restartProvider, ctx);
			// ok is set only after commit returns, so an exception from prepare, applyChanges or
			// commit leaves it false and triggers the rollback.
			ok = true;
		} finally {
			if (!ok) {
				try {
					// Rollback failures are logged and swallowed, so the exception from the try
					// block propagates unchanged.
					transaction.rollback();
				}
				catch (Throwable t) {
					NmeLog.warn(NmeLoadTaskRunnableBase.class, "Failed to rollback transaction", t);
				}
			}
		}
		// Reached only when the try block completes; an exception from afterSuccess does not roll
		// back the transaction, which is already committed.
		this.afterSuccess(progress);
	}
}
