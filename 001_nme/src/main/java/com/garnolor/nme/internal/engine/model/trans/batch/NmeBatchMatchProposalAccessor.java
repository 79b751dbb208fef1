/*
 * Gives a batch transaction access to the match proposal rows of one entity's table. It reads rows
 * through the table accessor and wraps each as an NmeBatchMatchProposalRecord, creates new
 * records, and keeps batch records in a record holder that stores them through
 * MatchProposalSerializer. publish reads the held records back and skips the unchanged ones. It
 * also skips records for which recordBeingCommited returns false, and sends the rest to a
 * committer that upserts or deletes them, raising change events and reporting counts. The stored
 * column list fixes the array positions shared by records, PositionResolver and the serializer.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.event.NmeMatchProposalRecordEvent;
import com.garnolor.nme.internal.engine.model.NmeMatchProposalEntity;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.serialized.ArraySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class NmeBatchMatchProposalAccessor implements INmeBatchMatchProposalAccessor, INmeBatchPublishableAccessor<NmeBatchMatchProposalRecord> {

    /**
     * Shared with the record holder and with the in-lists created here.
     */
    private final DisposableHolder disposableHolder;

    private final INmeBatchTransaction owner;

    /**
     * Either supplied by the caller or created over this accessor's serializer; publish iterates
     * it and dispose releases it.
     */
    private final INmeExtRecordHolder<INmeBatchMatchProposalRecord> recordHolder;

    /**
     * Consulted once per changed record during publish to decide whether that record reaches the
     * committer.
     */
    private final INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator;

    private final INmeTableAccessor acc;

    /**
     * Every entity column except "id", in entity order; this order defines the index of each
     * column in a record's data arrays and in the serialized array.
     */
    private final List<String> dbStoredColumns;

    private final NmeMatchProposalEntity entity;

    private final ISerializer<NmeBatchMatchProposalRecord> serializer;

    private final PositionResolver positionResolver;

    /**
     * Convenience constructor that takes the transaction, disposable holder and record coordinator
     * from the owner and passes a null holder, so a new record holder is created.
     */
    public NmeBatchMatchProposalAccessor(NmeBatchTransaction owner, NmeMatchProposalEntity proposalType) throws NmeException {
        this(owner, proposalType, owner.getTransaction(), owner.getDisposableHolder(), null,
                owner.getTransactionCoordinator().getRecordCoordinator(proposalType, owner));
    }

    /**
     * Initialisation order matters: dbStoredColumns must be filled before PositionResolver and
     * MatchProposalSerializer are built, because the serializer's constructor reads
     * dbStoredColumns and entity. The record holder comes last, because getSerializer must already
     * return a non-null serializer.
     */
    public NmeBatchMatchProposalAccessor(INmeBatchTransaction owner, NmeMatchProposalEntity entity, INmePersistentTransaction transaction,
            DisposableHolder disposableHolder, INmeExtRecordHolder<INmeBatchMatchProposalRecord> recHolder,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator) throws NmeException {
        this.owner = owner;
        this.entity = entity;
        this.disposableHolder = disposableHolder;
        this.recordCoordinator = recordCoordinator;

        this.acc = transaction.getTableAccessor(entity.getTable());
        this.dbStoredColumns = new ArrayList<>();
        // the id column is kept apart from the stored data columns
        for (INmeColumnBase col : entity.getColumns()) {
            String colName = col.getName();
            // The id is kept in the record's own field and passed separately to upsertRecord and
            // deleteRecord, so it gets no data position.
            if (!colName.equals("id")) {
                dbStoredColumns.add(colName);
            }
        }
        this.positionResolver = new PositionResolver(this.dbStoredColumns);
        this.serializer = new MatchProposalSerializer(transaction.getXidSerializer());

        if (recHolder != null) {
            recordHolder = recHolder;
        } else {
            recordHolder = new NmeBatchRecordHolder<>(disposableHolder, getSerializer());
        }
    }

    /**
     * The where map holds only the scope flags. Table records from the in-list are turned into
     * batch records by wrap and keyed by their "id" value.
     */
    public INmeUnorderedInList<INmeBatchMatchProposalRecord> createUnorderedDbInList(String columnName, SearchScope searchScope) throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(null, searchScope);
        INmeUnorderedInList<INmeTableRecord> inL = this.acc.createUnorderedInList(columnName, whereQuery);
        return AbstractNmeUnorderedRecordInList.create(this::wrap, rec -> (Long) rec.getValue("id"), inL, recordHolder, disposableHolder);
    }

    /**
     * The caller's map is copied, not modified, and scope flags are put after it, so they override
     * same-named keys. Example: {record_id=5} with ACTIVE gives {record_id=5, eng_active=true,
     * eng_existing=true}; EXISTING adds only eng_existing; any other scope adds nothing.
     */
    private Map<String, Object> createDbSearchConstraints(Map<String, Object> search, SearchScope searchScope) {
        Map<String, Object> whereQuery = new HashMap<>();
        if (search != null) {
            whereQuery.putAll(search);
        }

        if (searchScope == SearchScope.ACTIVE) {
            whereQuery.put("eng_active", Boolean.TRUE);
            whereQuery.put("eng_existing", Boolean.TRUE);
        } else if (searchScope == SearchScope.EXISTING) {
            whereQuery.put("eng_existing", Boolean.TRUE);
        }
        return whereQuery;
    }

    /**
     * A missing eng_active or eng_existing value counts as true. A null "id" would fail on
     * unboxing with NullPointerException.
     */
    private INmeBatchMatchProposalRecord wrap(INmeTableRecord rec) {
        Object xid = rec.getXid();
        long id = (Long) rec.getValue("id");
        boolean active = nvl((Boolean) rec.getValue("eng_active"), true);
        boolean existing = nvl((Boolean) rec.getValue("eng_existing"), true);
        return new NmeBatchMatchProposalRecord(this.entity, this.positionResolver, id, xid,
                new NmeRecordMetadata(rec), active, existing, rec, this.owner);
    }

    private static boolean nvl(Boolean value, boolean defaultVal) {
        return value != null ? value.booleanValue() : defaultVal;
    }

    /**
     * Delegates to the map-based findRecord with a single "id" constraint.
     */
    public Optional<INmeBatchMatchProposalRecord> findRecord(long id, SearchScope searchScope) throws NmeException {
        return this.findRecord(Collections.singletonMap("id", id), searchScope);
    }

    @Override
    public INmeDisposableIterable<INmeBatchMatchProposalRecord> findRecords(Map<String, Object> params, SearchScope searchScope) throws NmeException {
        // Defaults the expected result size to SMALL.
        return findRecords(params, searchScope, ExpectedDataSize.SMALL);
    }

    public INmeDisposableIterable<INmeBatchMatchProposalRecord> findRecords(Map<String, Object> params, SearchScope searchScope, ExpectedDataSize dataSize)
            throws NmeException {
        Map<String, Object> whereQuery = createDbSearchConstraints(params, searchScope);
        // Rows are wrapped lazily, one per iteration step, not all at once.
        INmeDisposableIterable<INmeTableRecord> records = this.acc.find(new NmeSearchParameters(whereQuery), dataSize);
        return new FindResult(records);
    }

    /**
     * The proposal id comes from owner.nextId(). The record starts with a null xid and the NEW and
     * CHANGED bits, so getChangeType reports INSERT.
     */
    public INmeBatchMatchProposalRecord createNewRecord(long recordId, long relatedId) throws NmeException {
        return new NmeBatchMatchProposalRecord(this.entity, this.positionResolver, this.owner.nextId(), recordId, relatedId,
                new NmeRecordMetadata(this.owner), this.owner);
    }

    @Override
    public INmeRecordHolder<INmeBatchMatchProposalRecord> getRecordHolder() {
        return recordHolder;
    }

    @Override
    public long getRecordCount() {
        return recordHolder.getRecordCount();
    }

    @Override
    public ISerializer<INmeBatchMatchProposalRecord> getSerializer() {
        // Exposes the serializer for the concrete record class under the interface record type
        // through a raw cast.
        return (ISerializer) serializer;
    }

    @Override
    public void publish(INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator, INmeEventHandlerConfig.INmeEventHandlerSession session,
            INmeTaskExecutionContext taskExecutionCtx, INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {
        // Uses this accessor's own table accessor, whereas createCommitter binds to the table
        // accessor of the transaction it is given.
        NmeBatchMatchProposalCommitter committer = new NmeBatchMatchProposalCommitter(this.acc);
        publish(committer, transactionCoordinator, session, taskExecutionCtx, progress);
    }

    @Override
    public INmeBatchCommitting.INmeBatchCommitter<NmeBatchMatchProposalRecord> createCommitter(INmePersistentTransaction transaction,
            INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {
        return new NmeBatchMatchProposalCommitter(transaction.getTableAccessor(this.entity.getTable()));
    }

    @Override
    public NmeBatchMatchProposalRecord getFakeRecord() {
        // Returns the shared FAKE instance, whose references are null and whose id is -1.
        return NmeBatchMatchProposalRecord.FAKE;
    }

    @Override
    public void publish(INmeBatchCommitting.INmeBatchCommitter<NmeBatchMatchProposalRecord> committer, INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator,
            INmeEventHandlerConfig.INmeEventHandlerSession session, INmeTaskExecutionContext taskExecutionCtx,
            INmeBatchCommitting.INmeBatchCommittingProgress progress) throws NmeException {
        progress.taskStarted();
        // Taken before iterating; the final report derives the conflicted count from it.
        long count = recordHolder.getRecordCount();
        long processed = 0;
        long changeCount = 0;
        long ignoredCount = 0;
        for (INmeBatchMatchProposalRecord item : recordHolder.openReader()) {
            processed++;
            // Progress is pushed every 1000 records, for example at 1000 and 2000. A final partial
            // block is covered only by the total passed to taskFinished.
            if (processed % 1000 == 0) {
                progress.setProgress(processed);
            }
            NmeBatchMatchProposalRecord rec = (NmeBatchMatchProposalRecord) item;
            RecordChangeType change = rec.getChangeType();
            // Unchanged records are counted as ignored and never reach the coordinator or the
            // committer.
            if (change == RecordChangeType.NONE) {
                ignoredCount++;
                continue;
            }
            // Metadata is refreshed from the current status bits before the coordinator sees the
            // record and before it is submitted.
            rec.updateMetadataFromStatus();
            // A rejected record is neither submitted nor counted as a change, so it ends up in
            // conflictedCount.
            if (!recordCoordinator.recordBeingCommited(rec)) {
                continue;
            }
            committer.submitRecord(rec);

            // The session is optional, and no event is sent when create returns null.
            if (session != null) {
                NmeMatchProposalRecordEvent event = NmeMatchProposalRecordEvent.create(rec, change);
                if (event != null) {
                    session.onChange(event);
                }
            }
            changeCount++;
        }
        // Flushes the table accessor's pending changes once, after every record has been
        // submitted.
        committer.finish();
        // Example: 5000 held records, 3000 unchanged and 1800 submitted give 5000 - 1800 - 3000 =
        // 200 conflicted.
        long conflictedCount = count - changeCount - ignoredCount;
        progress.taskFinished(count, ignoredCount, conflictedCount);
    }

    /**
     * Writes one record at a time to a table accessor, deleting purge-marked records and upserting
     * all others, and flushes in finish.
     */
    private static class NmeBatchMatchProposalCommitter implements INmeBatchCommitting.INmeBatchCommitter<NmeBatchMatchProposalRecord> {

        private final INmeTableAccessor tableAcc;

        private NmeBatchMatchProposalCommitter(INmeTableAccessor tableAcc) {
            this.tableAcc = tableAcc;
        }

        @Override
        public void finish() throws NmeException {
            tableAcc.flushChanges();
        }

        @Override
        public void submitRecord(NmeBatchMatchProposalRecord rec) throws NmeException {
            // The purge bit is checked first, so a purge-marked record is deleted by xid and id
            // whatever other status bits it carries.
            if (rec.shouldPurge()) {
                purgeRecord(rec);
                return;
            }
            Map<String, Object> dataMap = rec.getDataMap();
            // The engine flags are written into the row from the record's current state, and the
            // metadata adds its own entries before the upsert keyed by xid and id.
            dataMap.put("eng_active", rec.isActive());
            dataMap.put("eng_existing", !rec.isDeleted());
            rec.getMetadata().storeToDataMap(dataMap);
            tableAcc.upsertRecord(rec.getXid(), rec.getId(), dataMap);
        }

        private void purgeRecord(NmeBatchMatchProposalRecord rec) throws NmeException {
            tableAcc.deleteRecord(rec.getXid(), rec.getId());
        }

    }

    @Override
    public void dispose() {
        // Only the record holder is released here; the table accessor is not touched.
        DisposableHolder.safeDispose(this.recordHolder);
    }

    @Override
    public INmeMatchProposalEntity getEntity() {
        return this.entity;
    }

    /**
     * Writes, in order: status, id, xid, metadata, active, oldActive, existing, data array and old
     * data array. deserialize must read the fields in exactly that order.
     */
    private class MatchProposalSerializer implements ISerializer<NmeBatchMatchProposalRecord> {

        private final ISerializer<Object> xidSerializer;

        private final ISerializer<Object[]> dataSerializer;

        private MatchProposalSerializer(ISerializer<Object> xidSerializer) {
            // Column types follow dbStoredColumns order, so array positions match the record
            // arrays. A stored column the entity cannot resolve fails construction with
            // IllegalStateException.
            List<EntityColumnType> typeList = new ArrayList<>();
            for (String name : NmeBatchMatchProposalAccessor.this.dbStoredColumns) {
                INmeColumnBase col = NmeBatchMatchProposalAccessor.this.entity.getColumnByName(name);
                if (col == null) {
                    throw new IllegalStateException("Column '" + name + "' not found");
                }
                typeList.add(col.getType());
            }
            dataSerializer = (ISerializer) new ArraySerializer(typeList);
            this.xidSerializer = xidSerializer;
        }

        @Override
        public NmeBatchMatchProposalRecord deserialize(InputStream is) throws IOException {
            int status = Serialize.deserializeInt(is);
            long id = Serialize.deserializeLong(is);
            Object xid = xidSerializer.deserialize(is);
            NmeRecordMetadata md = NmeRecordMetadata.deserialize(is);
            // Booleans are stored as ints, and any value other than 1 reads back as false.
            boolean active = Serialize.deserializeInt(is) == 1;
            boolean oldActive = Serialize.deserializeInt(is) == 1;
            boolean existing = Serialize.deserializeInt(is) == 1;
            Object[] data = dataSerializer.deserialize(is);
            Object[] oldData = dataSerializer.deserialize(is);

            return new NmeBatchMatchProposalRecord(NmeBatchMatchProposalAccessor.this.entity, NmeBatchMatchProposalAccessor.this.positionResolver, status, id, xid,
                    md, active, oldActive, existing, data, oldData, NmeBatchMatchProposalAccessor.this.owner);
        }

        @Override
        public void serialize(NmeBatchMatchProposalRecord rec, OutputStream os) throws IOException {
            Serialize.serializeInt(rec.getStatus(), os);
            Serialize.serializeLong(rec.getId(), os);
            xidSerializer.serialize(rec.getXid(), os);
            rec.getMetadata().serialize(os);
            Serialize.serializeInt(rec.isActive() ? 1 : 0, os);
            Serialize.serializeInt(rec.wasActive() ? 1 : 0, os);
            Serialize.serializeInt(!rec.isDeleted() ? 1 : 0, os);
            dataSerializer.serialize(rec.getDataArray(), os);
            dataSerializer.serialize(rec.getOldDataArray(), os);
        }

    }

    /**
     * Adapts table-row results to batch records; disposing it disposes the underlying result.
     */
    private class FindResult implements INmeDisposableIterable<INmeBatchMatchProposalRecord> {

        private final INmeDisposableIterable<INmeTableRecord> delegate;

        private FindResult(INmeDisposableIterable<INmeTableRecord> db) {
            this.delegate = db;
        }

        @Override
        public void dispose() throws NmeException {
            this.delegate.dispose();
        }

        @Override
        public Iterator<INmeBatchMatchProposalRecord> iterator() {
            // Each iterator() call opens a fresh delegate iterator and wraps its rows as they are
            // requested.
            Iterator<INmeTableRecord> iterator = delegate.iterator();
            return new AbstractLazyIterator<INmeBatchMatchProposalRecord>() {
                @Override
                protected INmeBatchMatchProposalRecord loadNextElement() {
                    if (iterator.hasNext()) {
                        return wrap(iterator.next());
                    } else {
                        return null;
                    }
                }
            };
        }
    }
}
