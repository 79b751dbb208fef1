/*
 * Builds and publishes the in-memory batch form of persistent master records. Table rows are
 * wrapped into NmeBatchPersistentMasterRecord objects, or new and migrated records are created,
 * and the inherited record holder stores them through PersistentRecordSerializer in a fixed binary
 * layout. Hashers keyed by id or by any master column can mix held records with matching database
 * rows. Publishing walks the holder, lets the record coordinator veto each record, and submits the
 * rest to an NmeBatchMasterCommitter, which writes the main, override and key tables until finish
 * flushes them. One NmeChangesForRelatedEntities instance backs both the reader and the writer
 * view.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.internal.engine.event.NmeMasterRecordEvent;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.io.serialized.ArraySerializer;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.io.serialized.NmeHybridHasher;
import com.garnolor.nme.io.serialized.StringMapSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Batch master accessor whose records are persisted in the entity's backing table, with an
 * optional override table and, for authoring master types, a key table.
 */
public class NmeBatchPersistentMasterAccessor extends AbstractNmeBatchMasterAccessor {

    private final NmePersistentMasterEntity entity;
    /**
     * Shared with every record and with the serializer, so that record data arrays and serialized
     * arrays use the same column order.
     */
    private final NmeRestartAwarePositionResolver positionResolver;
    /**
     * May be null; addReadLock checks for that, while applyReadLocks and publish call it directly.
     */
    private final INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator;
    private final NmeChangesForRelatedEntities changesForRelatedEntities;
    private final NmeBatchIdGeneratorProvider.INmeBatchIdGenerator idGenerator;

    public NmeBatchPersistentMasterAccessor(
            INmeBatchTransactionEx owner,
            NmePersistentMasterEntity entity,
            NmeRestartAwarePositionResolver positionResolver,
            NmeBatchIdGeneratorProvider.INmeBatchIdGenerator idGenerator,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator) throws NmeException {
        // The serializer is built from the same entity and position resolver as the records it
        // will write, so array positions agree.
        super(owner, entity, new PersistentRecordSerializer(entity, owner, positionResolver));
        this.entity = entity;
        this.positionResolver = positionResolver;
        this.idGenerator = idGenerator;
        this.recordCoordinator = recordCoordinator;
        // A fresh tracker for each accessor; both getChangesForRelatedEntities methods return this
        // same object.
        this.changesForRelatedEntities = new NmeChangesForRelatedEntities(entity);
    }

    public NmeBatchPersistentMasterAccessor(
            INmeBatchTransactionEx owner,
            NmePersistentMasterEntity entity,
            NmeRestartAwarePositionResolver positionResolver,
            NmeBatchIdGeneratorProvider.INmeBatchIdGenerator idGenerator,
            INmeExtRecordHolder<INmeBatchMasterRecord> holder,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator) throws NmeException {
        // Same setup as the other constructor, but it hands the superclass an external record
        // holder instead of letting it make one.
        super(owner, entity, new PersistentRecordSerializer(entity, owner, positionResolver), holder);
        this.entity = entity;
        this.positionResolver = positionResolver;
        this.idGenerator = idGenerator;
        this.recordCoordinator = recordCoordinator;
        this.changesForRelatedEntities = new NmeChangesForRelatedEntities(entity);
    }

    @Override
    protected INmeBatchMasterRecord wrap(INmeTableRecord rec) {
        // The first joined record, if one is present, is taken as the override row; with no joined
        // records the record gets no override.
        INmeTableRecord overrideRecord = rec.getJoinedRecords().length > 0 ? rec.getJoinedRecords()[0] : null;
        return wrap(rec, overrideRecord);
    }

