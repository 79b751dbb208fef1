/*
 * Applies a purge to records met again when a transaction is restarted. One object acts as both
 * provider and processor. createRestartRecordProcessor remembers the transaction and returns
 * itself. updateRecord then marks the stored record deleted and for purge, and copies its change
 * type into the shared info map.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;

import java.util.Map;

/**
 * Restart processor for purge.
 *
 */
class ProcessPurgeRestartRecordProcessor implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider,
        INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {

    private final Map<Long, IProcessedRecordInfo> procRecInfo;
    /**
     * Set only by createRestartRecordProcessor, which must run before updateRecord. Each call
     * overwrites it, so the object holds only the latest transaction.
     */
    private INmeBatchTransaction transaction;


    ProcessPurgeRestartRecordProcessor(Map<Long, IProcessedRecordInfo> procRecInfo) {
        this.procRecInfo = procRecInfo;
    }

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(
            INmeBatchTransaction tran, INmeInstanceEntity entity) {
        this.transaction = tran;
        return this;
    }

    @Override
    public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord,
                                                INmeBatchInstanceRecord storedRecord) {
       // With no stored record there is nothing to purge, so null is returned and the map is left
       // untouched.
       if (storedRecord == null)
           return null;
       storedRecord.delete();
       storedRecord.markForPurge();
       IProcessedRecordInfo pri = procRecInfo.get(restartedRecord.getId());
       // The change type is copied only for records that have an info entry and were last updated
       // by another transaction. For example, last-update tid 41 in transaction 42 copies the
       // type, while tid 42 leaves the info as it was.
       if (pri != null && storedRecord.getMetadata().getLastUpdateTid().longValue() != transaction.getTransactionId()) {
           pri.setRecordChangeType(storedRecord.getActivityChangeType());
       }

        return storedRecord;
    }

}
