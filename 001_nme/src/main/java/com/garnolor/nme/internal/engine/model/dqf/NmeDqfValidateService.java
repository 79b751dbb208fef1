/*
 * Runs a master entity's validate action over records that a caller builds. A request opens its
 * own online transaction, createRecord adds temporary records of the entity to it, execute
 * enriches them with a plan of that single action, and dispose closes the transaction.
 * Construction throws when the entity has no validate action, so every service that exists has a
 * one-element plan.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link INmeDataQualityFirewall.INmeDqfValidateService}. Uses {@link INmeDataModel#createTransaction()}
 */
public class NmeDqfValidateService implements INmeDataQualityFirewall.INmeDqfValidateService {

    private final INmeDataModel model;
    private final INmeMasterEntity masterEntity;
    /**
     * Filled in the constructor and shared by every request this service creates.
     */
    private final List<INmeConsolidationAction> validatePlan = new ArrayList<>();

    public NmeDqfValidateService(INmeDataModel model, INmeMasterEntity masterEntity) {
        this.model = model;
        this.masterEntity = masterEntity;
        // Checked here rather than at execute, so an entity without a validate action never yields
        // a service.
        if (masterEntity.getValidateAction() != null) {
            validatePlan.add(masterEntity.getValidateAction());
        } else {
            throw new IllegalStateException("Cannot create ValidateService for " + masterEntity + ", there is no validatingOperation");
        }
    }

    @Override
    public INmeDataQualityFirewall.INmeDqfValidateRequest createRequest(IIdentity identity) throws NmeException {
        // The identity is not used; each request gets a fresh transaction whatever the caller.
        return new NmeDqfValidateRequest(model.createTransaction());
    }

    private class NmeDqfValidateRequest implements INmeDataQualityFirewall.INmeDqfValidateRequest {
        private final INmeOnlineTransaction transaction;

        public NmeDqfValidateRequest(INmeOnlineTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public INmeMutableMasterRecord createRecord() throws NmeException {
            INmeMasterAccessor acc = transaction.getMasterAccessor(masterEntity);
            // Each call adds another temporary record, and execute then runs the plan over all
            // temporary records in the transaction together.
            return acc.createTemporaryRecord();
        }

        @Override
        public void execute() throws NmeException {
            // Returns nothing, so the caller reads any outcome from the records it created before
            // dispose closes the transaction.
            transaction.enrichTemporaryRecords(validatePlan);
        }

        @Override
        public void dispose() throws Exception {
            transaction.close();
        }
    }


}
