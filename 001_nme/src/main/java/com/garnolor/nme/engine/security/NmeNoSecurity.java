/*
 * Permissive security implementation: no action check ever throws, transactions and entities come
 * back unchanged, and init and stop do nothing. Read sessions report FULL_ACCESS and ignore each
 * record, and write sessions ignore each record. The two sessions hold no state, so one static
 * instance of each serves every caller.
 */
package com.garnolor.nme.engine.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

public class NmeNoSecurity implements INmeSecurityEx {
    
    /**
     * Shared by all calls; safe to reuse because the session class has no fields.
     */
    private static final INmeSecurity.INmeSecurityReadSession READ_SESSION = new NmeNoSecurityReadSession();

    private static final INmeSecurity.INmeSecurityWriteSession WRITE_SESSION = new NmeNoSecurityWriteSession();

    public NmeNoSecurity() {
    }

    /**
     * Takes no configuration, so all arguments are ignored.
     */
    @Override
    public void init(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecuor) {
    }

    @Override
    public void stop() {
    }

    @Override
    public INmeOnlineTransaction secureTransaction(INmeOnlineTransaction transaction, INmeServiceRequestInfo requestInfo) {
        return transaction;
    }

    @Override
    public void actionRunBatch(INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) {
        
    }

    @Override
    public void actionCallService(INmeServiceRequestInfo requestInfo, INmeService service) {
    }
    
    @Override
    public INmeSecurity.INmeSecurityReadSession actionReadEntity(INmeServiceRequestInfo requestInfo, INmeEntityBase entity) {
        // Every entity read gets the same shared session, whatever the identity or entity.
        return READ_SESSION;
    }
    
    @Override
    public INmeSecurity.INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeInstanceEntity entity) {
        return WRITE_SESSION;
    }
    
    /**
     * Master-entity overload behaves the same as the instance-entity one and returns the shared
     * session.
     */
    public INmeSecurity.INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeMasterEntity entity) {
        return WRITE_SESSION;
    }
    
    private static class NmeNoSecurityReadSession implements INmeSecurity.INmeSecurityReadSession {

        @Override
        public INmeSecurityReadRestrictions getRestrictions() {
            // Reports full access for every entity.
            return INmeSecurityReadRestrictions.FULL_ACCESS;
        }

        @Override
        public void actionReadRecord(INmeRecordBase record) {
        }
        
    }
    
    private static class NmeNoSecurityWriteSession implements INmeSecurity.INmeSecurityWriteSession {

        @Override
        public void actionWriteRecord(INmeBatchInstanceRecord record) {
        }
        
    }

    /**
     * Returns the entity itself; the identity is not used.
     */
    public INmeMasterEntity secureEntity(INmeMasterEntity entity, IIdentity identity) {
        return entity;
    }

    public INmeInstanceEntity secureEntity(INmeInstanceEntity entity, IIdentity identity) {
        return entity;
    }
}
