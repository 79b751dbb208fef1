/*
 * Authorization configuration that grants every identity every permission. createAuthorizator
 * ignores its arguments and always returns the same shared authorizator. That authorizator allows
 * any batch operation and any service call, and reports full read and write access for every
 * entity.
 */
package com.garnolor.nme.engine.security.auth;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.security.INmeAuthorizationConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * A security configuration which does nothing (everyone can do anything).
 */
public class NmeNoAuthorization implements INmeAuthorizationConfig {
    /**
     * One shared instance is enough because the authorizator has no fields; being public, it can
     * also be used without going through the configuration.
     */
    public static final INmeAuthorizator AUTHORIZATOR = new NmeNoAuthorizator();

    @Override
    public INmeAuthorizator createAuthorizator(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor, INmeConfigContext configCtx) {
        return AUTHORIZATOR;
    }

    private static class NmeNoAuthorizator implements INmeAuthorizator {
        @Override
        public boolean canRunBatch(IIdentity identity, INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) {
            // Neither the batch operation nor the task metadata is examined.
            return true;
        }

        @Override
        public boolean canCallService(IIdentity identity, INmeService nmeService) {
            return true;
        }

        @Override
        public INmeSecurityReadRestrictions getReadEntityRestrictions(IIdentity identity, INmeEntityBase type) {
            // Returns the shared FULL_ACCESS constants instead of building restriction objects;
            // the identity and entity arguments are not examined.
            return INmeSecurityReadRestrictions.FULL_ACCESS;
        }

        @Override
        public INmeSecurityWriteRestrictions getWriteEntityRestrictions(IIdentity identity, INmeInstanceEntity type) {
            return INmeSecurityWriteRestrictions.FULL_ACCESS;
        }
    }
}
