/*
 * Cleanses temporary records of one instance entity. The service fixes a one-step plan, the
 * entity's cleanse action, at construction. Each request opens its own online transaction, and the
 * caller adds records to it with createRecord. execute then enriches the temporary records present
 * in that transaction with the plan, and dispose closes the transaction.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class NmeDqfCleanseService implements INmeDataQualityFirewall.INmeDqfCleanseService {
    private final INmeDataModel model;
    private final INmeInstanceEntity instanceEntity;
    private final List<INmeConsolidationAction> cleansePlan = new ArrayList<>();

    public NmeDqfCleanseService(INmeDataModel model, INmeInstanceEntity instanceEntity) {
        this.model = model;
        this.instanceEntity = instanceEntity;
        // An entity without a cleanse action cannot be cleansed, so construction fails with
        // IllegalStateException, and NmeDataQualityFirewall.createCleanseService passes that
        // failure on to its caller.
        if (instanceEntity.getCleanseAction() != null) {
            cleansePlan.add(instanceEntity.getCleanseAction());
        } else {
            throw new IllegalStateException("Cannot create CleanseService for " + instanceEntity + ", there is no cleansingOperation");
        }
    }

    @Override
    public INmeDataQualityFirewall.INmeDqfCleanseRequest createRequest(IIdentity identity) throws NmeException {
        // Every request gets a new transaction, so requests share no temporary records, and the
        // caller must call dispose to close it.
        return new NmeDqfCleanseRequest(model.createTransaction());

    }

    private class NmeDqfCleanseRequest implements INmeDataQualityFirewall.INmeDqfCleanseRequest {
        private final INmeOnlineTransaction transaction;

        public NmeDqfCleanseRequest(INmeOnlineTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public INmeMutableInstanceRecord createRecord(INmeSourceSystem system) throws NmeException {
            // The system must be one of the entity's origin systems; otherwise no record can be
            // made and the call fails before touching the transaction.
            INmeOriginId origin = NmeDataQualityFirewall.findOrigin(instanceEntity, system);
            if (origin == null) {
                throw new IllegalArgumentException(MessageFormat.format("Unable to find a suitable origin for {0} in system {1}.", instanceEntity.getName(), system.getName()));
            }
            INmeInstanceAccessor acc = transaction.getInstanceAccessor(instanceEntity);
            return acc.createTemporaryRecord(origin, -1L);
        }

        @Override
        public void execute() throws NmeException {
            transaction.enrichTemporaryRecords(cleansePlan);
        }

        @Override
        public void dispose() throws Exception {
            transaction.close();
        }

    }
}
