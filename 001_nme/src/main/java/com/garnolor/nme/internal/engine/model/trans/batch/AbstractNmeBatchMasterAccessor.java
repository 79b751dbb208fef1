package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Batch master accessor of batch transaction, used for accessing records in master tables.
 *
 */
public abstract class AbstractNmeBatchMasterAccessor implements INmeBatchMasterAccessorBase {
    protected final INmeExtRecordHolder<INmeBatchMasterRecord> recordHolder;
    protected final DisposableHolder disposableHolder;
    protected final INmeTableAccessor acc;
    protected final INmeTableAccessor overrideAcc;
    protected final INmeTableAccessor keyTableAcc;
    private final INmePersistentTransaction transaction;
    private final AbstractMasterEntity entity;
    private final ISerializer<INmeBatchMasterRecord> serializer;
    protected final long tranId;
    protected final INmeBatchTransactionEx owner;

    /**
     * Constructor.
     *
     * @param owner      lower layer batch transaction
     * @param entity     master entity
     * @param serializer serializer for the batch process
     * @param holder     record holder to get particular data from
     * @throws NmeException on error
     */
    AbstractNmeBatchMasterAccessor(INmeBatchTransactionEx owner, AbstractMasterEntity entity, ISerializer<?> serializer,
            INmeExtRecordHolder<INmeBatchMasterRecord> holder) throws NmeException {
        this.owner = owner;
        // The unchecked cast is confined to this constructor; the serializer must in fact handle
        // INmeBatchMasterRecord, or later use fails at run time.
        @SuppressWarnings("unchecked")
        ISerializer<INmeBatchMasterRecord> uncheckedCast = (ISerializer<INmeBatchMasterRecord>) serializer;
        this.serializer = uncheckedCast;
        this.entity = entity;
        this.disposableHolder = owner.getDisposableHolder();
        this.recordHolder = holder;
        this.transaction = owner.getTransaction();
        this.tranId = owner.getTransactionId();
        this.acc = transaction.getTableAccessor(entity.getBackingTable());
        // overrideAcc is null unless overrides are kept in a table; every use of it is guarded by
        // the same table() check.
        this.overrideAcc = entity.getOverridable().table() ? transaction.getTableAccessor(entity.getOverrideTable()) : null;
        // Only MIXED entities have an authoring key table; for any other type keyTableAcc stays
        // null.
        if (entity.getMasterType() == MasterEntityType.MIXED) {
            this.keyTableAcc = transaction.getTableAccessor(entity.getAuthoring().getKeyTable());
        } else {
            keyTableAcc = null;
        }
    }

    /**
     * Constructor.
     *
     * @param owner      lower layer batch transaction
     * @param entity     master entity
     * @param serializer serializer for the batch process
     * @throws NmeException on error
     */
    AbstractNmeBatchMasterAccessor(INmeBatchTransactionEx owner, AbstractMasterEntity entity, ISerializer<?> serializer)
            throws NmeException {
        // Builds a default record holder from the same disposable holder and serializer, so the
        // records it holds are released with the owning transaction.
        this(owner, entity, serializer, new NmeBatchRecordHolder(owner.getDisposableHolder(), serializer));
    }

