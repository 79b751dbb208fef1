/*
 * Supplies restart processors for instance entities. Each one merges a recomputed instance record
 * into the stored one, copying only the input columns that an INmeInputColumnsProvider returns,
 * and mirrors the outcome into shared IProcessedRecordInfo entries keyed by record id. When the
 * column provider returns null, createRestartRecordProcessor falls back to RESTART_STORED.
 * Otherwise it builds a processor bound to the transaction's instance accessor, whose updateRecord
 * merges through _updateRecord and then sets the change type on the matching info entry. Unlike
 * the master variant, an existing stored record must first pass a source-timestamp check before
 * anything else is compared.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;

import java.util.Map;

// provider of record processor of already written records
public class WsRestartRecordProcessorProvider implements INmeRestartRecordProcessorProvider {

    /**
     * Map shared with the caller and all created processors; entries are changed in place through
     * setRecordChangeType.
     */
    private final Map<Long, IProcessedRecordInfo> procRecInfo;
    private final INmeInputColumnsProvider inputColumnsProvider;

    public WsRestartRecordProcessorProvider(Map<Long, IProcessedRecordInfo> procRecInfo) {
        this.procRecInfo = procRecInfo;
        // Without an explicit provider, the input columns come from the source-columns provider.
        inputColumnsProvider = new INmeInputColumnsProvider.NmeSourceColumnsProvider();
    }

    public WsRestartRecordProcessorProvider(Map<Long, IProcessedRecordInfo> procRecInfo, INmeInputColumnsProvider inputColumnsProvider) {
        this.procRecInfo = procRecInfo;
        this.inputColumnsProvider = inputColumnsProvider;
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
        // Only null means no input columns; an empty array still builds a processor, and that
        // processor copies no values.
        INmeInstanceColumn[] cols = inputColumnsProvider.getInputColumns(entity);
        if (cols == null) {
            // no input columns - keep stored records
            return INmeRestartRecordProcessor.RESTART_STORED;
        }
        // create new restarted record processor for given entity type
        return new WsRestartRecordProcessor(tran, entity, cols, procRecInfo);
    }

    private static class WsRestartRecordProcessor implements INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
        private final INmeBatchTransaction tran;
        private final INmeBatchInstanceAccessor acc;
        private final INmeInstanceColumn[] cols;
        private final Map<Long, IProcessedRecordInfo> procRecInfo;

        public WsRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity type, INmeInstanceColumn[] cols, Map<Long, IProcessedRecordInfo> procRecInfo) throws NmeException {
            this.tran = tran;
            // The accessor is fetched once per processor, and a failure propagates as
            // NmeException.
            this.acc = tran.getInstanceAccessor(type);
            this.cols = cols;
            this.procRecInfo = procRecInfo;
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
            // Same rule as the master processor: a null result resets the info to NONE. A non-null
            // result copies its activity change type only when no stored record existed or its
            // last update tid differs from the current transaction.
            INmeBatchInstanceRecord rec = _updateRecord(restartedRecord, storedRecord);
            IProcessedRecordInfo pri = procRecInfo.get(restartedRecord.getId());
            if (pri != null) {
                if (rec == null) {
                    // wasn't changed
                    pri.setRecordChangeType(RecordChangeType.NONE);
                } else if (storedRecord == null || storedRecord.getMetadata().getLastUpdateTid() != tran.getTransactionId()) {
                    // record was written/updated during restart
                    pri.setRecordChangeType(rec.getActivityChangeType());
                }
            }
            return rec;
        }

        /**
         * A stored record that fails the timestamp check yields null. Otherwise the delete,
         * deactivate and reactivate cases are tried in order, as in the master processor. Only the
         * create, reactivate and both-active paths go on to copy input columns.
         */
        private INmeBatchInstanceRecord _updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
            if (storedRecord == null) {
                if (!restartedRecord.isActive()) {
                    // record wasn't written and doesn't need to be written
                    return null;
                }
                // create new record and insert it
                storedRecord = acc.createNewRecord(restartedRecord.getOriginId(), (String) restartedRecord.getValue("source_id"));
            } else {
                // check source timestamp
                if (!storedRecord.checkAndUpdateSourceTimestamp(restartedRecord.getMetadata().getSourceTimestamp())) {
                    // A rejected timestamp stops the merge here, so no deletion, activity or
                    // column change happens and updateRecord marks the info NONE.
                    return null;
                }
                if (restartedRecord.isDeleted() && !storedRecord.isDeleted()) {
                    // mark stored record as deleted
                    storedRecord.delete();
                    // A deletion returns at once, skipping the column copy and the metadata
                    // refresh.
                    return storedRecord;
                } else if (!restartedRecord.isActive() && storedRecord.isActive()) {
                    // mark stored record as inactive
                    storedRecord.setActive(false);
                    return storedRecord;
                } else if (!storedRecord.isActive()) {
                    if (!restartedRecord.isActive()) {
                        // both inactive, nothing to change
                        return null;
                    }
                    // stored record isn't active, but restarted record is active
                    storedRecord.setActive(true);
                }
            }

            // Every input column is copied in array order, including null values, overwriting what
            // was stored.
            for (INmeInstanceColumn col : cols) {
                storedRecord.setValue(col.getName(), restartedRecord.getValue(col.getName()));
            }
            if (storedRecord.isDirty()) {
                // update record
                storedRecord.updateMetadataFromSourceStatus();
                return storedRecord;
            } else {
                // The record is clean, so null tells updateRecord that nothing changed.
                return null;
            }
        }
    }
}