    @Override
    protected INmeBatchMasterRecord wrap(INmeTableRecord rec, INmeTableRecord overrideRecord) {

        Object xid = rec.getXid();
        // The id column is unboxed directly, so a row without an id fails here with a
        // NullPointerException.
        long id = (Long) rec.getValue("id");
        // Null engine flags default so that a row is treated as existing and active and as not own
        // unless the columns say otherwise.
        boolean existing = nvl((Boolean) rec.getValue("eng_existing"), true);
        boolean active = nvl((Boolean) rec.getValue("eng_active"), true);
        boolean own = nvl((Boolean) rec.getValue("eng_nature"), false);
        String modifiedBy = (String) rec.getValue("eng_modified_by");

        // The raw table record and override record are kept inside the wrapper alongside the
        // extracted flags.
        return new NmeBatchPersistentMasterRecord(entity, positionResolver, id, xid, new NmeRecordMetadata(rec), existing, active, rec, overrideRecord, own, modifiedBy, owner);
    }

    /**
     * Returns the boxed flag when present, else the default; for example a null eng_nature gives
     * false.
     */
    private static boolean nvl(Boolean value, boolean defaultVal) {
        if (value != null) {
            return value;
        } else {
            return defaultVal;
        }
    }

    @Override
    public long nextId() throws NmeException {
        // Ids come from the shared generator and are scoped by the owning batch transaction.
        return idGenerator.nextId(owner);
    }

    @Override
    public INmeBatchMasterRecord createNewRecord(long id, boolean own) {
        // Fresh metadata is created from the owner transaction, so new records carry no stored
        // metadata.
        return new NmeBatchPersistentMasterRecord(entity, positionResolver, id, new NmeRecordMetadata(owner), own, owner);
    }

    @Override
    public INmeBatchMasterRecord createMigratedRecord(long id, boolean active, Map<String, Object> data, boolean preserveDuplicateId, boolean preserveMetadata) throws NmeExecutionException {
        // The data map and the preserveDuplicateId flag go to the record constructor; the active
        // flag is set afterwards.
        NmeBatchPersistentMasterRecord r = new NmeBatchPersistentMasterRecord(entity, positionResolver, id, new NmeRecordMetadata(owner), data, preserveDuplicateId, owner);
        r.setActive(active);
        // With preserveMetadata, metadata columns are taken from the incoming data map and then
        // validated against the built record; otherwise the fresh metadata stands.
        if (preserveMetadata) {
            r.getMetadata().updateFromDataMap(data);
            r.getMetadata().validateInputMetadata(r);
        }
        return r;
    }

    @Override
    public INmeHasher<Long, INmeBatchMasterRecord> createHasher() {
        ISerializer<Long> longSerializer = EntityColumnType.LONG.getSerializer();
        // Keys are serialized as longs and values through the accessor's record serializer; the
        // hasher is registered with disposableHolder for later disposal.
        return (INmeHasher) new NmeHybridHasher(disposableHolder, longSerializer, getSerializer());
    }


    @Override
    public INmeRecordStorage<INmeBatchMasterRecord> createStorage() {
        // External storage that serializes records with the same record serializer and is also
        // tied to disposableHolder.
        return (INmeRecordStorage) new NmeExternalRecordStorage(disposableHolder, getSerializer());
    }

    @Override
    public void addReadLock(long recordId) {
        // Without a coordinator, read locks are silently skipped.
        if (recordCoordinator != null) {
            recordCoordinator.addReadLock(recordId);
        }
    }

    @Override
    public void applyReadLocks() {
        recordCoordinator.applyReadLocks();
    }

