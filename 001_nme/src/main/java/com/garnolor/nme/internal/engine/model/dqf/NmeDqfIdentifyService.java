/*
 * Identifies which master record an incoming instance record belongs to. The service takes the
 * instance entity and matching columns from the master entity's consolidation, and the identify
 * plan from the model. Each request collects temporary records in its own transaction and runs the
 * plan over them in execute. It then reads the grouping value from the single record of that
 * instance entity and looks up the master through a security-wrapped transaction. The result also
 * exposes match details read from that record and any match proposals the plan produced; callers
 * create records, call execute, use the result, then dispose.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.util.NmeSearch;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NmeDqfIdentifyService implements INmeIdentifyFirewall.INmeDqfIdentifyService {

  private final INmeSecurity security;
  private final INmeDataModel model;
  private final INmeMasterEntity masterEntity;
  private final INmeInstanceEntity instanceEntity;
  private final INmeMatchingOperation.INmeMatchingColumns matching;
  private final List<INmeConsolidationAction> identifyPlan;

  public NmeDqfIdentifyService(INmeSecurity security, INmeDataModel model, INmeMasterEntity masterEntity) {
    this.security = security;
    this.model = model;
    this.masterEntity = masterEntity;
    // Both the instance entity and the matching columns come from the master's consolidation, so a
    // request can only identify against that one instance entity.
    this.instanceEntity = masterEntity.getConsolidation().getCorrespondingInstanceEntity();
    this.matching = masterEntity.getConsolidation().getMatching();

    this.identifyPlan = model.getIdentifyPlan(instanceEntity);
  }

  public INmeIdentifyFirewall.INmeDqfIdentifyRequest createRequest(final IIdentity identity) throws NmeException {
    // Wraps a bare identity in request info that returns an empty string for every header and no
    // correlation id, then proceeds as the other createRequest does.
    return new NmeDqfIdentifyRequest(model.createTransaction(), new INmeServiceRequestInfo() {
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

  @Override
  public INmeIdentifyFirewall.INmeDqfIdentifyRequest createRequest(INmeServiceRequestInfo requestInfo) throws NmeException {
    return new NmeDqfIdentifyRequest(model.createTransaction(), requestInfo);
  }


  private class NmeDqfIdentifyRequest implements INmeIdentifyFirewall.INmeDqfIdentifyRequest {
    private final INmeOnlineTransaction transaction;
    private final INmeServiceRequestInfo requestInfo;
    /**
     * The one record of the consolidated instance entity; execute and every result getter read
     * from it, so it must be created before execute.
     */
    private INmeInstanceRecord tleRecord;

    public NmeDqfIdentifyRequest(INmeOnlineTransaction transaction, INmeServiceRequestInfo requestInfo) {
      this.transaction = transaction;
      this.requestInfo = requestInfo;
    }

    public INmeMutableInstanceRecord createRecord(INmeSourceSystem system) throws NmeException {
      return createRecord(instanceEntity, system);
    }

    /**
     * Records of any instance type that has an origin for the system may be added; only records of
     * the consolidated instance entity are limited to one, checked by identity of the type object.
     */
    @Override
    public INmeMutableInstanceRecord createRecord(INmeInstanceEntity type, INmeSourceSystem system) throws NmeException {
      INmeOriginId origin = NmeDataQualityFirewall.findOrigin(type, system);
      if (origin == null) {
        throw new IllegalArgumentException(MessageFormat.format("Unable to find a suitable origin for {0} in system {1}.", type.getName(), system.getName()));
      }
      INmeInstanceAccessor acc = transaction.getInstanceAccessor(type);
      INmeMutableInstanceRecord rec = acc.createTemporaryRecord(origin);
      
      if (type == instanceEntity) {
        if (tleRecord != null) {
          throw new IllegalArgumentException("Multiple records of TLE entity " + type.getName());
        } else {
          tleRecord = rec;
        }
      }
      
      return rec;
    }

    @Override
    public INmeIdentifyFirewall.INmeDqfIdentifyResult execute() throws NmeException {
      // The master entity is set as a transaction attribute before the plan runs, and the plan
      // runs on the unsecured transaction; only the master lookup afterwards goes through the
      // secured one.
      transaction.setAttribute(INmeMasterEntity.class, null, masterEntity);
      transaction.enrichTemporaryRecords(identifyPlan);
      INmeOnlineTransaction securedTransaction = security.secureTransaction(transaction, requestInfo);
      INmeMasterAccessor acc = securedTransaction.getMasterAccessor(masterEntity);
      // The grouping column of the enriched record holds the master id, cast to Long; for example,
      // a value of 42 leads to a search by id 42, while a null value skips the lookup.
      final Long masterId = (Long) tleRecord.getValue(masterEntity.getConsolidation().getGroupingColumn());

      if (masterId != null) {
        INmeMasterRecord masterRecord = acc.findFirst(NmeSearch.byId(masterId));
        // A master that the secured accessor does not return is treated like no match, and the
        // result carries only proposals.
        if (masterRecord != null) {
          return new NmeDqfIdentifyResult(masterRecord, getProposals());
        }
      }
      return new NmeDqfIdentifyResult(getProposals());
    }

    private Collection<INmeMatchProposalRecord> getProposals() throws NmeException {
      // Proposals are read as temporary records of the match proposal entity for these matching
      // columns, from the same unsecured transaction the plan wrote to; with proposals turned off
      // in the matching, the list is empty.
      if (matching.isProposals()) {
        INmeMatchProposalEntity mpType = instanceEntity.getMatchProposalEntity(matching);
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
     * Holds the found master, if any, and the proposals, while the match details are read on
     * demand from the enclosing request's tleRecord, so they reflect its values after execute.
     */
    private class NmeDqfIdentifyResult implements INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord> {
      private final INmeMasterRecord masterRecord;
      private final Collection<INmeMatchProposalRecord> proposals;

      public NmeDqfIdentifyResult(final Collection<INmeMatchProposalRecord> proposals) {
        this.masterRecord = null;
        this.proposals = proposals;
      }

      public NmeDqfIdentifyResult(INmeMasterRecord masterRecord, Collection<INmeMatchProposalRecord> proposals) {
        this.masterRecord = masterRecord;
        this.proposals = proposals;
      }

      @Override
      public long getMatchRelatedId() {
        return ((Long) tleRecord.getValue(matching.getMatchRelatedIdColumn()));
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
        // At most one record: empty when no master was found, otherwise a singleton.
        return masterRecord == null ? Collections.<INmeMasterRecord>emptyList() : Collections.singleton(masterRecord);
      }

      @Override
      public Collection<INmeMatchProposalRecord> getProposals() {
        return proposals;
      }

      @Override
      public List<INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord>> loadProposals() throws NmeException {
        List<INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord>> records = new ArrayList<>();
        // Proposal masters are loaded through the secured transaction, like the identified
        // master in execute.
        INmeMasterAccessor acc = security.secureTransaction(transaction, requestInfo).getMasterAccessor(masterEntity);
        for (INmeMatchProposalRecord proposal : proposals) {
          // Each proposal's related_master_id is looked up; a master the secured accessor cannot
          // find is left out, as in execute.
          INmeMasterRecord rec = acc.findFirst(NmeSearch.byId((Long) proposal.getValue("related_master_id")));
          if (rec != null) {
            records.add(new INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord>(proposal, rec));
          }
        }
        return records;
      }
    }
  }
}
