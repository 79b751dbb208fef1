/*
 * Supplies restart record processors for reprocess loads. When rematch is enabled and the entity
 * has a match action, the shared RESTART_REMATCH instance copies the restarted record's rematch
 * flags onto the stored record. Every other case gets RESTART_NONE, which returns null for each
 * record. Both processors are stateless static instances shared across all entities.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

public class ReprocessRestartRecordProcessorProvider implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {
    /**
     * Returns null for every pair of records, whatever their contents.
     */
    private static INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> RESTART_NONE = new ReprocessRestartRecordProcessor();
    private static INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> RESTART_REMATCH = new RematchRestartRecordProcess();

    private static class ReprocessRestartRecordProcessor implements
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
        @Override
        public INmeBatchInstanceRecord updateRecord(final INmeBatchInstanceRecord restartedRecord,
                final INmeBatchInstanceRecord storedRecord) {
            // ignored
            return null;
        }
    }

    private static class RematchRestartRecordProcess implements
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
        @Override
        public INmeBatchInstanceRecord updateRecord(final INmeBatchInstanceRecord restartedRecord,
                final INmeBatchInstanceRecord storedRecord) {
            // Returns the stored record only if it exists, the restarted record has rematch flags,
            // and at least one flag is true. Flags [false, true] mark the stored record with
            // [false, true] and return it; [false, false] returns null.
            if (storedRecord == null) {
                // ignored, stored record is not present
                return null;
            }
            if (restartedRecord.getRematchFlags() == null) {
                // no operation of type rematch, ignored
                return null;
            }
            boolean hasRematch = false;
            for (final boolean rmFlag : restartedRecord.getRematchFlags()) {
                if (rmFlag) {
                    hasRematch = true;
                    break;
                }
            }
            if (hasRematch) {
                storedRecord.markForRematch(restartedRecord.getRematchFlags());
                return storedRecord;
            }
            // ignored
            return null;
        }
    }

    private final boolean rematch;

    public ReprocessRestartRecordProcessorProvider(final boolean rematch) {
        this.rematch = rematch;
    }

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(final INmeBatchTransaction tran,
            final INmeInstanceEntity entity) {
        // Requires both the rematch flag passed to the constructor and a non-null match action on
        // the entity.
        if (this.rematch && entity.getMatchAction() != null) {
            return RESTART_REMATCH;
        }
        return RESTART_NONE;
    }
}