    @Override
    public INmeHasher<Object, Map<String, Object>> createFullColumnHasher(String joinColumnName, Collection<String> dataColumns,
                                                                          SearchScope searchScope, Iterable<?> keyValues, boolean hashDbRecords) throws NmeException {
        // The join column must exist on the entity; a missing column is an IllegalStateException
        // rather than an empty hasher.
        INmeMasterColumn column = entity.getColumnByName(joinColumnName);
        if (column == null) {
            throw new IllegalStateException("Column " + joinColumnName + " does not exist on master type " + entity.getName());
        }
        // The type map tells StringMapSerializer how to encode each payload entry; every requested
        // data column must exist.
        Map<String, EntityColumnType> typeMap = new HashMap<>();
        for (String colName : dataColumns) {
            INmeMasterColumn col = entity.getColumnByName(colName);
            if (col == null) {
                throw new IllegalStateException("Column " + colName + " not found on " + entity.getName());
            }
            typeMap.put(col.getName(), col.getType());
        }
        // These two entries match the extra keys that both hashing paths put into each payload.
        // For dataColumns [name] the map holds name, eng_active and id.
        typeMap.put("eng_active", EntityColumnType.BOOLEAN);
        typeMap.put("id", EntityColumnType.LONG_INT);

        // Hash keys are encoded with the join column's own type.
        INmeHasher<Object, Map<String, Object>> ret = (INmeHasher) new NmeHybridHasher(disposableHolder,
                column.getType().getSerializer(), (ISerializer) new StringMapSerializer(typeMap));
        // Held records go in first; database rows are added afterwards only for ids the holder
        // does not already know, so a held record hides its stored row.
        hashKnownRecords(joinColumnName, dataColumns, searchScope, ret);

        if (hashDbRecords) {
            hashDbRecords(joinColumnName, dataColumns, searchScope, ret, keyValues);
        }
        return ret;
    }

