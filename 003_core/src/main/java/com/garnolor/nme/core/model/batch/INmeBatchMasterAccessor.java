/*
 * Master counterpart of the instance accessor. Besides the shared lookup and master-or-instance
 * operations, it hands out ids through nextId, creates new or migrated masters, builds hashers and
 * in-lists, and finds the master of a given instance. The inherited addReadLock takes one id at a
 * time, while applyReadLocks takes no arguments. Two nested interfaces split the tracking of
 * related-entity changes into a writer, which adds one change action per master id, and a reader,
 * which exposes them as a map.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface INmeBatchMasterAccessor extends INmeBatchAccessor<INmeBatchMasterRecord>, INmeBatchMasterOrInstanceAccessor<INmeBatchMasterRecord> {
    INmeBatchMasterRecord createNewRecord(long id, boolean isNew);
    /**
     * Unlike createNewRecord, this can throw NmeExecutionException. The getMaxIDs and
     * getMasterMaxValue flags are passed to the implementation unchanged.
     */
    INmeBatchMasterRecord createMigratedRecord(long id, boolean isNew, Map<String, Object> data, boolean getMaxIDs, boolean getMasterMaxValue) throws NmeExecutionException;
    long nextId() throws NmeException;

    ISerializer<INmeBatchMasterRecord> getSerializer();

    //TODO refactor to MasterOrInstanceAccessor method?
    INmeOrderedInList<INmeBatchMasterRecord> createOrderedDbInList(String columnName, SearchScope searchScope) throws com.garnolor.nme.core.NmeException;
    INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(String columnName, Map<String, Object> parameters, SearchScope searchScope, Collection<String> originIdColumnNames) throws NmeException;

    INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(Map<String, Object> parameters, SearchScope searchScope, Collection<String> selectedColumns) throws NmeException;
    INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(NmeSearchParameters parameters, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException;

    INmeHasher<Long, INmeBatchMasterRecord> createHasher() throws NmeException;
    /**
     * Restates the inherited signature with identical types and adds no new contract.
     */
    @Override
    INmeHasher<Object, Map<String, Object>> createFullColumnHasher(String columnName, Collection<String> columnNames, SearchScope scope, Iterable<?> keyValues, boolean includeOrigination) throws NmeException;

    INmeDisposableIterable<INmeBatchMasterRecord> findOverriddenRecords() throws NmeException;

    Optional<INmeBatchMasterRecord> getMasterOfInstance(INmeBatchInstanceRecord instance) throws NmeException;

    void applyReadLocks();

    INmeWriteChangesForRelatedEntities getChangesForRelatedEntitiesWriter();
    INmeReadChangesForRelatedEntities getChangesForRelatedEntitiesReader();

    public static interface INmeWriteChangesForRelatedEntities {
        boolean mustResolve();
        /**
         * Takes a primitive long, so a change cannot be recorded without a master id.
         */
        void addChange(long masterId, INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction changeTypeAction);
    }

    public static interface INmeReadChangesForRelatedEntities {
        boolean hasChange();
        /**
         * Keyed by master id, so the map holds at most one change action per master.
         */
        Map<Long, INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction> getChanges();
    }
}
