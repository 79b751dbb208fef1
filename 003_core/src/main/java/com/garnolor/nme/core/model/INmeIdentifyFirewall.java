/*
 * Groups the identify contracts of the data quality firewall. Instance and master identification
 * each have a service that makes a request from an identity or from service request info. The
 * request creates records, and its execute returns a result with the match id, quality, rule name,
 * matched records and proposals. NmeProposedMaster pairs one proposal with one master record, and
 * loadProposals returns those pairs.
 */
package com.garnolor.nme.core.model;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.math.BigDecimal;
import java.util.Collection;

public interface INmeIdentifyFirewall {


    interface INmeDqfMasterIdentifyRequest extends IDisposableHandler {
        INmeMutableMasterRecord createRecord(INmeMasterEntity masterEntity) throws NmeException;

        INmeIdentifyFirewall.INmeDqfIdentifyResult<? extends INmeRecordBase> execute() throws NmeException;
    }

    interface INmeDqfMasterIdentifyService {
        INmeDqfMasterIdentifyRequest createRequest(IIdentity identity) throws NmeException;

        INmeDqfMasterIdentifyRequest createRequest(INmeServiceRequestInfo requestInfo) throws NmeException;
    }


    interface INmeDqfIdentifyService {
        INmeDqfIdentifyRequest createRequest(IIdentity identity) throws NmeException;

        INmeDqfIdentifyRequest createRequest(INmeServiceRequestInfo requestInfo) throws NmeException;
    }

    interface INmeDqfIdentifyRequest extends INmeDataQualityFirewall.INmeDqfRequest {
        /**
         * Unlike the inherited createRecord, this overload also takes the instance entity the
         * record belongs to.
         */
        INmeMutableInstanceRecord createRecord(INmeInstanceEntity entity, INmeSourceSystem sourceSystem) throws NmeException;

        /**
         * Returns the result as a raw type, while the master request's execute returns a typed
         * one.
         */
        INmeIdentifyFirewall.INmeDqfIdentifyResult execute() throws NmeException;
    }

    interface INmeDqfIdentifyResult<T extends INmeRecordBase> {
        class NmeProposedMaster<T extends INmeRecordBase> {
            /**
             * Both fields are public and final, so a pair is read directly and stays the same
             * after construction.
             */
            public final INmeMatchProposalRecord proposal;
            public final T masterRecord;

            public NmeProposedMaster(INmeMatchProposalRecord proposal, T masterRecord) {

                this.proposal = proposal;
                this.masterRecord = masterRecord;
            }
        }

        long getMatchRelatedId();

        BigDecimal getMatchQuality();

        String getMatchRuleName();

        Collection<T> getRecords();

        Collection<INmeMatchProposalRecord> getProposals();

        Collection<NmeProposedMaster<T>> loadProposals() throws NmeException;
    }
}
