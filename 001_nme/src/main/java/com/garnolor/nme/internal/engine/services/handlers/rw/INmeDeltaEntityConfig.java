/*
 * Defines how a delta entity config creates an entity, how that entity creates a writer bound to a
 * batch transaction and a security write session, and how the writer takes input XML records and
 * processes them.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;

import java.util.Map;

import org.w3c.dom.Element;

public interface INmeDeltaEntityConfig {

    String getName();
    
    /**
     * Implementations may write into centralEntities (central entities) or read from it (dependent
     * entities), so one map is passed to each config in order.
     */
    INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, SourceDeletionStrategy sourceDeletionStrategy, INmeConfigContext configCtx) throws NmeConfigException;
    
    interface INmeDeltaEntity {
                    
        INmeDeltaWriter createWriter(INmeBatchTransaction tran, INmeSecurity.INmeSecurityWriteSession securityWriteSession) throws NmeException;
        
        INmeInstanceEntity getEntity();
        
        INmeInstanceColumn[] getInputColumns();
        
        boolean isDependentEntity();
    }
    
    interface INmeDeltaWriter {
        
        void close() throws NmeException;
        
        boolean isCentralWriter();
        
        void addRecord(Element rec) throws NmeException;
        
        /**
         * drivingLookups carries central key lookups from central writers to dependent ones, and
         * each processed record's info goes into recordsInfo by id.
         */
        void process(Map<INmeInstanceEntity, NmeDeltaBaseWriter.CentralEntityInfo> drivingLookups, Map<Long, IProcessedRecordInfo> recordsInfo) throws NmeException;
    }
}