    /**
     * Creates an ordered in-list using database joins.
     *
     * @see com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor#createOrderedDbInList(java.lang.String,
     * com.garnolor.nme.core.model.SearchScope)
     */
    @Override
    public INmeOrderedInList<INmeBatchMasterRecord> createOrderedDbInList(String columnName, SearchScope searchScope) throws NmeException {
        Map<String, Object> params = createDbSearchConstraints(null, searchScope);
        // Overrides are joined in only for table-overridable entities; otherwise joinSql is null
        // and no join is made.
        INmeSqlSelect joinSql = entity.getOverridable().table() ? overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL)
                : null;
        INmeOrderedInList<INmeTableRecord> inL = acc.createOrderedInList(columnName, params, joinSql);
        // Records whose ids are in the holder's active id list are skipped, so the in-list returns
        // only database rows not already held in memory.
        return new AbstractNmeOrderedRecordInList<INmeBatchMasterRecord>(inL, recordHolder.getActiveIdList(), disposableHolder) {
            @Override
            protected INmeBatchMasterRecord makeRecord(INmeTableRecord rec) {
                return wrap(rec);
            }
        };
    }

    /**
     * Creates an unordered in-list using database joins.
     *
     * @see com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor#createUnorderedDbInList(java.lang.String,
     * com.garnolor.nme.core.model.SearchScope)
     */
    @Override
    public INmeUnorderedInList<INmeBatchMasterRecord> createUnorderedDbInList(String columnName, SearchScope searchScope)
            throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(null, searchScope);
        INmeUnorderedInList<INmeTableRecord> inL = acc.createUnorderedInList(columnName, whereQuery);
        // The id extractor lets the in-list match database rows against ids held in the record
        // holder.
        return AbstractNmeUnorderedRecordInList.create(this::wrap, rec -> (Long) rec.getValue("id"), inL, recordHolder, disposableHolder);
    }

    /**
     * Creates an unordered in-list using database joins.
     *
     * @see com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor#createUnorderedDbInList(java.lang.String, java.util.Map,
     * com.garnolor.nme.core.model.SearchScope, java.util.Collection)
     */
    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(String columnName, Map<String, Object> search, SearchScope searchScope,
            Collection<String> outputColumns) throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(search, searchScope);
        INmeUnorderedInList<Map<String, Object>> inL = acc.createUnorderedInList(columnName, whereQuery, outputColumns);
        // Rows stay as maps; their "id" value is used for matching against the record holder.
        return AbstractNmeUnorderedRecordInList.create(rec -> rec, rec -> (Long) rec.get("id"), inL, recordHolder, disposableHolder);
    }

    /**
     * Create the where part for database select.
     *
     * @param search      the filter
     * @param searchScope the scope of records to search
     * @return the names and values of database constraints to be used in the query
     */
    protected Map<String, Object> createDbSearchConstraints(Map<String, Object> search, SearchScope searchScope) {
        // Copies the filter so the caller's map is never changed by the added engine flags.
        Map<String, Object> whereQuery = new HashMap<>();
        if (search != null) {
            for (Map.Entry<String, Object> ent : search.entrySet()) {
                Object val = ent.getValue();
                whereQuery.put(ent.getKey(), val);
            }
        }
        // ACTIVE implies EXISTING, so both flags are required; any other scope adds no engine
        // constraint.
        if (searchScope == SearchScope.ACTIVE) {
            whereQuery.put("eng_active", Boolean.TRUE);
            whereQuery.put("eng_existing", Boolean.TRUE);
        } else if (searchScope == SearchScope.EXISTING) {
            whereQuery.put("eng_existing", Boolean.TRUE);
        }
        return whereQuery;
    }

    /**
     * Serializer used to serialize this batch accessor or it's records.
     *
     * @see com.garnolor.nme.core.model.INmeSerializable#getSerializer()
     */
    @Override
    public final ISerializer<INmeBatchMasterRecord> getSerializer() {
        return serializer;
    }

    /**
     * Wrap data record.
     * @param record persistent data record
     * @return wrapped data record
     */
    protected abstract INmeBatchMasterRecord wrap(INmeTableRecord record);

    /**
     * Wrap data record with override record.
     * @param dataRecord data record
     * @param overrideRecord override record
     * @return wrapped overridden record
     */
    protected abstract INmeBatchMasterRecord wrap(INmeTableRecord dataRecord, INmeTableRecord overrideRecord);

    /**
     * @see com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor#getMasterOfInstance(com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord)
     */
    @Override
    public Optional<INmeBatchMasterRecord> getMasterOfInstance(INmeBatchInstanceRecord instanceRecord) throws NmeException {
        // The instance's grouping column holds its master's id; a null value fails when unboxed to
        // long.
        return findRecord((Long) instanceRecord.getValue(entity.getConsolidation().getGroupingColumn()), SearchScope.EXISTING);
    }

    /**
     * @see com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor#findRecord(long, com.garnolor.nme.core.model.SearchScope)
     */
    @Override
    public Optional<INmeBatchMasterRecord> findRecord(long id, SearchScope searchScope) throws NmeException {
        // Passes the id as a single-entry map, searched the same way as any other filter.
        return findRecord(Collections.singletonMap("id", id), searchScope);
    }


    /**
     * Find all the data records fulfilling search conditions. The order of records is the order of database query, i.e. unspecified, may be different in each
     * execution.
     *
     * @param params      search conditions
     * @param searchScope scope where to find
     * @return all matching data records
     * @throws NmeException     on error
     */
    @Override
    public INmeDisposableIterable<INmeBatchMasterRecord> findRecords(Map<String, Object> params, SearchScope searchScope) throws NmeException {
        return findRecords(params, searchScope, ExpectedDataSize.LARGE);
    }

    /**
     * Find all the data records fulfilling search conditions. The order of records is the order of database query, i.e. unspecified, may be different in each
     * execution.
     *
     * @param params      search conditions
     * @param searchScope scope where to find
     * @param dataSize    expected back records amount
     * @return all matching data records
     * @throws NmeException     on error
     */
    @Override
    public INmeDisposableIterable<INmeBatchMasterRecord> findRecords(Map<String, Object> params, SearchScope searchScope, ExpectedDataSize dataSize)
            throws NmeException {
        INmeDisposableIterable<INmeTableRecord> db = getTableRecords(params, searchScope, dataSize, null);
        return new FindResult(db);
    }

    /**
     * Reads records from the database.
     *
     * @param params         the search
     * @param searchScope    the scope
     * @param dataSize       expected number of records
     * @param selectedValues names of columns to be read
     * @return the record set with the result
     * @throws NmeException on error
     */
    private INmeDisposableIterable<INmeTableRecord> getTableRecords(Map<String, Object> params, SearchScope searchScope,
            ExpectedDataSize dataSize, Collection<String> selectedValues) throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(params, searchScope);
        NmeSearchParameters searchParameters = new NmeSearchParameters(whereQuery);
        // When the entity is overridable, the override join is always made, so the override table
        // is reached even for records that have no overrides.
        if (entity.getOverridable().table()) {
            // if the entity is overridable we join on overrides getting the override table with
            // overrides even for non-overriden records too.
            INmeSqlSelect overrideJoin = overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL);
            // The left join keeps data rows that have no override row.
            return acc.findLeftJoin(searchParameters, selectedValues, dataSize, overrideJoin);
        }
        // A null column set means all columns, which takes the plain find path.
        if (selectedValues == null) {
            // if all the attributes should be read we can use the smarter way to do it
            return acc.find(searchParameters, dataSize);
        } else {
            return acc.find(searchParameters, selectedValues, dataSize);
        }
    }

    /**
     * Find all master records fulfilling search conditions. The order of records is the order of database query, i.e. unspecified, may be different in each
     * execution.
     *
     * @param params         search conditions
     * @param searchScope    scope where to find
     * @param selectedValues master columns that should be fetched
     * @return all matching records
     * @throws NmeException on error
     */
    @Override
    public INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(Map<String, Object> params, SearchScope searchScope,
            Collection<String> selectedValues) throws NmeException {
        if (selectedValues == null) {
            return findRecords(params, searchScope);
        }
        // Copies into a LinkedHashSet so the caller's collection stays unchanged and no column is
        // repeated, while keeping the requested order.
        selectedValues = new LinkedHashSet<>(selectedValues);
        selectedValues.add("id");
        // id and the engine columns are always fetched, because wrapping a record needs them.
        selectedValues.addAll(INmeMasterEntity.engineColumnsSet.stream().map(NmeColumn::getName).collect(Collectors.toList()));
        INmeDisposableIterable<INmeTableRecord> db = getTableRecords(params, searchScope, ExpectedDataSize.SMALL, selectedValues);
        return new FindResult(db);
    }

    /**
     * Unlike the overload above, this one adds the required columns to the caller's collection, so
     * the collection must be mutable and it is modified.
     */
    @Override
    public INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(
            NmeSearchParameters searchParameters, Collection<String> columns,
            NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException {

        columns.add("id");
        columns.add("eng_existing");
        columns.add("eng_active");
        columns.add("eng_nature");
        columns.add("eng_modified_by");
        INmeDisposableIterable<INmeTableRecord> db = acc.find(searchParameters, columns, expectedDataSize, orderDefinition);
        return new FindResult(db);
    }

    /**
     * Finds all the records with overridden values.
     *
     * @return all matching records
     * @throws NmeException     on error
     */
    @Override
    public INmeDisposableIterable<INmeBatchMasterRecord> findOverriddenRecords() throws NmeException {
        // Only table-backed overrides can be listed; any other entity gets a checked exception.
        if (!entity.getOverridable().table()) {
            throw new NmeException("Entity " + entity.getEntityId() + " does not support overrides.");
        }
        Map<String, Object> whereQuery = createDbSearchConstraints(Collections.emptyMap(), SearchScope.EXISTING);
        INmeSqlSelect dataJoin = acc.createSqlSelect(new NmeSearchParameters(whereQuery), null, ExpectedDataSize.LARGE);
        // Drives the join from the override table, so each result is an override row with its
        // existing data row joined in.
        INmeDisposableIterable<INmeTableRecord> db = overrideAcc.findLeftJoin(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.LARGE, dataJoin);
        return new FindResult(db, overrideRecord -> {
            // An override row with no existing data row, or with a null data id, is treated as
            // corrupt, and iteration fails at that row.
            INmeTableRecord dataRecord = overrideRecord.getJoinedRecords().length > 0 ? overrideRecord.getJoinedRecords()[0] : null;
            if (dataRecord != null && dataRecord.getValue("id") != null) {
                return wrap(dataRecord, overrideRecord);
            } else {
                throw new IllegalStateException("Override record does not have its data record, id=" + overrideRecord.getValue("id"));
            }
        });
    }

    @Override
    public INmeRecordHolder<INmeBatchMasterRecord> getRecordHolder() {
        return recordHolder;
    }

    @Override
    public long getRecordCount() {
        return recordHolder.getRecordCount();
    }

    /**
     * Disposes this accessor and frees all resources.
     *
     * @throws NmeException on error
     */
    @Override
    public void dispose() throws NmeException {
        // Disposes only the record holder; iterables and in-lists handed out must each be disposed
        // separately.
        recordHolder.dispose();
    }

    /**
     * Get the entity of this accessor.
     *
     * @return the entity of this accessor
     */
    @Override
    public INmeMasterEntity getEntity() {
        return entity;
    }

    /**
     * Iterator over results of the find method.
     *
     */
    private class FindResult implements INmeDisposableIterable<INmeBatchMasterRecord> {

        /** Delegate. */
        private final INmeDisposableIterable<INmeTableRecord> delegate;
        /** Convertor. */
        private final Function<INmeTableRecord, INmeBatchMasterRecord> convertor;

        /**
         * Constructor.
         *
         * @param db {@link INmeDisposableIterable} database result
         */
        private FindResult(INmeDisposableIterable<INmeTableRecord> db) {
            // The default convertor wraps data rows without an explicit override record.
            this(db, AbstractNmeBatchMasterAccessor.this::wrap);
        }

        /**
         * Constructor.
         *
         * @param db {@link INmeDisposableIterable} database result
         * @param convertor convertor
         */
        private FindResult(INmeDisposableIterable<INmeTableRecord> db, Function<INmeTableRecord, INmeBatchMasterRecord> convertor) {
            this.delegate = db;
            this.convertor = convertor;
        }

        /**
         * @see com.garnolor.nme.core.INmeDisposable#dispose()
         */
        @Override
        public void dispose() throws NmeException {
            delegate.dispose();
        }

        /**
         * @see java.lang.Iterable#iterator()
         */
        @Override
        public Iterator<INmeBatchMasterRecord> iterator() {
            Iterator<INmeTableRecord> iterator = delegate.iterator();
            return new AbstractLazyIterator<INmeBatchMasterRecord>() {

                @Override
                protected INmeBatchMasterRecord loadNextElement() {
                    // Null marks the end of the lazy iteration, so the convertor must never return
                    // null for a real row.
                    if (iterator.hasNext()) {
                        return convertor.apply(iterator.next());
                    } else {
                        return null;
                    }
                }
            };
        }
    }

}
