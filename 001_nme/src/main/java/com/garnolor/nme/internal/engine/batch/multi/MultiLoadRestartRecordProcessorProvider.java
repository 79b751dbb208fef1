/*
 * Combines the restart record processors of several batch loads run together, where each load owns
 * a distinct set of source systems. The constructor maps each source system to the one load that
 * affects it. createRestartRecordProcessor asks each mapped load for a restart processor for the
 * given transaction and entity, and wraps them in a processor that picks one per record by the
 * system of the restarted record's origin id.
 */
package com.garnolor.nme.internal.engine.batch.multi;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiLoadRestartRecordProcessorProvider implements INmeRestartRecordProcessorProvider {

    /**
     * Keys are source systems, each mapped to the single load allowed to affect it.
     */
    private final Map<INmeSourceSystem,INmeBatchLoadProcessor> sys2proc = new HashMap<>();

    public MultiLoadRestartRecordProcessorProvider(List<INmeBatchLoadProcessor> processors) throws NmeExecutionException {
        for(INmeBatchLoadProcessor proc : processors) {
            Collection<INmeSourceSystem> sourceSystems = proc.getAffectedSourceSystems();
            for(INmeSourceSystem sys : sourceSystems) {
                // Any second mapping for a system fails, even when the same load lists a system
                // twice, since put then returns that same load.
                INmeBatchLoadProcessor old = sys2proc.put(sys, proc);
                if (old != null) {
                    throw new NmeExecutionException("Attempt to invoke conflicting loads in MultiLoad: Both {0} and {1} affect source system {2}"
                            , new Object[]{old.getName(), proc.getName(), sys.getName()});
                }
            }
        }
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
        Map<INmeSourceSystem,INmeRestartRecordProcessor<INmeBatchInstanceRecord>> sys2restarter = new HashMap<>();
        // One processor is created per source system, not per load, so a load covering two systems
        // is asked twice.
        for(Map.Entry<INmeSourceSystem,INmeBatchLoadProcessor> entry : sys2proc.entrySet()) {
            INmeRestartRecordProcessor<INmeBatchInstanceRecord> recProc = entry.getValue().getRestartRecordProcessorProvider().createRestartRecordProcessor(tran, entity);
            sys2restarter.put(entry.getKey(), recProc);
        }
        return new MultiLoadRestartRecordProcessor(tran, sys2restarter);
    }

    private static class MultiLoadRestartRecordProcessor implements INmeRestartRecordProcessor<INmeBatchInstanceRecord> {

        private final Map<INmeSourceSystem,INmeRestartRecordProcessor<INmeBatchInstanceRecord>> sys2restarter;

        public MultiLoadRestartRecordProcessor(INmeBatchTransaction tran, Map<INmeSourceSystem,INmeRestartRecordProcessor<INmeBatchInstanceRecord>> sys2restarter) {
            this.sys2restarter = sys2restarter;
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
            // For example, with load A for systems S1 and S2 and load B for S3, a record from S3
            // goes to the processor created by B.
            INmeSourceSystem system = restartedRecord.getOriginId().getSystem();
            INmeRestartRecordProcessor<INmeBatchInstanceRecord> proc = sys2restarter.get(system);
            if (proc == null) {
                // A record from a system that no load affects keeps the stored record unchanged.
                return storedRecord;
            } else {
                return proc.updateRecord(restartedRecord, storedRecord);
            }
        }
    }
}
