/*
 * Purges records already marked as deleted once every incremental export that counts has read past
 * their deletion. purge runs purgeInternal as a task through the executor. purgeInternal opens one
 * batch transaction and works out a safe transaction id. It marks every matching instance record,
 * and every matching master record of a non-virtual type, for purge through that type's record
 * writer. It then lets each consolidation action's loader add related records to the same
 * transaction and commits it. If any step before the commit returns throws, the transaction is
 * rolled back.
 */
package com.garnolor.nme.internal.engine.routines;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.routines.INmeRoutines;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Routine for purging records marked as deleted.
 */
public class NmePurger implements INmeRoutines.INmePurger {

    /**
     * Supplies the instance layer, the master views, the consolidation plan and the batch
     * transaction that each purge runs in.
     */
    private final INmeDataModel model;
    private final INmeBatchInterface batchInterface;
    private final INmeExecutor executor;

    public NmePurger(INmeDataModel model, INmeBatchInterface batchInterface, INmeExecutor executor) {
        this.model = model;
        this.batchInterface = batchInterface;
        this.executor = executor;
    }

    @Override
    public void purge(final Set<String> ignoredIncrementalExports) throws NmeException {
        // The runnable captures the ignored-export set; the executor supplies the progress
        // reporter and execution context when it runs the task.
        INmeTaskRunnable run = new INmeTaskRunnable() {
            @Override
            public void run(INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws Exception {
                purgeInternal(ignoredIncrementalExports, progress, ctx);
            }
        };
        // The task runs under the IIdentity.GOD identity with the source tag "routine", and is
        // typed BATCH_LOAD in the CONSOLIDATION group.
        NmeTaskSource taskSource = new NmeTaskSource("routine", IIdentity.GOD);
        NmeTaskMetadata md = new NmeTaskMetadata("Purge", "routine.purge",
                NmeTaskMetadata.NmeTaskType.BATCH_LOAD, taskSource, "CONSOLIDATION");
        executor.invokeSync(md, run);
    }

    private void purgeInternal(Set<String> ignoredIncrementalExports,
            INmeProgressReporter progress,
            INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        INmeBatchTransaction transaction = model.createBatchTransaction(false);
        // ok is set only after commit returns, so the finally block rolls back after a failure in
        // preparation, in loading or in the commit itself.
        boolean ok = false;
        try {
            INmeProgressReporter prPrepare = progress.createSubtask("Prepare data");
            prPrepare.taskStarted();
            // Records whose deletion tid is above this value stay untouched, because some
            // incremental export has not yet exported past it.
            long safeTid = calculateSafeTid(batchInterface, ignoredIncrementalExports);
            // Matches records that no longer exist and were deleted at or before safeTid; the same
            // map is passed unchanged to every entity type.
            Map<String, Object> search = new HashMap<>();
            search.put("eng_existing", false);
            search.put("eng_deletion_tid",
                    new NmeRelationalCondition(NmeRelationalOperator.LE, safeTid));
            for (INmeInstanceEntity instanceType : model.getInstanceLayer().getEntities()) {
                purgeType(instanceType, transaction, search, prPrepare.createSubtask(instanceType.getName()));
            }
            for (INmeMasterView mv : model.getMasterModel().getMasterViews()) {
                for (INmeMasterEntity masterType : mv.getEntities()) {
                    // Virtual master entities are skipped; only non-virtual master types are
                    // searched and purged.
                    if (masterType.getMasterType() != MasterEntityType.VIRTUAL) {
                        purgeType(masterType, transaction, search, prPrepare.createSubtask(masterType.getName()));
                    }
                }
            }
            prPrepare.taskFinished();

            // Loaders run only after every type has been marked, in consolidation-plan order, and
            // write into the same transaction. Actions without a loader are skipped.
            INmeProgressReporter prLoad = progress.createSubtask("Load additional record parts");
            prLoad.taskStarted();
            for (INmeConsolidationAction action : model.getConsolidationPlan()) {
                INmeConsolidationAction.INmeConsolidationActionRecordsLoader loader = action.getRecordLoader();
                if (loader != null) {
                    INmeProgressReporter pr = prLoad.createSubtask(loader.getName());
                    pr.taskStarted();

                    loader.loadAdditionalRecords(transaction, pr, taskExecutionCtx);

                    pr.taskFinished();
                }
            }
            prLoad.taskFinished();

            // The no-restart provider is handed to the commit together with the task context.
            transaction.commit(progress.createSubtask("Committing"),
                    new NmeNoRestartProvider(),
                    taskExecutionCtx);
            ok = true;
        } finally {
            if (!ok) {
                transaction.rollback();
            }
        }
    }

    private long calculateSafeTid(INmeBatchInterface batchInterface,
            Set<String> ignoredIncrementalExports) throws NmeException {
        // Long.MAX_VALUE is the neutral start for the minimum, so with no counted incremental
        // export every deleted record qualifies.
        long safeTid = Long.MAX_VALUE;
        Map<INmeBatchExportOperation, Long> trefs = batchInterface.getExportedTrefs();
        for (Map.Entry<INmeBatchExportOperation, Long> entry : trefs.entrySet()) {
            INmeBatchExportOperation export = entry.getKey();
            // Non-incremental exports and incremental exports named in the ignored set do not hold
            // back purging. Example: incremental A at 120, incremental B at 95, non-incremental C
            // at 10, with B ignored, gives 120.
            if (export.isIncremental() && !ignoredIncrementalExports.contains(export.getName())) {
                safeTid = Math.min(safeTid, entry.getValue());
            }
        }
        return safeTid;
    }

    private void purgeType(INmeInstanceEntity instanceType,
            INmeBatchTransaction transaction, Map<String, Object> search, INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        // Both purgeType overloads follow the same steps, differing only in the accessor and
        // record type.
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(instanceType);
        // The writer is opened before the search runs and is closed by purgeRecords once all
        // matches have been added.
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();
        purgeRecords(acc.findRecords(search, SearchScope.ALL), writer, progress);
    }

    private void purgeType(INmeMasterEntity type,
            INmeBatchTransaction transaction, Map<String, Object> search, INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        INmeBatchMasterAccessor acc = transaction.getMasterAccessor(type);
        INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer = acc.getRecordHolder().openWriter();
        purgeRecords(acc.findRecords(search, SearchScope.ALL), writer, progress);
    }

    private <T extends INmeBatchRecordBase> void purgeRecords(INmeDisposableIterable<T> records,
            INmeRecordHolder.INmeRecordWriter<T> writer, INmeProgressReporter progress) throws NmeException {
        long processed = 0;
        try {
            // Each match is marked, then handed to the writer. If any step throws, the writer is
            // left open, but the result iterable is still disposed.
            for (T record : records) {
                record.markForPurge();
                writer.addRecord(record);
                processed++;
                // The detail is refreshed every 1000 records, for example at 1000 and 2000. A type
                // with 999 matches shows only the final count.
                if (processed % 1000 == 0) {
                    progress.setDetail(MessageFormat.format("{0} record(s) so far", processed));
                }
            }
            writer.close();
        } finally {
            DisposableHolder.safeDispose(records);
        }
        // The final count replaces the running detail after the task is reported finished.
        progress.taskFinished();
        progress.setDetail(MessageFormat.format("{0} record(s)", processed));
    }

    /**
     * One object serves as both the provider and the processor. createRestartRecordProcessor
     * returns itself for any entity, and updateRecord returns null for every pair of records.
     */
    private static class NmeNoRestartProvider
            implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {

        @Override
        public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran,
                INmeInstanceEntity entity) {
            return this;
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord,
                INmeBatchInstanceRecord storedRecord) {
            return null;
        }
    }

}
