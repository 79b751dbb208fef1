/*
 * Gives one batch transaction read and write access to the instance records of a single entity.
 * Rows come from the entity's main table, left-joined to its override table when the entity has
 * one, and are wrapped into NmeBatchInstanceRecord objects. In-lists and hashers combine the
 * records already held in the record holder with database rows and skip database rows whose ids
 * the holder lists as active, so the held version is the one that counts. InstanceSerializer
 * writes held records to streams and reads them back. Publishing walks the holder and hands each
 * changed record to a committer, which writes data, override and matching-key rows and must be
 * finished afterwards.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.event.NmeInstanceRecordEvent;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.serialized.ArraySerializer;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.io.serialized.NmeHybridHasher;
import com.garnolor.nme.io.serialized.StringMapSerializer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds per-entity state that is built once in the constructor: table accessors, column order,
 * history-collector lookup and position resolver. Query, hashing and publishing methods all share
 * this state.
 */
public class NmeBatchInstanceAccessor
        implements INmeBatchInstanceAccessor, INmeBatchPublishableAccessor<NmeBatchInstanceRecord> {

    /**
     * Records and hashers made here are tied to this holder's lifetime, and so are the in-lists,
     * hashers, storages and the default record holder.
     */
    private final DisposableHolder disposableHolder;
    /**
     * Source of fresh record ids through nextId(); it is also handed to every record this class
     * builds.
     */
    private final INmeBatchTransaction owner;

    /**
     * Records already loaded or created in this batch. Its active id list is how database reads
     * recognise rows that are already held.
     */
    private final INmeExtRecordHolder<INmeBatchInstanceRecord> recordHolder;


    /**
     * May be null when the full constructor is used. addReadLock checks for null, but
     * applyReadLocks and publish call it directly, so those two need a coordinator.
     */
    private final INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator;

    private final INmeTableAccessor acc;

    /**
     * One accessor per key table, in the iteration order of entity.getKeyTables(), or null when
     * there are none. An index into this array is the same matching index used with rec.getKeys()
     * and NmeKeyProgress.
     */
    private final INmeTableAccessor[] keyAccs;

    /**
     * Set only when the entity's overridable setting has a table. The query methods check
     * getOverridable().table() before they use it.
     */
    private final INmeTableAccessor overrideAcc;

    /**
     * Names of every entity column except "id", in getColumns() order. This order fixes the array
     * positions used by the data serializer and the position resolver. For example, columns id,
     * name, city give [name, city], so name sits at 0 and city at 1.
     */
    private final List<String> dbStoredColumns;

    private final NmeInstanceEntity entity;

    private final ISerializer<NmeBatchInstanceRecord> serializer;

    /**
     * Both the history column name and the source column name map to the same collector info, so a
     * record can look up the collector from either column.
     */
    private final Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector = new HashMap<>();

    /**
     * Translates column names into positions in the data, restart and override arrays. It is
     * shared by every record built here.
     */
    private final NmeRestartAwarePositionResolver positionResolver;

    /**
     * Takes the persistent transaction, disposable holder and record coordinator from the owner.
     * It passes a null holder, so a new NmeBatchRecordHolder is created.
     */
    public NmeBatchInstanceAccessor(
            NmeBatchTransaction owner,
            NmeInstanceEntity entity
    ) throws NmeException {
        this(
                owner,
                entity,
                owner.getTransaction(),
                owner.getDisposableHolder(),
                null,
                owner.getTransactionCoordinator().getRecordCoordinator(entity, owner)
        );
    }

    /**
     * When recHolder is null, a record holder is created on top of this accessor's serializer.
     * Otherwise the given holder is used as is.
     */
    public NmeBatchInstanceAccessor(
            INmeBatchTransaction owner,
            NmeInstanceEntity entity,
            INmePersistentTransaction transaction,
            DisposableHolder disposableHolder,
            INmeExtRecordHolder<INmeBatchInstanceRecord> recHolder,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator
    ) throws NmeException {
        this.owner = owner;
        this.entity = entity;
        this.disposableHolder = disposableHolder;
        this.recordCoordinator = recordCoordinator;
        this.acc = transaction.getTableAccessor(entity.getTable());
        // Null when the entity has no key tables, and in that case no key accessor or key progress
        // is ever used.
        this.keyAccs = getKeyAccessors(entity, transaction);
        this.overrideAcc =
                entity.getOverridable().table()
                        ? transaction.getTableAccessor(entity.getOverrideTable())
                        : null;
        // "id" is left out because the record id is kept and serialized apart from the data array.
        dbStoredColumns = new ArrayList<>();
        for (INmeInstanceColumn col : entity.getColumns()) {
            String colName = col.getName();
            if (!colName.equals("id")) {
                dbStoredColumns.add(colName);
            }
        }
        // Each collector is entered under two keys, its history column and its source column.
        for (NmeInstanceEntity.HistoryCollectorInfo col : entity.getHistoryCollectors()) {
            col2Collector.put(col.getHistoryColumnName(), col);
            col2Collector.put(col.getSourceColumnName(), col);
        }

        // Copied into a list of INmeColumnBase before being handed to the resolver.
        Collection<INmeColumnBase> restartColumns = new ArrayList<>(entity.getRestartColumns());
        this.positionResolver =
                new NmeRestartAwarePositionResolver(
                        dbStoredColumns, restartColumns, entity.getOverrideColumns());

        // This must run before the record holder is chosen, because the default holder calls
        // getSerializer() and would otherwise receive null.
        this.serializer = new InstanceSerializer(transaction.getXidSerializer());
        if (recHolder != null) {
            this.recordHolder = recHolder;
        } else {
            this.recordHolder = new NmeBatchRecordHolder<>(disposableHolder, getSerializer());
        }
    }

    /**
     * Builds the where map from the search values and the scope. For overridable entities it
     * passes a select on the override table as a join, so each row arrives with its override row,
     * which wrap() then picks up. The list is given the holder's active id list as well.
     */
    @Override
    public INmeOrderedInList<INmeBatchInstanceRecord> createOrderedDbInList(
            String columnName, Map<String, Object> search, SearchScope searchScope)
            throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(search, searchScope);

        INmeSqlSelect joinSql =
                entity.getOverridable().table()
                        ? overrideAcc.createSqlSelect(
                                NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL)
                        : null;

        INmeOrderedInList<INmeTableRecord> inL =
                acc.createOrderedInList(columnName, whereQuery, joinSql);

        return new AbstractNmeOrderedRecordInList<INmeBatchInstanceRecord>(
                inL, recordHolder.getActiveIdList(), disposableHolder) {

            // Each table row becomes a batch record through wrap(), which takes the first joined
            // row as its override.
            @Override
            protected INmeBatchInstanceRecord makeRecord(INmeTableRecord rec) {
                return wrap(rec);
            }
        };
    }

    /**
     * No search values are used here, only the scope filter. The id of each row is read from its
     * "id" value as a Long.
     */
    @Override
    public INmeUnorderedInList<INmeBatchInstanceRecord> createUnorderedDbInList(
            String columnName, SearchScope searchScope) throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(null, searchScope);
        INmeUnorderedInList<INmeTableRecord> inL = acc.createUnorderedInList(columnName, whereQuery);
        return AbstractNmeUnorderedRecordInList.create(
                this::wrap,
                rec -> (Long) rec.getValue("id"),
                inL,
                recordHolder,
                disposableHolder);
    }

    /**
     * Rows stay as plain column maps. The id extractor reads "id" from each map, so outputColumns
     * need to yield that column.
     */
    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(
            String columnName, SearchScope searchScope, Collection<String> outputColumns)
            throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(null, searchScope);
        INmeUnorderedInList<Map<String, Object>> inL =
                acc.createUnorderedInList(columnName, whereQuery, outputColumns);
        return AbstractNmeUnorderedRecordInList.create(
                rec -> rec, rec -> (Long) rec.get("id"), inL, recordHolder, disposableHolder);
    }

    /**
     * Copies the search values, turning origin ids into their numeric codes and source systems
     * into their names, then adds the scope flags. For example, {eng_origin: an origin with code
     * 7, source_id: "A"} under ACTIVE becomes {eng_origin: 7, source_id: "A", eng_active: true,
     * eng_existing: true}. A null search map is allowed and gives only the flags. ALL adds no
     * flag.
     */
    private Map<String, Object> createDbSearchConstraints(
            Map<String, Object> search, SearchScope searchScope) {
        Map<String, Object> whereQuery = new HashMap<>();
        if (search != null) {
            for (Map.Entry<String, Object> ent : search.entrySet()) {
                Object val = ent.getValue();
                // The table stores origins as a numeric code, so the id object is replaced before
                // it goes into the query.
                if (val instanceof INmeOriginId) {
                    val = ((INmeOriginId) val).getNumericId();
                } else if (val instanceof INmeSourceSystem) {
                    val = ((INmeSourceSystem) val).getName();
                }
                whereQuery.put(ent.getKey(), val);
            }
        }

        // ACTIVE also requires existing, so a deleted row never counts as active. EXISTING lets
        // inactive rows through.
        if (searchScope == SearchScope.ACTIVE) {
            whereQuery.put("eng_active", Boolean.TRUE);
            whereQuery.put("eng_existing", Boolean.TRUE);
        } else if (searchScope == SearchScope.EXISTING) {
            whereQuery.put("eng_existing", Boolean.TRUE);
        }

        return whereQuery;
    }

    /**
     * The first joined row, when there is one, is the override row from the left join. With no
     * join the record has no override.
     */
    private INmeBatchInstanceRecord wrap(INmeTableRecord rec) {
        INmeTableRecord overrideRecord =
                rec.getJoinedRecords().length > 0 ? rec.getJoinedRecords()[0] : null;
        return wrap(rec, overrideRecord);
    }

    /**
     * "id" and "eng_origin" are unboxed straight to long, so a row that lacks either fails with an
     * exception. A null eng_active or eng_existing counts as true. An origin code unknown to the
     * entity throws IllegalStateException, naming the code, entity and record id.
     */
    protected INmeBatchInstanceRecord wrap(
            INmeTableRecord rec, INmeTableRecord overrideRecord) {
        Object xid = rec.getXid();
        long id = (Long) rec.getValue("id");
        long orId = (Long) rec.getValue("eng_origin");
        boolean active = nvl((Boolean) rec.getValue("eng_active"), true);
        boolean existing = nvl((Boolean) rec.getValue("eng_existing"), true);
        INmeOriginId origin = entity.getOriginIdByCode(orId);
        if (origin == null) {
            throw new IllegalStateException(
                    "Origin code " + orId + " used on " + entity + " record " + id + " not found!");
        }
        return new NmeBatchInstanceRecord(
                entity,
                positionResolver,
                col2Collector,
                id,
                xid,
                new NmeInstanceRecordMetadata(rec),
                origin,
                active,
                existing,
                rec,
                overrideRecord,
                owner);
    }

    private static boolean nvl(Boolean value, boolean defaultVal) {
        return value != null ? value : defaultVal;
    }

    /**
     * Returns null rather than an empty array when there are no key tables, and every caller tests
     * for null. Otherwise the array follows getKeyTables() order.
     */
    private static INmeTableAccessor[] getKeyAccessors(
            NmeInstanceEntity type, INmePersistentTransaction transaction) throws NmeException {
        if (type.getKeyTables().isEmpty()) {
            return null;
        } else {
            INmeTableAccessor[] accs = new INmeTableAccessor[type.getKeyTables().size()];
            int idx = 0;
            for (INmePersistentTable keyTable : type.getKeyTables()) {
                accs[idx] = transaction.getTableAccessor(keyTable);
                idx++;
            }
            return accs;
        }
    }

    /**
     * Hashes tuples keyed by the join column's value. Keys use the join column type's serializer,
     * and values are column maps written by OriginAwareSerializer. Held records are hashed first.
     * Database rows are added only when hashDbRecords is true, and only for rows the holder does
     * not list as active. If hashing throws, the hasher is disposed; on success the caller owns
     * it.
     */
    @Override
    public INmeHasher<Object, Map<String, Object>> createFullColumnHasher(
            String joinColumnName,
            Collection<String> dataColumns,
            SearchScope searchScope,
            Iterable<?> keyValues,
            boolean hashDbRecords)
            throws NmeException {

        // An unknown join column or data column stops the build with IllegalStateException before
        // any hasher is created.
        INmeInstanceColumn col = entity.getColumnByName(joinColumnName);
        if (col == null) {
            throw new IllegalStateException(
                    "Column " + joinColumnName + " not found on " + entity.getName());
        }

        EntityColumnType joinColumnType = col.getType();

        Map<String, EntityColumnType> typeMap = new HashMap<>();

        for (String colName : dataColumns) {
            col = entity.getColumnByName(colName);
            if (col == null) {
                throw new IllegalStateException(
                        "Column " + colName + " not found on " + entity.getName());
            }
            typeMap.put(col.getName(), col.getType());
        }
        // These two engine columns are added to the value types. eng_origin is not listed because
        // OriginAwareSerializer appends it as its numeric code after the map.
        typeMap.put("eng_active", EntityColumnType.BOOLEAN);
        typeMap.put("id", EntityColumnType.LONG_INT);

        INmeHasher<Object, Map<String, Object>> ret =
                (INmeHasher) new NmeHybridHasher(
                        disposableHolder,
                        joinColumnType.getSerializer(),
                        new OriginAwareSerializer(typeMap, entity));

        // ok becomes true only after both hashing passes finish, so the finally block disposes the
        // hasher only when something threw.
        boolean ok = false;
        try {
            hashKnownRecords(joinColumnName, dataColumns, searchScope, ret);
            if (hashDbRecords) {
                hashDbRecords(joinColumnName, dataColumns, searchScope, ret, keyValues);
            }
            ok = true;
            return ret;
        } finally {
            if (!ok) {
                ret.dispose();
            }
        }
    }

    /**
     * Requests rows whose join column matches each given key value and applies the scope filter.
     * Rows whose id is in the holder's active id list are skipped, because hashKnownRecords
     * already added the held version. Each remaining row's numeric eng_origin is swapped for the
     * origin object, and rows with a null join value are dropped. The in-list and the id query are
     * disposed in nested finally blocks, even on failure.
     */
    private void hashDbRecords(
            String joinColumnName,
            Collection<String> dataColumns,
            SearchScope searchScope,
            INmeHasher<Object, Map<String, Object>> target,
            Iterable<?> keyValues)
            throws NmeException {

        INmeIdSet.INmeIdSetQuery<Long> knownRecs = recordHolder.getActiveIdList();

        try {
            // These columns are read on top of the requested ones: id for the skip test,
            // eng_origin for the serializer, eng_active for the payload, and the join column for
            // the key. The set removes duplicates when the join column is also a data column.
            Set<String> dbReadCols = new HashSet<>(dataColumns);
            dbReadCols.add("id");
            dbReadCols.add("eng_origin");
            dbReadCols.add("eng_active");
            dbReadCols.add(joinColumnName);

            Map<String, Object> query = createDbSearchConstraints(null, searchScope);

            INmeUnorderedInList<Map<String, Object>> inL =
                    acc.createUnorderedInList(joinColumnName, query, dbReadCols);
            try {
                for (Object key : keyValues) {
                    inL.addRequest(key);
                }

                // getMatched is read only after every key has been requested.
                for (Map<String, Object> ent : inL.getMatched()) {
                    Long id = (Long) ent.get("id");
                    if (knownRecs.contains(id)) {
                        continue;
                    }

                    Long originIdValue = (Long) ent.get("eng_origin");
                    INmeOriginId or = entity.getOriginIdByCode(originIdValue);
                    if (or == null) {
                        throw new IllegalStateException("OriginID not found: " + originIdValue);
                    }
                    // OriginAwareSerializer casts "eng_origin" to an origin id, so the raw numeric
                    // code has to be replaced before the tuple is added.
                    ent.put("eng_origin", or);

                    Object joinKey = ent.get(joinColumnName);
                    if (joinKey != null) {
                        target.addTuple(joinKey, ent);
                    }
                }
            } finally {
                inL.dispose();
            }
        } finally {
            knownRecs.dispose();
        }
    }

    /**
     * Walks every held record and applies the scope by hand. A null key is skipped. A deleted
     * record is kept only under ALL, and an inactive one is dropped only under ACTIVE. For
     * example, under EXISTING an inactive record that is not deleted is hashed, and a deleted one
     * is not. The payload carries the data columns plus id, origin object, source system and
     * active flag.
     */
    private void hashKnownRecords(
            String joinColumnName,
            Collection<String> dataColumns,
            SearchScope searchScope,
            INmeHasher<Object, Map<String, Object>> target)
            throws NmeException {
        for (INmeBatchInstanceRecord r : recordHolder.openReader()) {
            Object key = r.getValue(joinColumnName);
            if (key == null) {
                continue;
            }
            if (r.isDeleted() && searchScope != SearchScope.ALL) {
                continue;
            }
            if (!r.isActive() && searchScope == SearchScope.ACTIVE) {
                continue;
            }
            Map<String, Object> payload = new HashMap<>();
            for (String name : dataColumns) {
                payload.put(name, r.getValue(name));
            }
            payload.put("id", r.getId());
            payload.put("eng_origin", r.getOriginId());
            payload.put("eng_source_system", r.getOriginId().getSystem());
            payload.put("eng_active", r.isActive());

            target.addTuple(key, payload);
        }
    }

    /**
     * Keys are record ids written as LONG_INT, and values are whole records written with this
     * accessor's serializer.
     */
    @Override
    public INmeHasher<Long, INmeBatchInstanceRecord> createIdHasher() {
        ISerializer<Long> longSer = EntityColumnType.LONG_INT.getSerializer();
        return (INmeHasher) new NmeHybridHasher(
                disposableHolder, longSer, getSerializer());
    }

    /**
     * Gets a fresh id from the owner and metadata built from the owner. The record is not placed
     * in the holder here.
     */
    @Override
    public INmeBatchInstanceRecord createNewRecord(INmeOriginId or, String sourceId) throws NmeException {
        return new NmeBatchInstanceRecord(
                entity,
                positionResolver,
                col2Collector,
                owner.nextId(),
                new NmeInstanceRecordMetadata(owner),
                or,
                sourceId,
                owner);
    }

    /**
     * A null id means a fresh one is taken from the owner. The active flag is set after
     * construction. With preserveMetadata, metadata values are read from the data map and then
     * validated against the record, so bad input metadata fails here and not at commit.
     */
    @Override
    public INmeBatchInstanceRecord createMigratedRecord(
            INmeOriginId or,
            String sourceId,
            Long id,
            boolean active,
            Map<String, Object> data,
            Collection<INmeInstanceColumn> preserveColumns,
            boolean preserveMetadata)
            throws NmeException {
        if (id == null) {
            id = owner.nextId();
        }
        INmeBatchInstanceRecord _r =
                new NmeBatchInstanceRecord(
                        entity,
                        positionResolver,
                        col2Collector,
                        id,
                        new NmeInstanceRecordMetadata(owner),
                        or,
                        sourceId,
                        data,
                        preserveColumns,
                        owner);
        // setActive and getMetadata().updateFromDataMap are called on the concrete record type.
        NmeBatchInstanceRecord r = (NmeBatchInstanceRecord) _r;
        r.setActive(active);
        if (preserveMetadata) {
            r.getMetadata().updateFromDataMap(data);
            r.getMetadata().validateInputMetadata(r);
        }
        return _r;
    }

    /**
     * Does nothing when no coordinator was given.
     */
    @Override
    public void addReadLock(long recordId) {
        if (recordCoordinator != null) {
            recordCoordinator.addReadLock(recordId);
        }
    }

    /**
     * Has no null check, unlike addReadLock, so it needs a coordinator.
     */
    void applyReadLocks() {
        recordCoordinator.applyReadLocks();
    }

    /**
     * A new external storage each time, tied to the disposable holder and using the record
     * serializer.
     */
    @Override
    public INmeRecordStorage<INmeBatchInstanceRecord> createStorage() {
        return (INmeRecordStorage) new NmeExternalRecordStorage(disposableHolder, getSerializer());
    }

    /**
     * Uses LARGE as the expected data size.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(
            Map<String, Object> params, SearchScope searchScope) throws NmeException {
        return findRecords(params, searchScope, ExpectedDataSize.LARGE);
    }

    /**
     * Reads straight from the database and does not look at held records. Overridable entities
     * left-join the override table, so each wrapped record carries its override row when one
     * exists.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(
            Map<String, Object> params, SearchScope searchScope, ExpectedDataSize dataSize)
            throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(params, searchScope);
        if (entity.getOverridable().table()) {
            INmeSqlSelect overrideJoin = overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL);
            INmeDisposableIterable<INmeTableRecord> db =
                    acc.findLeftJoin(
                            new NmeSearchParameters(whereQuery), null, dataSize, overrideJoin);
            return new FindResult(db);
        } else {
            INmeDisposableIterable<INmeTableRecord> db =
                    acc.find(new NmeSearchParameters(whereQuery), null, dataSize);
            return new FindResult(db);
        }
    }


    /**
     * Looks the record up by a single "id" value under the given scope.
     */
    @Override
    public Optional<INmeBatchInstanceRecord> findRecord(long id, SearchScope searchScope) throws NmeException {
        return findRecord(Collections.singletonMap("id", id), searchScope);
    }

    /**
     * The origin id is turned into its numeric code by createDbSearchConstraints. ImmutableMap.of
     * rejects null values, so a null sourceId or originId throws before any query runs.
     */
    @Override
    public Optional<INmeBatchInstanceRecord> findRecord(String sourceId, INmeOriginId originId, SearchScope searchScope) throws NmeException {
        return findRecord(ImmutableMap.of("eng_origin", originId, "source_id", sourceId), searchScope);
    }

    /**
     * A null column selection falls back to findRecords, with the override join when there is one.
     * Otherwise the query runs on the main table only, with no override join. The selection is
     * copied into a LinkedHashSet, so the caller's collection is not changed, its order is kept
     * and duplicates go away, and then id and the engine columns are added.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(Map<String, Object> params, SearchScope searchScope, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition) throws NmeException {
        if (selectedColumns == null) {
            return findRecords(params, searchScope);
        }
        selectedColumns = new LinkedHashSet<>(selectedColumns);
        selectedColumns.add("id");
        selectedColumns.addAll(INmeInstanceEntity.engineColumnsNames);
        Map<String, Object> whereQuery = createDbSearchConstraints(params, searchScope);
        INmeDisposableIterable<INmeTableRecord> db =
                acc.find(new NmeSearchParameters(whereQuery), selectedColumns, ExpectedDataSize.LARGE, orderDefinition);
        return new FindResult(db);
    }

    /**
     * The caller's search parameters are used as given, with no scope flags added. selectedColumns
     * must be non-null, because the LinkedHashSet copy throws on null.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(NmeSearchParameters searchParameters, Collection<String> selectedColumns,
                                                                               NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException {
        selectedColumns = new LinkedHashSet<>(selectedColumns);
        selectedColumns.add("id");
        selectedColumns.addAll(INmeInstanceEntity.engineColumnsNames);
        INmeDisposableIterable<INmeTableRecord> db = acc.find(searchParameters,
                selectedColumns, expectedDataSize, orderDefinition);
        return new FindResult(db);
    }

    /**
     * Each id becomes a parameter joined by OR, so any listed id matches. With no selected
     * columns, whole rows are read. Otherwise id and the engine columns are added to the
     * selection, and the override join still applies.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecordsByIds(Collection<Long> ids, SearchScope searchScope,
                                                                                    Collection<String> selectedColumns, NmeOrderDefinition orderDefinition)
            throws NmeException {
        NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.OR);
        for (Long id : ids) { //todo apply searchScope
            searchParameters.addParameter("id", id);
        }

        if (selectedColumns == null) {
            INmeDisposableIterable<INmeTableRecord> tableRecords = getTableRecords(searchParameters, null);
            return new FindResult(tableRecords);
        }
        selectedColumns = new LinkedHashSet<>(selectedColumns);
        selectedColumns.add("id");
        selectedColumns.addAll(INmeInstanceEntity.engineColumnsNames);


        INmeDisposableIterable<INmeTableRecord> tableRecords = getTableRecords(searchParameters, selectedColumns);
        return new FindResult(tableRecords);
    }

    /**
     * Uses SMALL as the expected size. Overridable entities get their override row through a left
     * join.
     */
    private INmeDisposableIterable<INmeTableRecord> getTableRecords(NmeSearchParameters searchParameters, Collection<String> selectedColumns) throws NmeException {
        if (entity.getOverridable().table()) {
            INmeSqlSelect overrideJoin = overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL);
            return acc.findLeftJoin(searchParameters, selectedColumns, ExpectedDataSize.SMALL, overrideJoin);
        }
        return acc.find(searchParameters, selectedColumns, ExpectedDataSize.SMALL);
    }

    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(
            INmeBatchMasterRecord record) throws NmeException {
        return getInstancesOfMaster(record.getEntity(), record.getId());
    }

    /**
     * Finds the instances whose master grouping column equals the given value. EXISTING scope
     * drops deleted instances but keeps inactive ones.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(
            INmeMasterEntity masterType, Object groupingColumnValue) throws NmeException {

        return findRecords(
                Collections.singletonMap(
                        masterType.getConsolidation().getGroupingColumn(), groupingColumnValue),
                SearchScope.EXISTING);
    }

    /**
     * Drives the query from the override table and left-joins the data rows that pass the EXISTING
     * filter. An override row with no joined data row, or one whose data row has a null id, throws
     * IllegalStateException during iteration, not when this method is called. Each result is
     * wrapped with the data row as record and the override row as its override.
     */
    @Override
    public INmeDisposableIterable<INmeBatchInstanceRecord> findOverriddenRecords()
            throws NmeException {
        if (!entity.getOverridable().table()) {
            throw new NmeException("Entity " + entity.getEntityId() + " does not support overrides.");
        }
        Map<String, Object> whereQuery =
                createDbSearchConstraints(Collections.emptyMap(), SearchScope.EXISTING);
        INmeSqlSelect dataJoin =
                acc.createSqlSelect(new NmeSearchParameters(whereQuery), null, ExpectedDataSize.LARGE);
        INmeDisposableIterable<INmeTableRecord> db =
                overrideAcc.findLeftJoin(
                        NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.LARGE, dataJoin);
        return new FindResult(db, overrideRecord -> {
                            INmeTableRecord dataRecord =
                                    overrideRecord.getJoinedRecords().length > 0
                                            ? overrideRecord.getJoinedRecords()[0]
                                            : null;
                            if (dataRecord != null && dataRecord.getValue("id") != null) {
                                return wrap(dataRecord, overrideRecord);
                            } else {
                                throw new IllegalStateException(
                                        "Override record does not have its data record, id="
                                                + overrideRecord.getValue("id"));
                            }
                        });
    }

    @Override
    public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
        return recordHolder;
    }

    @Override
    public long getRecordCount() {
        return recordHolder.getRecordCount();
    }

    /**
     * Widens the serializer of the concrete record type to the interface type through an unchecked
     * raw cast.
     */
    @Override
    public ISerializer<INmeBatchInstanceRecord> getSerializer() {
        return (ISerializer<INmeBatchInstanceRecord>) (ISerializer) serializer;
    }


    /**
     * Converts table rows into batch records one at a time as the caller iterates. Disposing it
     * disposes the underlying database iterable.
     */
    public class FindResult implements INmeDisposableIterable<INmeBatchInstanceRecord> {

        private final INmeDisposableIterable<INmeTableRecord> delegate;

        /**
         * Defaults to wrap(), which takes the first joined row as the override.
         */
        private Function<INmeTableRecord, INmeBatchInstanceRecord> converter;

        public FindResult(INmeDisposableIterable<INmeTableRecord> db) {
            this(db, tableRecord -> wrap(tableRecord));
        }

        public FindResult(INmeDisposableIterable<INmeTableRecord> db, Function<INmeTableRecord, INmeBatchInstanceRecord> converter) {
            delegate = db;
            this.converter = converter;
        }

        @Override
        public void dispose() throws NmeException {
            delegate.dispose();
        }

        @Override
        public Iterator<INmeBatchInstanceRecord> iterator() {
            Iterator<INmeTableRecord> iterator = delegate.iterator();
            return new AbstractLazyIterator<INmeBatchInstanceRecord>() {
                @Override
                protected INmeBatchInstanceRecord loadNextElement() {
                    // Null is returned once the delegate has no more rows.
                    return iterator.hasNext() ? converter.apply(iterator.next()) : null;
                }
            };
        }
    }

    /**
     * Writes and reads a held record as a fixed sequence of fields. Data arrays follow the
     * dbStoredColumns order, override arrays follow the entity's override column order, and
     * restart arrays follow its restart column order. Transaction ids go through the transaction's
     * xid serializer.
     */
    private class InstanceSerializer implements ISerializer<NmeBatchInstanceRecord> {

        private final ISerializer<Object[]> dataSerializer;
        private final ISerializer<Object[]> overrideSerializer;
        private final ISerializer<Object> xidSerializer;
        private final ISerializer<Object[]> restartSerializer;


        /**
         * Throws IllegalStateException when a stored column name has no column on the entity.
         */
        public InstanceSerializer(ISerializer<Object> xidSerializer) {
            List<EntityColumnType> typeList = new ArrayList<>();
            for (String name : dbStoredColumns) {
                INmeInstanceColumn col = entity.getColumnByName(name);
                if (col == null) {
                    throw new IllegalStateException("Column '" + name + "' not found");
                }
                typeList.add(col.getType());
            }

            List<EntityColumnType> overrideTypeList = new ArrayList<>();
            for (NmeOverrideColumn oc : entity.getOverrideColumns()) {
                overrideTypeList.add(oc.type);
            }

            dataSerializer = (ISerializer) new ArraySerializer(typeList);
            overrideSerializer = (ISerializer) new ArraySerializer(overrideTypeList);
            this.xidSerializer = xidSerializer;

            List<EntityColumnType> restartTypes = new ArrayList<>();
            for (INmeInstanceColumn rc : entity.getRestartColumns()) {
                restartTypes.add(rc.getType());
            }

            restartSerializer = (ISerializer) new ArraySerializer(restartTypes);
        }

        /**
         * Reads the fields in exactly the order serialize writes them, so a change to either
         * method has to be made to the other too. The third flag read back is "existing", which
         * serialize writes as "not deleted". An unknown origin code fails the not-null assertion.
         */
        @Override
        public NmeBatchInstanceRecord deserialize(InputStream is) throws IOException {
            int status = Serialize.deserializeInt(is);
            long id = Serialize.deserializeLong(is);
            Object xid = xidSerializer.deserialize(is);
            NmeInstanceRecordMetadata md =
                    NmeInstanceRecordMetadata.deserialize(is);
            boolean active = (Serialize.deserializeInt(is) == 1);
            boolean oldActive = (Serialize.deserializeInt(is) == 1);
            boolean existing = (Serialize.deserializeInt(is) == 1);
            long originCode = Serialize.deserializeLong(is);
            INmeOriginId origin = entity.getOriginIdByCode(originCode);
            AssertUtil.assertNotNull(origin, "could not deserialize record origin, code = " + originCode);
            Object[] data = dataSerializer.deserialize(is);
            Object[] oldData = dataSerializer.deserialize(is);

            NmeBatchOverrideRecord override;
            // The override block is present only when its leading flag is 1. It holds status, xid,
            // original values and the active data bytes, in that order.
            boolean hasOverride = 1 == Serialize.deserializeInt(is);
            if (hasOverride) {
                int overrideStatus = Serialize.deserializeInt(is);
                Object overrideXid = xidSerializer.deserialize(is);
                Object[] originalData = overrideSerializer.deserialize(is);
                byte[] activeDataArray = Serialize.deserializeBin(is);
                override =
                        new NmeBatchOverrideRecord(
                                entity,
                                id,
                                positionResolver.getOverrideResolver(),
                                overrideXid,
                                overrideStatus,
                                originalData,
                                activeDataArray);
            } else {
                override = null;
            }

            NmeBatchInstanceRecord.MatchingKeyEntries[] allKeys = null;
            int n = Serialize.deserializeInt(is);
            // A count of 0 leaves allKeys null. Since serialize writes 0 for a null key array and
            // also for an empty one, an empty array comes back as null.
            if (n > 0) {
                allKeys = new NmeBatchInstanceRecord.MatchingKeyEntries[n];
                for (int i = 0; i < n; i++) {
                    NmeBatchInstanceRecord.MatchingKeyEntries kes = new NmeBatchInstanceRecord.MatchingKeyEntries();
                    // old keys, then new keys
                    deserializeKeys(kes, is);
                    deserializeKeys(kes, is);
                    allKeys[i] = kes;
                }
            }

            boolean[] rematchFlags = null;
            n = Serialize.deserializeInt(is);
            // Same rule as the keys: a count of 0 gives null flags, so an empty array comes back
            // as null.
            if (n > 0) {
                rematchFlags = new boolean[n];
                for (int i = 0; i < n; i++) {
                    rematchFlags[i] = (1 == Serialize.deserializeInt(is));
                }
            }

            NmeBatchInstanceRecord out =
                    new NmeBatchInstanceRecord(
                            entity,
                            positionResolver,
                            col2Collector,
                            status,
                            id,
                            xid,
                            md,
                            origin,
                            active,
                            oldActive,
                            existing,
                            data,
                            oldData,
                            override,
                            allKeys,
                            rematchFlags,
                            owner);

            // Restart values are stored only when their flag is 1, and they are set on the record
            // after it is built.
            int hasRestartCols = Serialize.deserializeInt(is);
            if (hasRestartCols == 1) {
                Object[] restartData = restartSerializer.deserialize(is);
                out.setRestartDataArray(restartData);
            }

            return out;
        }

        /**
         * Reads a count and then that many key and xid pairs, in the form serializeKeys writes
         * them.
         */
        private void deserializeKeys(NmeBatchInstanceRecord.MatchingKeyEntries kes, InputStream is) throws IOException {
            int n = Serialize.deserializeInt(is);
            for (int i = 0; i < n; i++) {
                String key = Serialize.deserializeString(is);
                Object xid = xidSerializer.deserialize(is);
                kes.addKeyUpdate(xid, key);
            }
        }

        /**
         * Layout: status int, id long, xid, metadata, three 0/1 ints (active, was active,
         * existing), origin code long, data array, old data array, then an override flag with its
         * block, the key-entry count with old and new keys for each matching, the rematch flag
         * count with its flags, and a restart flag with its array.
         */
        @Override
        public void serialize(NmeBatchInstanceRecord rec, OutputStream os) throws IOException {
            Serialize.serializeInt(rec.getStatus(), os);
            Serialize.serializeLong(rec.getId(), os);
            xidSerializer.serialize(rec.getXid(), os);
            rec.getMetadata().serialize(os);
            Serialize.serializeInt(rec.isActive() ? 1 : 0, os);
            Serialize.serializeInt(rec.wasActive() ? 1 : 0, os);
            // Stored as "existing", which is the negation of deleted.
            Serialize.serializeInt(!rec.isDeleted() ? 1 : 0, os);
            Serialize.serializeLong(rec.getOriginId().getNumericId(), os);
            dataSerializer.serialize(rec.getDataArray(), os);
            dataSerializer.serialize(rec.getOldDataArray(), os);

            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            Serialize.serializeInt(override != null ? 1 : 0, os);
            if (override != null) {
                Serialize.serializeInt(override.getStatus(), os);
                xidSerializer.serialize(override.getXid(), os);
                overrideSerializer.serialize(override.getOriginalDataArray(), os);
                Serialize.serializeBin(override.getActiveDataArray(), os);
            }

            // For each matching, the old keys are written before the new keys, which is the order
            // deserialize reads them back.
            NmeBatchInstanceRecord.MatchingKeyEntries[] allKeys = rec.getKeys();
            if (allKeys == null) {
                Serialize.serializeInt(0, os);
            } else {
                Serialize.serializeInt(allKeys.length, os);
                for (NmeBatchInstanceRecord.MatchingKeyEntries keyEntries : allKeys) {
                    serializeKeys(keyEntries.getOldKeys(), os);
                    serializeKeys(keyEntries.getNewKeys(), os);
                }
            }

            boolean[] rematchFlags = rec.getRematchFlags();
            if (rematchFlags == null) {
                Serialize.serializeInt(0, os);
            } else {
                Serialize.serializeInt(rematchFlags.length, os);
                for (boolean rmFlag : rematchFlags) {
                    Serialize.serializeInt(rmFlag ? 1 : 0, os);
                }
            }

            Object[] restartData = rec.getRestartDataArray();
            if (restartData != null) {
                Serialize.serializeInt(1, os);
                restartSerializer.serialize(restartData, os);
            } else {
                Serialize.serializeInt(0, os);
            }
        }

        /**
         * Writes the size first, then each key string followed by its xid.
         */
        private void serializeKeys(Collection<NmeBatchInstanceRecord.KeyEntry> keys, OutputStream os) throws IOException {
            Serialize.serializeInt(keys.size(), os);
            for (NmeBatchInstanceRecord.KeyEntry ke : keys) {
                Serialize.serializeString(ke.getKey(), os);
                xidSerializer.serialize(ke.getXid(), os);
            }
        }
    }

    /**
     * Builds a committer on this accessor's own table accessors. Key progress is created only when
     * the entity has key tables, because the committer uses it only then. The work is then handed
     * to the general publish.
     */
    @Override
    public void publish(
            INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator,
            INmeEventHandlerConfig.INmeEventHandlerSession session,
            INmeTaskExecutionContext taskExecutionCtx,
            INmeBatchCommitting.INmeBatchCommittingProgress progress)
            throws NmeException {
        NmeKeyProgress keyProgress = null;
        if (keyAccs != null) {
            keyProgress = new NmeKeyProgress(entity.getMatchings(), progress);
        }
        INmeBatchCommitting.INmeBatchCommitter<NmeBatchInstanceRecord> committer =
                new NmeBatchInstanceCommitter(acc ,keyAccs, overrideAcc, keyProgress);
        publish(committer, transactionCoordinator, session, taskExecutionCtx, progress);
    }

    /**
     * Unlike publish, takes all its table accessors from the given transaction, so the committer
     * writes through that transaction and not this accessor's.
     */
    @Override
    public INmeBatchCommitting.INmeBatchCommitter<NmeBatchInstanceRecord> createCommitter(
            INmePersistentTransaction transaction, INmeBatchCommitting.INmeBatchCommittingProgress progress)
            throws NmeException {
        NmeKeyProgress keyProgress = null;
        if (keyAccs != null) {
            keyProgress = new NmeKeyProgress(entity.getMatchings(), progress);
        }
        return new NmeBatchInstanceCommitter(
                transaction.getTableAccessor(entity.getTable()),
                getKeyAccessors(entity, transaction),
                transaction.getTableAccessor(entity.getOverrideTable()),
                keyProgress);
    }

    @Override
    public NmeBatchInstanceRecord getFakeRecord() {
        return NmeBatchInstanceRecord.FAKE;
    }

    /**
     * Writes records to the data, override and key tables. finish() must run after the last
     * submitRecord so the accessors flush their changes. keyProgress must be non-null whenever
     * keyAccs is, because both inc and finish call it.
     */
    public static class NmeBatchInstanceCommitter implements INmeBatchCommitting.INmeBatchCommitter<NmeBatchInstanceRecord> {

        private final INmeTableAccessor tableAcc;
        private final INmeTableAccessor[] keyAccs;
        private final INmeTableAccessor overrideAcc;
        private final NmeKeyProgress keyProgress;

        public NmeBatchInstanceCommitter(
                INmeTableAccessor tableAcc,
                INmeTableAccessor[] keyAccs,
                INmeTableAccessor overrideAcc,
                NmeKeyProgress keyProgress) {
            this.tableAcc = tableAcc;
            this.keyAccs = keyAccs;
            this.overrideAcc = overrideAcc;
            this.keyProgress = keyProgress;
        }

        @Override
        public void finish() throws NmeException {
            tableAcc.flushChanges();
            if (overrideAcc != null) {
                overrideAcc.flushChanges();
            }
            if (keyAccs != null) {
                for (INmeTableAccessor keyAcc : keyAccs) {
                    keyAcc.flushChanges();
                }
                keyProgress.finish();
            }
        }

        /**
         * A record marked for purge is deleted and nothing else. Otherwise the data map gets the
         * engine columns and metadata and is upserted by xid and id. A dirty override is upserted
         * when active; when inactive it is deleted only if it has an xid, since without one it was
         * never stored.
         */
        @Override
        public void submitRecord(NmeBatchInstanceRecord rec) throws NmeException {
            if (rec.shouldPurge()) {
                purgeRecord(rec);
                return;
            }

            Map<String, Object> dataMap = rec.getDataMap();

            INmeOriginId origin = rec.getOriginId();
            dataMap.put("eng_origin", origin.getNumericId());
            dataMap.put("eng_source_system", origin.getSystem().getName());
            dataMap.put("eng_active", rec.isActive());
            dataMap.put("eng_existing", !rec.isDeleted());

            rec.getMetadata().storeToDataMap(dataMap);

            Long recId = rec.getId();
            tableAcc.upsertRecord(rec.getXid(), recId, dataMap);

            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            if (override != null && override.isDirty()) {
                if (override.isActive()) {
                    overrideAcc.upsertRecord(override.getXid(), recId, override.getDataMap());
                } else if (override.getXid() != null) {
                    overrideAcc.deleteRecord(override.getXid(), recId);
                }
            }

            if (keyAccs != null) {
                // The map is reused for every key: instance_id stays fixed and only uni_key
                // changes between upserts.
                Map<String, Object> dmap = new HashMap<>(2);
                dmap.put("instance_id", recId);

                NmeBatchInstanceRecord.MatchingKeyEntries[] keys = rec.getKeys();
                // Each matching index pairs keyAccs[mIndex] with keys[mIndex], so the record's key
                // array must be non-null and at least as long as keyAccs.
                for (int mIndex = 0; mIndex < keyAccs.length; mIndex++) {
                    INmeTableAccessor keyAcc = keyAccs[mIndex];
                    NmeBatchInstanceRecord.MatchingKeyEntries kes = keys[mIndex];

                    // Keys are compared by KeyEntry equality. A key found in both old and new is
                    // left alone, a key only in new is inserted with no xid, and a key only in old
                    // is deleted by its xid. For example, old {A, B} and new {B, C} insert C,
                    // delete A, and count 2 progress steps.
                    Collection<NmeBatchInstanceRecord.KeyEntry> rmv = new HashSet<>(kes.getOldKeys());
                    for (NmeBatchInstanceRecord.KeyEntry ke : kes.getNewKeys()) {
                        if (!rmv.remove(ke)) {
                            dmap.put("uni_key", ke.getKey());
                            keyAcc.upsertRecord(null, null, dmap);

                            keyProgress.inc(mIndex);
                        }
                    }
                    for (NmeBatchInstanceRecord.KeyEntry ke : rmv) {
                        keyAcc.deleteRecord(ke.getXid(), null);

                        keyProgress.inc(mIndex);
                    }
                }
            }
        }

        /**
         * Deletes the data row, any override row whatever its dirty state, and every old key of
         * each matching. New keys are not touched because they were never written.
         */
        private void purgeRecord(NmeBatchInstanceRecord rec) throws NmeException {
            tableAcc.deleteRecord(rec.getXid(), rec.getId());
            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            if (override != null) {
                overrideAcc.deleteRecord(override.getXid(), rec.getId());
            }

            if (keyAccs != null) {
                NmeBatchInstanceRecord.MatchingKeyEntries[] keys = rec.getKeys();
                for (int mIndex = 0; mIndex < keyAccs.length; mIndex++) {
                    INmeTableAccessor keyAcc = keyAccs[mIndex];
                    NmeBatchInstanceRecord.MatchingKeyEntries kes = keys[mIndex];
                    for (NmeBatchInstanceRecord.KeyEntry ke : kes.getOldKeys()) {
                        keyAcc.deleteRecord(ke.getXid(), null);
                        keyProgress.inc(mIndex);
                    }
                }
            }
        }
    }

    /**
     * Writes the column map through the parent serializer and then the numeric origin code. On
     * reading, "eng_origin" comes back as the origin object and "eng_source_system" as the system
     * object, not its name. Writing throws when "eng_origin" is absent, and the cast fails when
     * the value is not an origin id.
     */
    public class OriginAwareSerializer extends StringMapSerializer {
        private final INmeInstanceEntity instanceEntity;

        public OriginAwareSerializer(
                Map<String, EntityColumnType> typeMap, INmeInstanceEntity instanceEntity) {
            super(typeMap);
            this.instanceEntity = instanceEntity;
        }

        @Override
        public Map<String, Object> deserialize(InputStream input) throws IOException {
            Map<String, Object> ret = super.deserialize(input);
            long l = Serialize.deserializeLong(input);
            INmeOriginId or = instanceEntity.getOriginIdByCode(l);
            if (or == null) {
                throw new IllegalStateException("Failed to deserialize originId = " + l);
            }
            ret.put("eng_origin", or);
            ret.put("eng_source_system", or.getSystem());

            return ret;
        }

        @Override
        public void serialize(Map<String, Object> map, OutputStream output) throws IOException {
            super.serialize(map, output);
            INmeOriginId or = (INmeOriginId) map.get("eng_origin");
            if (or == null) {
                throw new IllegalStateException("OriginId not present");
            }
            Serialize.serializeLong(or.getNumericId(), output);
        }
    }

    /**
     * Counts key operations per matching and reports them in whole steps of STEP, with the exact
     * totals at finish. For example, 2,500 increments send addProgress(1000) twice, and finish
     * reports 2500; the last 500 appear only in that total.
     */
    static class NmeKeyProgress {

        private static final int STEP = 1_000;
        private final long[] counts;
        private final INmeBatchCommitting.INmeBatchCommittingMatchingKeysProgress[] reporters;

        /**
         * Each reporter is started here, under the label "MatchingKeys(<matching name>)". One
         * counter and one reporter are created per matching, in matching order.
         */
        public NmeKeyProgress(
                INmeMatchingOperation.INmeMatchingColumns[] matchings, INmeBatchCommitting.INmeBatchCommittingProgress progress) {
            counts = new long[matchings.length];
            reporters = new INmeBatchCommitting.INmeBatchCommittingMatchingKeysProgress[matchings.length];
            for (int i = 0; i < matchings.length; i++) {
                reporters[i] =
                        progress.getMatchingKeyProgress(
                                MessageFormat.format("MatchingKeys({0})", matchings[i].getName()));
                reporters[i].taskStarted();
            }
        }

        public void inc(int matchingIndex) {
            if (++counts[matchingIndex] % STEP == 0) {
                reporters[matchingIndex].addProgress(STEP);
            }
        }

        public void finish() {
            for (int i = 0; i < counts.length; i++) {
                reporters[i].taskFinished(counts[i]);
            }
        }
    }

    /**
     * Walks every held record and sets the progress every 1,000 records. A record with no change
     * type, no dirty override and no key update is counted as ignored. Otherwise its metadata is
     * updated from its status, unless metadata columns are preserved, and the coordinator decides
     * whether it may commit. Rejected records are counted as conflicts and get no write and no
     * event. Accepted records are submitted and, when there is a session, produce a change event.
     * The committer finishes before the totals are reported.
     */
    @Override
    public void publish(
            INmeBatchCommitting.INmeBatchCommitter<NmeBatchInstanceRecord> committer,
            INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator,
            INmeEventHandlerConfig.INmeEventHandlerSession session,
            INmeTaskExecutionContext taskExecutionCtx,
            INmeBatchCommitting.INmeBatchCommittingProgress progress)
            throws NmeException {
        progress.taskStarted();
        long count = recordHolder.getRecordCount();
        long processed = 0;
        long ignoredCount = 0;
        long conflictedCount = 0;
        for (INmeBatchInstanceRecord _rec : recordHolder.openReader()) {
            if (++processed % 1_000 == 0) {
                progress.setProgress(processed);
            }
            NmeBatchInstanceRecord rec = (NmeBatchInstanceRecord) _rec;
            RecordChangeType change = rec.getChangeType();
            if (change == RecordChangeType.NONE
                    && (rec.getOverrideRecord() == null || !rec.getOverrideRecord().isDirty())
                    && !rec.hasKeyUpdate()) {
                ignoredCount++;
                continue;
            }
            // This runs before the coordinator check, so conflicted records also get their
            // metadata updated.
            if (!taskExecutionCtx.preserveMetadataColumns()) {
                rec.updateMetadataFromStatus();
            }
            if (!recordCoordinator.recordBeingCommited(rec)) {
                conflictedCount++;
                continue;
            }
            committer.submitRecord(rec);
            if (session != null) {
                NmeInstanceRecordEvent event = NmeInstanceRecordEvent.create(rec, change);
                if (event != null) {
                    session.onChange(event);
                }
            }
        }
        committer.finish();
        // count is the holder's full record count, including the ignored and conflicted records
        // that were not submitted.
        progress.taskFinished(count, ignoredCount, conflictedCount);
    }


    /**
     * Disposes only the record holder. In-lists, hashers and storages are tied to the disposable
     * holder instead.
     */
    @Override
    public void dispose() {
        DisposableHolder.safeDispose(recordHolder);
    }

    @Override
    public INmeInstanceEntity getEntity() {
        return entity;
    }

}
