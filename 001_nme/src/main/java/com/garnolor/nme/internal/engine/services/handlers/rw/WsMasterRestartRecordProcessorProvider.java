/*
 * Supplies restart processors that reconcile a master record recomputed during restart with the
 * copy already stored. The outcome is recorded in shared IProcessedRecordInfo entries keyed by
 * record id. Processors are built only for master entities; for instance entities the provider
 * returns null. Each processor takes the transaction's master accessor for its entity. Its
 * updateRecord first merges the two records through _updateRecord, then adjusts the change type of
 * the matching info entry. The procRecInfo map is passed by reference to every processor, so their
 * updates land in the caller's own entries.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;

import java.util.Map;

// provider of record processor of already written records
public class WsMasterRestartRecordProcessorProvider implements INmeRestartRecordProcessorProvider {

    /**
     * Map shared with the caller and all created processors, keyed by record id; the processors
     * change its values only through setRecordChangeType.
     */
    private final Map<Long, IProcessedRecordInfo> procRecInfo;
    private final INmeInputColumnsProvider inputColumnsProvider;

    public WsMasterRestartRecordProcessorProvider(Map<Long, IProcessedRecordInfo> procRecInfo) {
        this.procRecInfo = procRecInfo;
        // Without an explicit provider, the source-columns provider is used.
        inputColumnsProvider = new INmeInputColumnsProvider.NmeSourceColumnsProvider();
    }

    public WsMasterRestartRecordProcessorProvider(Map<Long, IProcessedRecordInfo> procRecInfo, INmeInputColumnsProvider inputColumnsProvider) {
        this.procRecInfo = procRecInfo;
        this.inputColumnsProvider = inputColumnsProvider;
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchMasterRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeMasterEntity entity) throws NmeException {
        // create new restarted record processor for given master record type
        return new WsMasterRestartRecordProcessor(tran, entity, procRecInfo);
    }

    /**
     * Returns null, so instance entities get no restart processor from this provider.
     */
    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) {
        // no processor for instance entities
        return null;
    }

    private static class WsMasterRestartRecordProcessor implements INmeRestartRecordProcessor<INmeBatchMasterRecord> {

        private final INmeBatchTransaction tran;
        private final INmeBatchMasterAccessor acc;
        private final INmeMasterEntity type;
        private final Map<Long, IProcessedRecordInfo> procRecInfo;

        public WsMasterRestartRecordProcessor(INmeBatchTransaction tran, INmeMasterEntity type, Map<Long, IProcessedRecordInfo> procRecInfo) throws NmeException {
            this.tran = tran;
            this.type = type;
            // The accessor is fetched once here, and an NmeException from it propagates out of
            // createRestartRecordProcessor.
            this.acc = tran.getMasterAccessor(type);
            this.procRecInfo = procRecInfo;
        }

        @Override
        public INmeBatchMasterRecord updateRecord(INmeBatchMasterRecord restartedRecord, INmeBatchMasterRecord storedRecord) throws NmeException {
            // A null merge result resets the info to NONE. A non-null result copies its change
            // type only when no stored record existed or the stored record's last update came from
            // another transaction. For example, with stored tid 7 and current tid 9 the type is
            // copied; with stored tid 9 the earlier type stays.
            INmeBatchMasterRecord rec = _updateRecord(restartedRecord, storedRecord);
            // Records with no entry in the map are still merged and returned, but nothing is
            // tracked for them.
            IProcessedRecordInfo pri = procRecInfo.get(restartedRecord.getId());
            if (pri != null) {
                if (rec == null) {
                    // wasn't changed
                    pri.setRecordChangeType(RecordChangeType.NONE);
                } else if (storedRecord == null || storedRecord.getMetadata().getLastUpdateTid() != tran.getTransactionId()) {
                    // record was written/updated during restart
                    pri.setRecordChangeType(rec.getChangeType());
                }
            }
            return rec;
        }

        /**
         * Cases are checked in order. With no stored record, an inactive restarted record yields
         * null and an active one creates a new record. A restarted deletion deletes the stored
         * record. An inactive restarted record deactivates an active stored one. An inactive
         * stored record is reactivated unless both are inactive. Only the create, reactivate and
         * both-active paths reach the column copy.
         */
        private INmeBatchMasterRecord _updateRecord(INmeBatchMasterRecord restartedRecord, INmeBatchMasterRecord storedRecord) throws NmeException {
            if (storedRecord == null) {
                if (!restartedRecord.isActive()) {
                    // master record wasn't written and doesn't need to be written
                    return null;
                }
                // create new master record and insert it
                storedRecord = acc.createNewRecord((Long) restartedRecord.getValue("id"), restartedRecord.getNature());
            } else if (restartedRecord.isDeleted() && !storedRecord.isDeleted()) {
                // mark stored master record as deleted
                storedRecord.delete();
                // Returns at once, without copying columns or refreshing metadata.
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

            // update master columns
            for (INmeMasterColumn col : type.getColumns()) {
                // Only columns whose origin is MASTER are overwritten; all other columns keep
                // their stored values.
                if (col.getOrigin() != null && col.getOrigin() == MasterColumnOrigin.MASTER) {
                    // master column - input
                    storedRecord.setValue(col.getName(), restartedRecord.getValue(col.getName()));
                }
            }

            // The dirty flag decides the result. If every copied value equals the stored one, the
            // caller gets null, which counts as unchanged.
            if (storedRecord.isDirty()) {
                // Metadata is refreshed only on this path, not after a deletion or deactivation.
                storedRecord.updateMetadataFromStatus();
                return storedRecord;
            } else {
                // restarted record wasn't changed
                return null;
            }
        }
    }
}