    private void hashDbRecords(String joinColumnName, Collection<String> dataColumns,
                               SearchScope searchScope, INmeHasher<Object, Map<String, Object>> target, Iterable<?> keyValues) throws NmeException {
        // Ids of records the holder already has; the query is disposed in the outer finally even
        // if the database read fails.
        final INmeIdSet.INmeIdSetQuery<Long> knownRecs = recordHolder.getActiveIdList();
        try {
            //actually hash
            // get database data and ignore those that are given
            Set<String> dbReadCols = new HashSet<>(dataColumns);
            // Beyond the data columns, id is needed for the known-record check, eng_active for the
            // payload and the join column for the hash key.
            dbReadCols.add("id");
            dbReadCols.add("eng_active");
            dbReadCols.add(joinColumnName);

            // Database constraints come from the search scope alone, with no extra base
            // constraints.
            Map<String, Object> query = createDbSearchConstraints(null, searchScope);
            // The in-list is keyed by the join column, so only rows whose join value is among the
            // requested keys are matched.
            INmeUnorderedInList<Map<String, Object>> inL = acc.createUnorderedInList(joinColumnName, query, dbReadCols);

            try {
                // Each caller-given key becomes one lookup request; the raw cast is needed because
                // keys are untyped.
                for (Object key : keyValues) {
                    ((INmeUnorderedInList) inL).addRequest(key);
                }
                for (Map<String, Object> ent : inL.getMatched()) {
                    Long id = (Long) ent.get("id");
                    // Skip rows whose id is already in memory, because hashKnownRecords has
                    // already added that record's current state.
                    if (knownRecs.contains(id)) {
                        continue;
                    }
                    Object joinKey = ent.get(joinColumnName);
                    // Rows with a null join value cannot be looked up by key and are dropped, as
                    // held records with a null key are.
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

    private void hashKnownRecords(String joinColumnName, Collection<String> dataColumns, SearchScope searchScope, INmeHasher<Object, Map<String, Object>> target) throws NmeException {
        for (INmeBatchMasterRecord r : recordHolder.openReader()) {
            // Joining on id uses the record id itself rather than a data column value.
            Object key = "id".equals(joinColumnName) ? r.getId() : r.getValue(joinColumnName);
            if (key == null) {
                continue;
            }
            // Deleted records are only kept for SearchScope.ALL.
            if (r.isDeleted() && searchScope != SearchScope.ALL) {
                continue;
            }
            // Inactive but not deleted records are excluded only for SearchScope.ACTIVE; any other
            // scope keeps them.
            if (!r.isActive() && searchScope == SearchScope.ACTIVE) {
                continue;
            }

            // The payload carries only the requested columns plus id and eng_active, the same keys
            // that the type map describes.
            Map<String, Object> payload = new HashMap<>();
            for (String name : dataColumns) {
                payload.put(name, r.getValue(name));
            }
            payload.put("id", r.getId());
            payload.put("eng_active", r.isActive());

            target.addTuple(key, payload);
        }
    }

    @Override
    public void publish(INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator, INmeEventHandlerConfig.INmeEventHandlerSession session, INmeTaskExecutionContext taskExecutionCtx, INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {
        // The default committer writes through this accessor's own table accessors instead of
        // those of a separate transaction.
        INmeBatchCommitting.INmeBatchCommitter<NmeBatchPersistentMasterRecord> committer = new NmeBatchMasterCommitter(
                acc,
                overrideAcc,
                keyTableAcc
        );
        publish(committer, transactionCoordinator, session, taskExecutionCtx, progress);
    }

    @Override
    public INmeBatchCommitting.INmeBatchCommitter<NmeBatchPersistentMasterRecord> createCommitter(INmePersistentTransaction transaction, INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {

        // Each accessor is bound to the given transaction, so the committer's writes belong to it.
        INmeTableAccessor privateAcc = transaction.getTableAccessor(entity.getBackingTable());
        INmeTableAccessor overAcc = transaction.getTableAccessor(entity.getOverrideTable());
        // The key table is only opened for authoring master types; the committer touches keyAcc
        // only under that same condition.
        INmeTableAccessor keyAcc = null;
        if (entity.getMasterType().hasAuthoring()) {
            keyAcc = transaction.getTableAccessor(entity.getAuthoring().getKeyTable());
        }

        return new NmeBatchMasterCommitter(privateAcc, overAcc, keyAcc);
    }

    @Override
    public NmeBatchPersistentMasterRecord getFakeRecord() {
        // Returns the shared static FAKE instance, not a new record.
        return NmeBatchPersistentMasterRecord.FAKE;
    }

    @Override
    public void publish(
            INmeBatchCommitting.INmeBatchCommitter<NmeBatchPersistentMasterRecord> committer,
            INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator,
            INmeEventHandlerConfig.INmeEventHandlerSession session,
            INmeTaskExecutionContext taskExecutionCtx, INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {
        // Progress is reported every 1000 records and once more at the end. For 2500 records
        // setProgress is called at 1000 and 2000, then taskFinished reports 2500.
        progress.taskStarted();
        long processed = 0L;
        long conflictedCount = 0L;
        for (INmeBatchMasterRecord baseRec : recordHolder.openReader()) {
            processed++;
            if (processed % 1000L == 0L) {
                progress.setProgress(processed);
            }
            NmeBatchPersistentMasterRecord rec = (NmeBatchPersistentMasterRecord) baseRec;
            // A record that the coordinator refuses is counted as conflicted and neither committed
            // nor reported as an event; it is still counted in processed.
            if (!recordCoordinator.recordBeingCommited(rec)) {
                ++conflictedCount;
                continue;
            }
            // Unless the task keeps the metadata columns as given, the metadata is brought into
            // line with the record status before writing.
            if (!taskExecutionCtx.preserveMetadataColumns()) {
                rec.updateMetadataFromStatus();
            }
            committer.submitRecord(rec);
            if (session != null) {
                // Events are only built when a session is present, and a change type for which
                // create returns null produces no event.
                RecordChangeType change = rec.getChangeType();
                NmeMasterRecordEvent event = NmeMasterRecordEvent.create(rec, change);
                if (event != null) {
                    session.onChange(event);
                }
            }
        }
        // finish runs after every submission, so the committer's buffered changes are flushed
        // once, at the end.
        committer.finish();
        progress.taskFinished(processed, 0L, conflictedCount);
    }


    /**
     * Binary layout for held records; deserialize reads the fields in exactly the order serialize
     * writes them, so any change must be made on both sides.
     */
    private static class PersistentRecordSerializer implements ISerializer<NmeBatchPersistentMasterRecord> {

        private final ISerializer<Object[]> dataSerializer;
        private final ISerializer<Object[]> overrideSerializer;
        private final ISerializer<Object> xidSerializer;
        private final NmePersistentMasterEntity entity;
        private final INmeBatchTransactionEx owner;
        private final NmeRestartAwarePositionResolver positionResolver;
        private final ISerializer<Object[]> restartSerializer;

        public PersistentRecordSerializer(NmePersistentMasterEntity entity, INmeBatchTransactionEx owner,
                                          NmeRestartAwarePositionResolver positionResolver) {
            this.entity = entity;
            this.owner = owner;
            // Data arrays are typed in the position resolver's key order, matching the layout of
            // the records' data arrays.
            List<EntityColumnType> typeList = new ArrayList<>();
            for (String colName : positionResolver.getAllKeys()) {
                typeList.add(entity.getColumnByName(colName).getType());
            }
            List<EntityColumnType> overrideTypeList = new ArrayList<>();
            // Override arrays use the entity's override column types in declaration order.
            for (NmeOverrideColumn oc : entity.getOverrideColumns()) {
                overrideTypeList.add(oc.type);
            }
            dataSerializer = (ISerializer) new ArraySerializer(typeList);
            overrideSerializer = (ISerializer) new ArraySerializer(overrideTypeList);
            // Transaction ids for records, overrides and key entries all share the owning
            // transaction's xid serializer.
            xidSerializer = owner.getTransaction().getXidSerializer();
            this.positionResolver = positionResolver;
            List<EntityColumnType> restartTypes = new ArrayList<>();
            // Restart arrays are typed by the entity's restart columns.
            for (INmeMasterColumn rc : entity.getRestartColumns()) {
                restartTypes.add(rc.getType());
            }
            restartSerializer = (ISerializer) new ArraySerializer(restartTypes);
        }

        @Override
        public NmeBatchPersistentMasterRecord deserialize(InputStream is) throws IOException {
            int status = Serialize.deserializeInt(is);
            long id = Serialize.deserializeLong(is);
            Object xid = xidSerializer.deserialize(is);
            NmeRecordMetadata md = NmeRecordMetadata.deserialize(is);
            // Booleans are stored as ints, with 1 meaning true; existing is written as the inverse
            // of isDeleted.
            boolean existing = Serialize.deserializeInt(is) == 1;
            boolean active = Serialize.deserializeInt(is) == 1;
            boolean oldActive = Serialize.deserializeInt(is) == 1;
            boolean nature = Serialize.deserializeInt(is) == 1;
            boolean oldNature = Serialize.deserializeInt(is) == 1;
            String modifiedBy = Serialize.deserializeString(is);
            Object[] data = dataSerializer.deserialize(is);
            Object[] oldData = dataSerializer.deserialize(is);
            NmeBatchOverrideRecord override = null;
            // A 1 here means that override status, xid, original data and active data bytes
            // follow.
            boolean hasOverride = Serialize.deserializeInt(is) == 1;
            if (hasOverride) {
                int overrideStatus = Serialize.deserializeInt(is);
                Object overrideXid = xidSerializer.deserialize(is);
                Object[] originalData = overrideSerializer.deserialize(is);
                byte[] activeDataArray = Serialize.deserializeBin(is);
                override = new NmeBatchOverrideRecord(entity, id, positionResolver.getOverrideResolver(), overrideXid, overrideStatus, originalData, activeDataArray);
            }
            // A single entries object gets both key lists, in the order serializeKeys wrote them.
            NmeBatchInstanceRecord.MatchingKeyEntries keys = new NmeBatchInstanceRecord.MatchingKeyEntries();
            deserializeKeys(keys, is);
            deserializeKeys(keys, is); //deserialize again, first are old, others are new
            NmeBatchPersistentMasterRecord out = new NmeBatchPersistentMasterRecord(entity, positionResolver, status, id, xid, md, existing, active, oldActive, data, oldData, override, keys, nature, oldNature, modifiedBy, owner);
            // The restart marker comes after all the other fields, so the record is built first
            // and its restart data attached afterwards.
            int hasRestartCols = Serialize.deserializeInt(is);
            if (hasRestartCols == 1) {
                Object[] restartData = restartSerializer.deserialize(is);
                out.setRestartDataArray(restartData);
            }
            return out;
        }

        private void deserializeKeys(NmeBatchInstanceRecord.MatchingKeyEntries kes, InputStream is) throws IOException {
            // Layout: a count, then that many key string and xid pairs.
            int n = Serialize.deserializeInt(is);
            for (int i = 0; i < n; ++i) {
                String key = Serialize.deserializeString(is);
                Object xid = xidSerializer.deserialize(is);
                kes.addKeyUpdate(xid, key);
            }
        }

        @Override
        public void serialize(NmeBatchPersistentMasterRecord rec, OutputStream os) throws IOException {

            Serialize.serializeInt(rec.getStatus(), os);
            Serialize.serializeLong(rec.getId(), os);
            xidSerializer.serialize(rec.getXid(), os);
            rec.getMetadata().serialize(os);
            // Deleted records are written as 0, so deserialize reads existing as true only for
            // records that are not deleted.
            Serialize.serializeInt(rec.isDeleted() ? 0 : 1, os);
            Serialize.serializeInt(rec.isActive() ? 1 : 0, os);
            Serialize.serializeInt(rec.wasActive() ? 1 : 0, os);
            Serialize.serializeInt(rec.getNature() ? 1 : 0, os);
            Serialize.serializeInt(rec.getOldNature() ? 1 : 0, os);
            Serialize.serializeString(rec.getModifiedBy(), os);
            // Current data and old data use the same typed array layout.
            dataSerializer.serialize(rec.getDataArray(), os);
            dataSerializer.serialize(rec.getOldDataArray(), os);
            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            // A presence marker lets deserialize know whether the override fields follow.
            Serialize.serializeInt(override != null ? 1 : 0, os);
            if (override != null) {
                Serialize.serializeInt(override.getStatus(), os);
                xidSerializer.serialize(override.getXid(), os);
                overrideSerializer.serialize(override.getOriginalDataArray(), os);
                Serialize.serializeBin(override.getActiveDataArray(), os);
            }
            NmeBatchInstanceRecord.MatchingKeyEntries keys = rec.getMatchingKeys();
            // Old keys are written before new keys, matching the two deserializeKeys calls.
            serializeKeys(keys.getOldKeys(), os);
            serializeKeys(keys.getNewKeys(), os);
            Object[] restartData = rec.getRestartDataArray();
            // A marker of 1 is followed by the restart array; 0 means the record has no restart
            // data.
            if (restartData != null) {
                Serialize.serializeInt(1, os);
                restartSerializer.serialize(restartData, os);
            } else {
                Serialize.serializeInt(0, os);
            }
        }

        private void serializeKeys(Collection<NmeBatchInstanceRecord.KeyEntry> keys, OutputStream os) throws IOException {
            Serialize.serializeInt(keys.size(), os);
            for (NmeBatchInstanceRecord.KeyEntry ke : keys) {
                Serialize.serializeString(ke.getKey(), os);
                xidSerializer.serialize(ke.getXid(), os);
            }
        }
    }

    /**
     * Applies held records to the main, override and key tables. The accessors may buffer writes,
     * and finish flushes the main and override tables.
     */
    public static class NmeBatchMasterCommitter implements INmeBatchCommitting.INmeBatchCommitter<NmeBatchPersistentMasterRecord> {

        private final INmeTableAccessor tableAcc;
        private final INmeTableAccessor overrideAcc;
        private final INmeTableAccessor keyAcc;

        public NmeBatchMasterCommitter(INmeTableAccessor tableAcc, INmeTableAccessor overrideAcc, INmeTableAccessor keyAcc) {
            this.tableAcc = tableAcc;
            this.overrideAcc = overrideAcc;
            this.keyAcc = keyAcc;
        }

        @Override
        public void finish() throws NmeException {
            tableAcc.flushChanges();
            // Override accessor may be null, so it is only flushed when present.
            if (overrideAcc != null) {
                overrideAcc.flushChanges();
            }
        }

        @Override
        public void submitRecord(NmeBatchPersistentMasterRecord rec) throws NmeException {
            // Purged records only take the delete path; nothing is upserted for them.
            if (rec.shouldPurge()) {
                purgeRecord(rec);
                return;
            }
            Map<String, Object> dataMap = rec.getDataMap();
            // Engine state columns and metadata are added to the record's data map before the
            // upsert, and wrap reads these same column names back.
            dataMap.put("eng_existing", !rec.isDeleted());
            dataMap.put("eng_active", rec.isActive());
            dataMap.put("eng_nature", rec.getNature());
            dataMap.put("eng_modified_by", rec.getModifiedBy());
            rec.getMetadata().storeToDataMap(dataMap);
            tableAcc.upsertRecord(rec.getXid(), rec.getId(), dataMap);
            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            // Only dirty overrides are written; an active override is upserted and an inactive one
            // is deleted if it has an xid.
            if (override != null && override.isDirty()) {
                if (override.isActive()) {
                    overrideAcc.upsertRecord(override.getXid(), rec.getId(), override.getDataMap());
                } else if (override.getXid() != null) {
                    overrideAcc.deleteRecord(override.getXid(), rec.getId());
                }
            }
            // Key table rows are only kept for records whose nature flag is true, and only for
            // authoring master types.
            if (rec.getNature()) {
                // The map is reused: duplicate_id stays fixed while uni_key is overwritten for
                // each added key.
                Map<String, Object> dmap = new HashMap<>(2);
                dmap.put("duplicate_id", rec.getId());
                if (rec.getEntity().getMasterType().hasAuthoring()) {
                    NmeBatchInstanceRecord.MatchingKeyEntries kes = rec.getMatchingKeys();
                    // Key diff by KeyEntry equality. Old {A,B} and new {B,C} upsert C and delete
                    // A, while B is left as it is.
                    Collection<NmeBatchInstanceRecord.KeyEntry> rmv = new HashSet<>(kes.getOldKeys());
                    for (NmeBatchInstanceRecord.KeyEntry ke : kes.getNewKeys()) {
                        if (!rmv.remove(ke)) {
                            dmap.put("uni_key", ke.getKey());
                            //add!
                            keyAcc.upsertRecord(null, null, dmap); //these guys don't have XIDs
                        }
                    }
                    for (NmeBatchInstanceRecord.KeyEntry ke : rmv) {
                        // Key rows are deleted by their own xid alone, with no record id.
                        keyAcc.deleteRecord(ke.getXid(), null);
                    }
                }
            }
        }

        /**
         * Removes the main row, the override row if one exists and, for authoring types, every
         * previously stored key; keys are deleted here regardless of the nature flag.
         */
        private void purgeRecord(NmeBatchPersistentMasterRecord rec) throws NmeException {
            tableAcc.deleteRecord(rec.getXid(), rec.getId());
            NmeBatchOverrideRecord override = rec.getOverrideRecord();
            if (override != null) {
                overrideAcc.deleteRecord(override.getXid(), rec.getId());
            }
            if (rec.getEntity().getMasterType().hasAuthoring()) {
                NmeBatchInstanceRecord.MatchingKeyEntries keys = rec.getMatchingKeys();
                for (NmeBatchInstanceRecord.KeyEntry ke : keys.getOldKeys()) {
                    keyAcc.deleteRecord(ke.getXid(), null);
                }
            }
        }

    }

    @Override
    public INmeBatchMasterAccessor.INmeWriteChangesForRelatedEntities getChangesForRelatedEntitiesWriter() {
        // Writer and reader views are the same object, so changes written are visible to readers
        // of this accessor.
        return changesForRelatedEntities;
    }

    @Override
    public INmeBatchMasterAccessor.INmeReadChangesForRelatedEntities getChangesForRelatedEntitiesReader() {
        return changesForRelatedEntities;
    }
}
