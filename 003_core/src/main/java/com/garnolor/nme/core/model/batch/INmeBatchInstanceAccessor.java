/*
 * Adds instance-specific operations to the shared lookup and master-or-instance contracts. An
 * instance is found by origin id plus source key, and a migrated one can be tied to a master id.
 * The interface creates new or migrated records and builds ordered and unordered in-lists and an
 * id-keyed hasher. It also offers column-selected, ordered searches and retrieval of a master's
 * instances. Query results come back as INmeDisposableIterable, so callers dispose them as with
 * the base accessor.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface INmeBatchInstanceAccessor extends INmeBatchAccessor<INmeBatchInstanceRecord>, INmeBatchMasterOrInstanceAccessor<INmeBatchInstanceRecord> {
    INmeBatchInstanceRecord createNewRecord(INmeOriginId originId, String sourceKey) throws NmeException;
    /**
     * Unlike createNewRecord, this takes an explicit master id, the record data, the instance
     * columns and two flags that are passed straight to the implementation.
     */
    INmeBatchInstanceRecord createMigratedRecord(INmeOriginId originId, String sourceKey, Long masterId, boolean isNew, Map<String, Object> data, Collection<INmeInstanceColumn> columns, boolean getMasterMaxValue) throws NmeException;

    ISerializer<INmeBatchInstanceRecord> getSerializer();

    //TODO refactor to MasterOrInstanceAccessor method?
    INmeOrderedInList<INmeBatchInstanceRecord> createOrderedDbInList(String columnName, Map<String, Object> parameters, SearchScope searchScope) throws com.garnolor.nme.core.NmeException;
    INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(String columnName, SearchScope searchScope, Collection<String> originIdColumnNames) throws com.garnolor.nme.core.NmeException;

    INmeHasher<Long, INmeBatchInstanceRecord> createIdHasher() throws NmeException;

    INmeDisposableIterable<INmeBatchInstanceRecord> findOverriddenRecords() throws NmeException;

    /**
     * Finds one instance by source key and origin id rather than by the numeric id that
     * findRecord(long, SearchScope) uses.
     */
    Optional<INmeBatchInstanceRecord> findRecord(String sourceKey, INmeOriginId originId, SearchScope searchScope) throws NmeException;

    /**
     * Passes a null order definition, so no ordering is requested.
     */
    default INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(Map<String, Object> parameters, SearchScope searchScope, Collection<String> mdaColumns) throws NmeException {
        return findInstanceRecords(parameters, searchScope, mdaColumns, null);
    }
    INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(Map<String, Object> parameters, SearchScope searchScope, Collection<String> mdaColumns, NmeOrderDefinition orderDefinition) throws NmeException;
    INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(NmeSearchParameters searchParameters, Collection<String> mdaColumns, NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException;
    INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecordsByIds(Collection<Long> ids, SearchScope searchScope, Collection<String> mdaColumns, NmeOrderDefinition orderDefinition) throws NmeException;

    INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(INmeBatchMasterRecord master) throws NmeException;
    /**
     * Use this overload when only the master entity and its id are at hand instead of a master
     * record object.
     */
    INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(INmeMasterEntity masterEntity, Object masterId) throws NmeException;
}
