/*
 * Supplies, for each batch transaction and instance entity, a processor that merges a restarted
 * record into the matching stored instance record. The processor compares the active and deleted
 * flags and the source timestamp to decide whether to create, delete, deactivate, reactivate or
 * update the stored record. It then copies every source column value across and returns the record
 * to be written, or null when nothing needs writing.
 */
package com.garnolor.nme.rest;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.List;

/**
 * {@link INmeRestartRecordProcessorProvider} implementation that is used by NME Rest.
 * Applies restarted records to the stored instance records.
 */
public class NmeRestRestartRecordProcessorProvider implements INmeRestartRecordProcessorProvider {

    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
        return new NmeRestRestartRecordProcessor(tran, entity);
    }

    private static class NmeRestRestartRecordProcessor implements INmeRestartRecordProcessor<INmeBatchInstanceRecord> {

        private final INmeBatchTransaction tran;
        private final INmeBatchInstanceAccessor acc;
        private final List<INmeInstanceColumn> cols;

        /**
         * The accessor and the source column list are fetched once, so every updateRecord call on
         * this processor reuses them.
         */
        public NmeRestRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
            this.tran = tran;
            this.acc = tran.getInstanceAccessor(entity);
            this.cols = entity.getSourceColumns();
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
            INmeBatchInstanceRecord rec = _updateRecord(restartedRecord, storedRecord);
            return rec;
        }

        private INmeBatchInstanceRecord _updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
            // With no stored record, an inactive restart yields null. Otherwise a new record is
            // created from the origin id and the "source_id" value, which must be a String because
            // of the cast, and then filled with the column values below.
            if (storedRecord == null) {
                if (!restartedRecord.isActive()) {
                    // nothing found, nothing to delete
                    return null;
                }
                // create record to activate
                storedRecord = acc.createNewRecord(restartedRecord.getOriginId(), (String) restartedRecord.getValue("source_id"));
            } else {
                // When the stored record rejects the restarted record's source timestamp, the
                // restart is skipped and null is returned.
                if (!storedRecord.checkAndUpdateSourceTimestamp(restartedRecord.getMetadata().getSourceTimestamp())) {
                    return null;
                }
                // Deletion is checked first and returns at once, so a deleted record gets no
                // column values copied.
                if (restartedRecord.isDeleted() && !storedRecord.isDeleted()) {
                    storedRecord.delete();
                    return storedRecord;
                }
                if (!restartedRecord.isActive() && storedRecord.isActive()) {
                    // deactivate record
                    storedRecord.setActive(false);
                    return storedRecord;
                }
                // A stored inactive record is reactivated only by an active restart and then falls
                // through to the column copy. If both records are inactive, null is returned.
                if (!storedRecord.isActive()) {
                    if (!restartedRecord.isActive()) {
                        // already inactive, nothing to change
                        return null;
                    }
                    // activate record
                    storedRecord.setActive(true);
                }
            }

            // The copy runs after any activation, so a newly created or reactivated record
            // receives the restarted record's current source values.
            for (INmeInstanceColumn col : cols) {
                storedRecord.setValue(col.getName(), restartedRecord.getValue(col.getName()));
            }

            // Only a dirty record is returned, with its metadata first refreshed from the source
            // status. If the copied values leave the record not dirty, the result is null.
            if (storedRecord.isDirty()) {
                storedRecord.updateMetadataFromSourceStatus();
                return storedRecord;
            } else {
                return null;
            }
        }

    }
}
