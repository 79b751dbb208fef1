/*
 * Configures an entity type that is written without reference to central records. create wraps the
 * entity, its columns and its deletion strategy, and the writer built from that entity processes
 * each buffered input record on its own and reports the result by record id.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;

import java.util.List;
import java.util.Map;

/**
 * Autonomous entity can be loaded independently of other entities.
 */
public class AutonomousEntity extends NmeDeltaBaseEntityConfig implements INmeDeltaEntityConfig {

    /**
     * Ignores the model, the central entity map and the config context, so no validation happens
     * here and nothing is registered for dependent entities.
     */
    @Override
    protected INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, INmeInstanceEntity entity, List<INmeInstanceColumn> columns,
            SourceDeletionStrategy sourceDeletionStrategy, INmeConfigContext configCtx) {
        
        return new NmeDeltaAutonomousEntity(entity, columns, sourceDeletionStrategy);
    }
    
    public static class NmeDeltaAutonomousEntity extends NmeDeltaBaseEntity {

        public NmeDeltaAutonomousEntity(INmeInstanceEntity type, List<INmeInstanceColumn> columns, SourceDeletionStrategy sourceDeletionStrategy) {
            super(type, columns, sourceDeletionStrategy);
        }
        
        @Override
        public INmeDeltaWriter createWriter(INmeBatchTransaction tran,
                INmeSecurity.INmeSecurityWriteSession securityWriteSession) throws NmeException 
        {
            return new NmeDeltaAutonomousWriter(type, columns, sourceDeletionStrategy, tran, securityWriteSession);
        }
        
        private class NmeDeltaAutonomousWriter extends NmeDeltaBaseWriter {

            public NmeDeltaAutonomousWriter(INmeInstanceEntity type, INmeInstanceColumn[] cols, 
                    SourceDeletionStrategy sourceDeletionStrategy, INmeBatchTransaction tran,
                    INmeSecurity.INmeSecurityWriteSession securityWriteSession) throws NmeException
            {
                // Passes true for the base writer's last flag, as the central writer does; the
                // dependent writer passes false.
                super(type, cols, sourceDeletionStrategy, tran, securityWriteSession, true);
            }
            
            @Override
            public void process(Map<INmeInstanceEntity, CentralEntityInfo> drivingLookups, Map<Long, IProcessedRecordInfo> recordsInfo) throws NmeException {
                // drivingLookups is not read, so this writer does not depend on central writers
                // having run first; a later record with the same id replaces the earlier map
                // entry.
                for (NmeDeltaInputRecord rec : inputRecords) {
                    ProcessedRecordInfo pri = processRecord(rec);
                    recordsInfo.put(pri.getId(), pri);
                }
            }
        }
    }
}
