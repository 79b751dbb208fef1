/*
 * Reprocesses records that already exist in the instance layer. The data provider supplies rows
 * that name each record either by internal id or by source id plus origin, and may add one boolean
 * rematch-flag column per matching. execute builds a column type map for each entity, lets the
 * provider fill a receiver, then hands it to upsertData, which runs processEntity on each entity
 * in turn. processEntity makes two passes over the same rows. The first registers lookup requests
 * and duplicate keys; the second resolves each row by its request index, marks found non-deleted
 * records for reprocessing or rematch, and writes them to the entity's record holder.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.ReprocessBatchOperation;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

public class ReprocessBatchProc implements INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor {
    private final INmeBatchLoadDataSource dataProvider;
    private final String name;
    private final INmeDataModel model;
    /**
     * Chooses both the identity columns expected in the input rows and the database column used to
     * look records up.
     */
    private final ReprocessBatchOperation.RecordIdentification recordIdentification;

    /**
     * Name, data provider and record identification are checked with NmeConfigUtil.assertNotNull
     * before any of them is read.
     */
    public ReprocessBatchProc(final ReprocessBatchOperation bean, final INmeDataModel model, final INmeConfigContext ctx) throws NmeException {
        this.model = model;

        NmeConfigUtil.assertNotNull(bean.getName(), "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(bean.getDataProvider(), "dataProvider must be present", ctx);
        NmeConfigUtil.assertNotNull(bean.getRecordIdentification(), "record identification must be present", ctx);

        this.name = bean.getName();
        this.recordIdentification = bean.getRecordIdentification();

        // The predicate handed to the provider is true only for names of entities that exist in
        // the instance layer.
        this.dataProvider = bean.getDataProvider().createBatchInterface(t -> model.getInstanceLayer().getEntity(t) != null,
                ctx);
    }

    @Override
    public Collection<INmeSourceSystem> getAffectedSourceSystems() {
        // Reports every source system of the instance layer, because rows for any entity may be
        // reprocessed.
        return this.model.getInstanceLayer().getSourceSystems();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(final INmeBatchTransaction transaction) {
        return NmeBatchPersistenceAccessMode.FULL_ACCESS;
    }

    @Override
    public boolean isNoMatchMode() {
        return false;
    }

    @Override
    public boolean getPreserveMetadataColumns() {
        return false;
    }

    @Override
    public void execute(final Map<String, String> parameters, final INmeBatchTransaction transaction,
            final INmeProgressReporter progress) throws NmeException {
        // Declared outside the try so the finally block can dispose it; it stays null if building
        // the type maps fails before build().
        NmeGeneralDataReceiver receiver = null;
        try {
            final NmeGeneralDataReceiver.DataReceiverBuilder builder = NmeGeneralDataReceiver.builder(transaction::createGenericStorage);

            // Holds the identity columns shared by all entities: ID gives {id: LONG_INT},
            // SOURCE_ID gives {source_id: STRING, origin: STRING}.
            final Map<String, EntityColumnType> generalTypeMap = new ListMap<>();
            switch (this.recordIdentification) {
                case ID:
                    generalTypeMap.put("id", EntityColumnType.LONG_INT);
                    break;
                case SOURCE_ID:
                    generalTypeMap.put("source_id", EntityColumnType.STRING);
                    generalTypeMap.put("origin", EntityColumnType.STRING);
                    break;
                default:
                    throw new IllegalStateException("unknown record identification method: " + this.recordIdentification);
            }

            // An entity with non-null matchings gets its own map with one BOOLEAN column per
            // rematch flag column; with SOURCE_ID and flag columns a and b that is source_id,
            // origin, a, b. An entity whose matchings are null gets generalTypeMap itself.
            for (final INmeInstanceEntity type : this.model.getInstanceLayer().getEntities()) {
                if (type.getMatchings() != null) {
                    final Map<String, EntityColumnType> typeMap = new ListMap<>();
                    // Copies the shared columns so that the flag columns added below stay out of
                    // generalTypeMap, which other entities reuse.
                    typeMap.putAll(generalTypeMap);
                    for (final INmeMatchingOperation.INmeMatchingColumns matching : type.getMatchings()) {
                        typeMap.put(matching.getRematchFlagColumn(), EntityColumnType.BOOLEAN);
                    }
                    builder.putTypeMap(type.getName(), typeMap);
                    continue;
                }
                builder.putTypeMap(type.getName(), generalTypeMap);

            }

            receiver = builder.build();

            // Acquisition must finish filling the receiver before loading reads it; each phase
            // reports under its own subtask.
            this.dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));

            this.upsertData(receiver, transaction, progress.createSubtask("Data loading"));
        }
        finally {
            DisposableHolder.safeDispose(receiver);
        }
    }

    private void upsertData(final INmeReadableBatchLoadDataReceiver rec, final INmeBatchTransaction transaction,
            final INmeProgressReporter progressReporter) throws NmeException {
        progressReporter.taskStarted();

        // Every entity of the instance layer gets a subtask, including those with no rows, which
        // are finished and labelled SKIPPED.
        for (final INmeInstanceEntity type : this.model.getInstanceLayer().getEntities()) {
            final INmeProgressReporter subReporter = progressReporter.createSubtask(type.getName());
            subReporter.taskStarted();
            final INmeRecordStorage<Map<String, Object>> records = rec.getRecords(type.getName());
            if (records.getSize() == 0) {
                subReporter.taskFinished();
                subReporter.setDetail("SKIPPED");
                continue;
            }

            // count is the record holder's count after writing, so the gap to the row count is the
            // rows whose record was missing or deleted; 10 rows with 8 written reports "8
            // record(s) found, 2 request(s) ignored".
            final long count = this.processEntity(records, type, transaction);
            if (count == records.getSize()) {
                subReporter.setDetail(MessageFormat.format("{0} record(s)", count));
            }
            else {
                subReporter.setDetail(MessageFormat.format("{0} record(s) found, {1} request(s) ignored", count,
                        records.getSize() - count));
            }

            subReporter.taskFinished();
        }

        progressReporter.taskFinished();
    }

    private long processEntity(final INmeRecordStorage<Map<String, Object>> records, final INmeInstanceEntity type,
            final INmeBatchTransaction transaction) throws NmeException {
        // The in-list and duplicate detector are filled by the read pass and consumed by the mark
        // pass; both passes use records.createReader(), so request index N refers to the Nth row.
        final INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(type);
        final INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        final INmeOrderedInList<INmeBatchInstanceRecord> inList;
        // Only records already in the database are searched (SearchScope.EXISTING), keyed by id or
        // by source_id.
        if (this.recordIdentification == ReprocessBatchOperation.RecordIdentification.ID) {
            inList = acc.createOrderedDbInList("id", null, SearchScope.EXISTING);
        }
        else {
            inList = acc.createOrderedDbInList("source_id", null, SearchScope.EXISTING);
        }
        try {
            if (this.recordIdentification == ReprocessBatchOperation.RecordIdentification.ID) {
                this.readRecordsById(records, type, dupDet, inList);
            }
            else {
                this.readRecordsBySourceId(records, type, dupDet, inList);
            }
            // Checked after all rows are registered. The key is the id text or "origin:source_id",
            // so one source_id under two different origins is not a duplicate.
            if (dupDet.hasDuplicates()) {
                throw new NmeExecutionException("Duplicate source record in entity " + type.getName() + ": "
                        + dupDet.getDetectedDuplicate(), new Object[0]);
            }


            // mark the found records and write them to the record holder
            final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();
            if (this.recordIdentification == ReprocessBatchOperation.RecordIdentification.ID) {
                this.markRecordsById(writer, type, records, inList);
            }
            else {
                this.markRecordsBySourceId(writer, type, records, inList);
            }

            // The writer is closed before the holder's record count is read for the return value.
            writer.close();
            return acc.getRecordHolder().getRecordCount();
        }
        finally {
            // Both helpers are disposed whether the entity succeeds or throws.
            inList.dispose();
            dupDet.dispose();
        }
    }

    private void markRecordsBySourceId(final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, final INmeInstanceEntity type,
            final INmeRecordStorage<Map<String, Object>> recStorage, final INmeOrderedInList<INmeBatchInstanceRecord> inList)
            throws NmeException {

        // Items in the matched list are addressed by request index, the position of the row in the
        // read pass.
        final INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(false);
        final INmeMatchingOperation.INmeMatchingColumns[] matchings = type.getMatchings();

        long index = 0;
        for (final Map<String, Object> recordData : recStorage.createReader()) {
            final String origin = (String) recordData.get("origin");
            // The origin name was already checked against the entity in readRecordsBySourceId.
            final INmeOriginId originId = type.getOriginIdByName(origin);

            // index advances for every row, skipped ones included, so each later row stays aligned
            // with its own request.
            final INmeBatchInstanceRecord rec = this.readMatchingRecord(matchedList, index++, originId);
            if (rec == null) {
                // ignoring missing records!
                continue;
            }

            // Deleted records are neither marked nor written, so they count as ignored requests.
            if (rec.isDeleted()) {
                // ignoring deleted records!
                continue;
            }

            this.markRecord(rec, recordData, matchings);
            writer.addRecord(rec);
        }
    }

    private void markRecordsById(final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, final INmeInstanceEntity type,
            final INmeRecordStorage<Map<String, Object>> recStorage, final INmeOrderedInList<INmeBatchInstanceRecord> inList)
            throws NmeException {

        final INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(false);
        final INmeMatchingOperation.INmeMatchingColumns[] matchings = type.getMatchings();

        // With no matchings, no row column is needed, so rows are visited by index up to the
        // storage size and each found record is only marked for reprocessing.
        if (matchings.length == 0) {
            final long size = recStorage.getSize();
            for (long index = 0; index < size; index++) {

                final INmeBatchInstanceRecord rec = matchedList.getFirstItem(index);
                if (rec == null) {
                    // ignoring missing records!
                    continue;
                }

                if (rec.isDeleted()) {
                    // ignoring deleted records!
                    continue;
                }

                rec.markForReprocessing();
                writer.addRecord(rec);
            }
        }
        else {
            long index = 0;
            for (final Map<String, Object> recordData : recStorage.createReader()) {

                // Incremented even when the row is skipped, to keep alignment with the requests.
                final INmeBatchInstanceRecord rec = matchedList.getFirstItem(index++);
                if (rec == null) {
                    // ignoring missing records!
                    continue;
                }

                if (rec.isDeleted()) {
                    // ignoring deleted records!
                    continue;
                }

                this.markRecord(rec, recordData, matchings);
                writer.addRecord(rec);
            }
        }
    }

    /**
     * With matchings, builds one flag per matching, in matchings order, from the row's Boolean
     * column; null or absent counts as false, so {true, null} becomes [true, false]. Without
     * matchings, the record is marked for plain reprocessing.
     */
    private void markRecord(final INmeBatchInstanceRecord record, final Map<String, Object> input,
            final INmeMatchingOperation.INmeMatchingColumns[] matchings) {
        if (matchings.length > 0) { // rematch
            final boolean[] rematchFlags = new boolean[matchings.length];
            for (int i = 0; i < matchings.length; i++) {
                final Boolean b = (Boolean) input.get(matchings[i].getRematchFlagColumn());
                rematchFlags[i] = Boolean.TRUE.equals(b);
            }
            record.markForRematch(rematchFlags);
        }
        else {
            record.markForReprocessing();
        }
    }

    /**
     * Reads the matching record for the given origin from the given matched list.
     *
     * @param matchedList matched list with records
     * @param index request identifier
     * @param origin origin of the source to read
     * @return record
     * @throws NmeException
     */
    private INmeBatchInstanceRecord readMatchingRecord(final INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList, final long index,
            final INmeOriginId origin) throws NmeException {
        // A source id can match records of several origins; returns the one whose origin id is the
        // very same object as the requested one (== comparison), or null if none matches.
        final Iterable<INmeBatchInstanceRecord> list = matchedList.getItems(index);
        for (final INmeBatchInstanceRecord rec : list) {
            if (rec.getOriginId() == origin) {
                return rec;
            }
        }
        return null;
    }

    private void readRecordsBySourceId(final INmeRecordStorage<Map<String, Object>> records, final INmeInstanceEntity type,
            final INmeDuplicateDetector<String> dupDet, final INmeOrderedInList<INmeBatchInstanceRecord> inList) throws NmeException {
        for (final Map<String, Object> map : records.createReader()) {
            // A row lacking source_id or origin aborts the whole execution with an exception that
            // names the entity.
            final String srcId = (String) map.get("source_id");
            final String origin = (String) map.get("origin");
            if (srcId == null || origin == null) {
                throw new NmeExecutionException("Missing identity information on loaded {0} record: "
                        + "source_id = ''{1}'', origin=''{2}''", type.getName(), srcId, origin);
            }

            // The origin name must be defined on this entity.
            final INmeOriginId or = type.getOriginIdByName(origin);
            if (or == null) {
                throw new NmeExecutionException("''{0}'' is not a valid origin for a {1} record", origin, type.getName());
            }

            // Only the source id goes to the in-list; origin is used later, in readMatchingRecord,
            // to pick among the matches.
            inList.addRequest(srcId);
            dupDet.addItem(origin + ":" + srcId);
        }
    }

    /**
     * Registers the requested internal IDs in the in-list and in the duplicate detector.
     *
     * @param records loaded records
     * @param type entity of the records
     * @param dupDet duplicate detector
     * @param inList in-list to fill with requests
     * @throws NmeException
     */
    private void readRecordsById(final INmeRecordStorage<Map<String, Object>> records, final INmeInstanceEntity type,
            final INmeDuplicateDetector<String> dupDet, final INmeOrderedInList<INmeBatchInstanceRecord> inList) throws NmeException {
        for (final Map<String, Object> map : records.createReader()) {
            // The cast relies on the LONG_INT type declared for "id" in execute.
            final Long id = (Long) map.get("id");

            if (id == null) {
                throw new NmeExecutionException("Missing identity information on loaded {0} record: id is null", type.getName());
            }
            inList.addRequest(id);
            // The duplicate key is the decimal text of the id.
            dupDet.addItem(Long.toString(id.longValue()));
        }
    }

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
        // Rematch is enabled, so entities with a match action carry rematch flags across restarts.
        return new ReprocessRestartRecordProcessorProvider(true);
    }

}
