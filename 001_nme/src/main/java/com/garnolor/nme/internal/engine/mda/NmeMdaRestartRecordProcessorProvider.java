/*
 * Supplies the restart-record processor for the MDM publish task by refusing. Any request for one
 * throws, so this task cannot resolve parallel read-write record conflicts by restarting records.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

public class NmeMdaRestartRecordProcessorProvider implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {

    /**
     * Ignores both arguments and never returns normally.
     */
    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) {
        throw new UnsupportedOperationException("MDM publish does not support paralell RW record conflict resolution");
    }

}
