/*
 * Answers identify requests for one master entity. Each request opens its own online transaction,
 * and the caller fills temporary records created through it. execute runs the entity's identify
 * plan over those records, then looks up the grouping value of the first created record as a
 * master id through a transaction secured for the caller. When the entity's matching has proposals
 * enabled, the match proposals are read back from the same transaction. The result reads its match
 * metadata from that first record when asked and can load each proposal's master. Calls must go
 * createRecord, then execute, then result reads, and dispose closes the transaction at the end.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.util.NmeSearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link INmeIdentifyFirewall.INmeDqfMasterIdentifyService}. Uses {@link INmeDataModel#createTransaction()},
 * {@link INmeDataModel#getIdentifyPlan(INmeMasterEntity)}
 */
public class NmeDqfMasterIdentifyService implements INmeIdentifyFirewall.INmeDqfMasterIdentifyService {

    private final INmeSecurity security;
    private final INmeDataModel model;
    private final INmeMasterEntity masterEntity;
    /**
     * Matching settings of the entity's consolidation, read once here. They decide whether
     * proposals are read and name the match columns the result reads.
     */
    private final INmeMatchingOperation.INmeMatchingColumns matching;
    /**
     * Actions that execute runs over the temporary records. They are fetched once per service and
     * shared by every request it creates.
     */
    private final List<INmeConsolidationAction> identifyPlan;

    public NmeDqfMasterIdentifyService(INmeSecurity security, INmeDataModel model, INmeMasterEntity masterEntity) {
        this.security = security;
        this.model = model;
        this.masterEntity = masterEntity;

        this.matching = masterEntity.getConsolidation().getMatching();

        this.identifyPlan = model.getIdentifyPlan(masterEntity);
    }

    @Override
    public INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest createRequest(INmeServiceRequestInfo requestInfo)  throws NmeException  {
        // Each request gets a fresh transaction, so requests made from one service share no record
        // state.
        return new NmeDqfMasterIdentifyRequest(model.createTransaction(), requestInfo);
    }

    /**
     * Use this method to create request without {@link com.garnolor.nme.core.security.INmeServiceRequestInfo}
     * @param identity Identity related to the request
     * @return new instance of {@link INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest}
     * @throws NmeException
     */
    @Override
    public INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest createRequest(IIdentity identity) throws NmeException {
        // Wraps the identity in request info that returns an empty string for every header name
        // and has no correlation id.
        return new NmeDqfMasterIdentifyRequest(model.createTransaction(), new INmeServiceRequestInfo() {
            @Override
            public IIdentity getIdentity() {
                return identity;
            }

            @Override
            public String getHeader(String name) {
                return "";
            }

            @Override
            public Long getCorrelationId() {
                return null;
            }
        });
    }

    private class NmeDqfMasterIdentifyRequest implements INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest {

        private final INmeOnlineTransaction transaction;
        private final INmeServiceRequestInfo requestInfo;
        /**
         * First temporary record created in this request. The grouping value and all match
         * metadata in the result are read from it, and later createRecord calls never replace it.
         */
        private INmeMutableMasterRecord tleRecord;

        public NmeDqfMasterIdentifyRequest(INmeOnlineTransaction transaction, INmeServiceRequestInfo requestInfo) {
            this.transaction = transaction;
            this.requestInfo = requestInfo;
        }

        @Override
        public INmeMutableMasterRecord createRecord(INmeMasterEntity type) throws NmeException {
            INmeMasterAccessor masterAccessor = transaction.getMasterAccessor(type);
            INmeMutableMasterRecord temporaryRecord = masterAccessor.createTemporaryRecord();
            // Only the first call sets tleRecord, so when several records are created, the
            // earliest one decides what is identified.
            if (tleRecord == null) {
                this.tleRecord = temporaryRecord;
            }
            return temporaryRecord;
        }

