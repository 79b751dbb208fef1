/*
 * Bundles per-transaction state on top of one persistent transaction. It lazily creates and caches
 * one accessor per instance, master, match-proposal and dataset entity, holds typed attributes,
 * and hands out a decreasing sequence of temporary ids. Accessors receive this object and call
 * back into it for temporary ids, the persistence transaction and the disposable holder. Temporary
 * records created through the accessors can be enriched by running a consolidation plan in
 * read-only online mode, and later cleared across the cached accessors. close ends the persistent
 * transaction first and then disposes whatever is still enlisted in the holder.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeDatasetEntity;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;
import com.garnolor.nme.internal.engine.model.NmeMatchProposalEntity;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.NmeLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class NmeOnlineTransaction implements INmeOnlineTransaction {

    /**
     * Collects disposables created on behalf of this transaction, such as unordered in-lists built
     * by accessors; close disposes the ones still registered.
     */
    private final DisposableHolder disposableHolder = new DisposableHolder();

    private final INmePersistentTransaction trans;

    /**
     * Accessor caches keyed by the entity object, so repeated requests for the same entity in this
     * transaction return the same accessor, together with its temporary records.
     */
    private final Map<INmeInstanceEntity, INmeInstanceAccessor> instAccessors = new HashMap<>();

    private final Map<INmeMasterEntity, INmeMasterAccessor> masAccessors = new HashMap<>();

    private final Map<INmeMatchProposalEntity, INmeMatchProposalAccessor> mpAccessors = new HashMap<>();

    private final Map<INmeDatasetEntity, INmeDatasetAccessor> datasetAccessors = new HashMap<>();

    /**
     * Default plan for enrichTemporaryRecords when it is called with null.
     */
    private final List<INmeConsolidationAction> consPlan;

    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * Shared by all accessors of this transaction: the first temporary id is -100, then -101, -102
     * and so on.
     */
    private final AtomicLong temporaryIdSequence = new AtomicLong(-100L);

    public NmeOnlineTransaction(INmePersistentTransaction trans, List<INmeConsolidationAction> consPlan) {

        this.trans = trans;
        this.consPlan = consPlan;
    }

    DisposableHolder getDisposableHolder() {
        return disposableHolder;
    }

    @Override
    public <T> T getAttribute(Class<T> cls, String id) {
        // Unchecked cast: the stored value is returned as T without being checked against cls.
        return (T) attributes.get(getAttKey(cls, id));
    }

    @Override
    public <T> void setAttribute(Class<T> cls, String id, T val) {
        attributes.put(getAttKey(cls, id), val);
    }

    /**
     * Builds the attribute key from the class name and an optional id. For example, String.class
     * with id "a" gives "java.lang.String#a", and with a null id it gives just "java.lang.String",
     * so the two are separate slots.
     */
    private static String getAttKey(Class cls, String id) {
        if (id == null) {
            return cls.getName();
        }
        return cls.getName() + "#" + id;
    }

    @Override
    public void close() {
        // The persistent transaction is closed before disposal runs; a failure while disposing is
        // only logged, so close does not throw for it.
        trans.close();
        try {
            disposableHolder.disposeUndisposed();
        } catch (NmeException e) {
            NmeLog.warn(NmeOnlineTransaction.class, "Failed to dispose during transaction.close()", e);
        }
    }

    @Override
    public INmeInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {

        INmeInstanceAccessor acc = instAccessors.get(entity);
        if (acc != null) {
            return acc;
        }

        // Only the engine's concrete instance entity is accepted, because the accessor needs that
        // type; the check runs only on a cache miss.
        AssertUtil.assertTrue(entity instanceof NmeInstanceEntity, "instance entity does not belong to transaction");
        final NmeInstanceEntity realEntity = (NmeInstanceEntity) entity;

        INmeTableAccessor tableAcc = trans.getTableAccessor(entity.getTable());
        // A missing table accessor fails the assertion before anything is cached.
        AssertUtil.assertNotNull(tableAcc, "accessor not found for the instance table");

        acc = new NmeInstanceAccessor(tableAcc, realEntity, this);
        instAccessors.put(entity, acc);
        return acc;
    }

    @Override
    public INmeMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException {

        INmeMasterAccessor acc = masAccessors.get(entity);
        if (acc != null) {
            return acc;
        }

        AssertUtil.assertTrue(entity instanceof AbstractMasterEntity, "master entity does not belong to transaction");
        final AbstractMasterEntity realEntity = (AbstractMasterEntity) entity;
        // The master entity builds its own accessor, so the concrete accessor type depends on the
        // entity subclass.
        acc = realEntity.createMasterAccessor(this);

        masAccessors.put(entity, acc);
        return acc;
    }

    @Override
    public INmeMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException {

        INmeMatchProposalAccessor acc = mpAccessors.get(entity);
        if (acc != null) {
            return acc;
        }

        AssertUtil.assertTrue(entity instanceof NmeMatchProposalEntity, "match proposal entity does not belong to transaction");
        final NmeMatchProposalEntity realEntity = (NmeMatchProposalEntity) entity;

        INmeTableAccessor tableAcc = trans.getTableAccessor(realEntity.getTable());
        AssertUtil.assertNotNull(tableAcc, "accessor not found for the match proposal table");

        acc = new NmeMatchProposalAccessor(tableAcc, realEntity, this);
        mpAccessors.put(entity, acc);
        return acc;
    }

    @Override
    public INmeDatasetAccessor getDatasetAccessor(INmeDatasetEntity dataset) throws NmeException {
        INmeDatasetAccessor acc = datasetAccessors.get(dataset);
        if (acc != null) {
            return acc;
        }

        AssertUtil.assertTrue(dataset instanceof NmeDatasetEntity, "dataset does not belong to transaction");
        final NmeDatasetEntity realEntity = (NmeDatasetEntity) dataset;
        // The accessor comes straight from the persistent transaction, for the entity's persistent
        // dataset.
        acc = trans.getDatasetAccessor(((NmeDatasetEntity) dataset).getPersistentDataset());

        datasetAccessors.put(dataset, acc);
        return acc;
    }

    @Override
    public INmePersistentTransaction getPersistenceTransaction() {
        return trans;
    }

    @Override
    public void enrichTemporaryRecords(List<INmeConsolidationAction> enrichPlan) throws NmeException {

        if (enrichPlan == null) {
            enrichPlan = consPlan;
        }

        // Actions run in list order, and an exception from one stops the remaining ones.
        for (INmeConsolidationAction act : enrichPlan) {
            act.executeReadOnlyOnline(this);
        }
    }

    @Override
    public void clearTemporaryRecords() {
        // Only instance, master and match-proposal accessors already cached in this transaction
        // are reached; dataset accessors are not visited.
        for (INmeInstanceAccessor acc : instAccessors.values()) {
            acc.clearTemporaryRecords();
        }

        for (INmeMasterAccessor acc : masAccessors.values()) {
            acc.clearTemporaryRecords();
        }

        for (INmeMatchProposalAccessor acc : mpAccessors.values()) {
            acc.clearTemporaryRecords();
        }
    }

    /**
     * Returns the current value and then decrements it, so each call within this transaction gets
     * a new, lower id.
     */
    long nextTemporartyId() {
        return temporaryIdSequence.getAndDecrement();
    }
}