        @Override
        public INmeIdentifyFirewall.INmeDqfIdentifyResult<? extends INmeRecordBase> execute() throws NmeException {
            // Stores the master entity as a transaction attribute, keyed by the interface class
            // with a null name, before the plan runs.
            transaction.setAttribute(INmeMasterEntity.class, null, masterEntity);
            // Enrichment runs before the grouping column is read, so the lookup below sees the
            // record as the plan left it.
            transaction.enrichTemporaryRecords(identifyPlan);
            // The master lookup goes through the secured transaction; proposals are read from the
            // unsecured one.
            INmeOnlineTransaction securedTransaction = security.secureTransaction(transaction, requestInfo);
            INmeMasterAccessor acc = securedTransaction.getMasterAccessor(masterEntity);
            // tleRecord must have been set by an earlier createRecord call. If the grouping value
            // is null, or the secured accessor finds no master with that id, the result has no
            // records and carries only proposals.
            Long masterId = (Long) tleRecord.getValue(masterEntity.getConsolidation().getGroupingColumn());
            if (masterId != null) {
                INmeMasterRecord masterRecord = acc.findFirst(NmeSearch.byId(masterId));
                if (masterRecord != null) {
                    return new NmeDqfIdentifyResult(masterRecord, getProposals());
                }
            }

            return new NmeDqfIdentifyResult(getProposals());
        }

        /**
         * Proposals are the temporary match-proposal records of the instance entity that
         * corresponds to this master entity, for the configured matching. With proposals turned
         * off, an empty list is returned rather than null.
         */
        private Collection<INmeMatchProposalRecord> getProposals() throws NmeException {
            if (matching.isProposals()) {
                INmeMatchProposalEntity mpType = masterEntity.getConsolidation().getCorrespondingInstanceEntity().getMatchProposalEntity(matching);
                INmeMatchProposalAccessor mpAcc = transaction.getMatchProposalAccessor(mpType);
                return mpAcc.getTemporaryRecords();
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        public void dispose() throws Exception {
            transaction.close();
        }

        /**
         * Without a master, getRecords returns an empty collection; with one, it returns a
         * single-element collection.
         */
        private class NmeDqfIdentifyResult implements INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord> {

            private final INmeMasterRecord masterRecord;
            private final Collection<INmeMatchProposalRecord> proposals;

            public NmeDqfIdentifyResult(Collection<INmeMatchProposalRecord> proposals) {
                this.masterRecord = null;
                this.proposals = proposals;
            }

            public NmeDqfIdentifyResult(INmeMasterRecord masterRecord, Collection<INmeMatchProposalRecord> proposals) {
                this.masterRecord = masterRecord;
                this.proposals = proposals;
            }

            /**
             * Match columns are read from tleRecord at call time rather than stored at
             * construction, so each call sees the record's current values.
             */
            @Override
            public long getMatchRelatedId() {
                return (Long) tleRecord.getValue(matching.getMatchRelatedIdColumn());
            }

            @Override
            public BigDecimal getMatchQuality() {
                return (BigDecimal) tleRecord.getValue(matching.getMatchQualityColumn());
            }

            @Override
            public String getMatchRuleName() {
                return (String) tleRecord.getValue(matching.getMatchRuleNameColumn());
            }

            @Override
            public Collection<INmeMasterRecord> getRecords() {
                return masterRecord == null ? Collections.emptyList() : Collections.singleton(masterRecord);
            }

            @Override
            public Collection<INmeMatchProposalRecord> getProposals() {
                return proposals;
            }

            @Override
            public List<INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord>> loadProposals() throws NmeException {
                List<INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord>> records = new ArrayList<>();
                // Looks up each proposed master through the secured transaction, like execute.
                INmeMasterAccessor acc = security.secureTransaction(transaction, requestInfo).getMasterAccessor(masterEntity);
                for (INmeMatchProposalRecord proposal : proposals) {
                    // Each proposal must have a non-null related_master_id; a master the secured
                    // accessor cannot find is left out.
                    INmeMasterRecord rec = acc.findFirst(NmeSearch.byId((Long) proposal.getValue("related_master_id")));
                    if (rec != null) {
                        records.add(new INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<>(proposal, rec));
                    }
                }

                return records;
            }
        }
    }
}
