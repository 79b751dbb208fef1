/*
 * Migrates rows from older-style history tables into the history plugin's own tables as a batch
 * step. The constructor gets the history model from the plugin and builds a data source filtered
 * to the history entity names. execute first checks that every target history and valid-from table
 * is empty, then pulls all source rows into a receiver keyed by entity name. For each entity it
 * writes one history row per source row, with the full source row serialized into a blob. It then
 * writes one valid-from row per current instance or master record, all inside one history write
 * transaction committed at the end.
 */
package com.garnolor.nme.history.batch;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeHistoryLoadProcessorConfig;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.history.model.trans.INmeHistorySerializer;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.io.serialized.StringMapSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * Migration from ENG-like history tables to NME-like history tables.
 * <p>
 * The magic is that old tables are same as receiver records - extract => load.
 *
 */
public class InitialHistoryLoadProc implements INmeHistoryLoadProcessorConfig.INmeHistoryLoadProcessor {
    /**
     * Batch interface built in the constructor; it is asked only about entity names present in the
     * history model.
     */
    private final INmeBatchLoadDataSource dataProvider;
    private final INmeDataModel model;
    private final String name;

    private final INmeHistoryModel historyModel;
    private final SemanticLogger logger = SemanticLoggerFactory.getLogger(InitialHistoryLoadProc.class);

    /**
     * The history plugin service must be available from ctx, since its model supplies both the
     * entities to migrate and the write transaction used by execute.
     */
    public InitialHistoryLoadProc(InitialHistoryLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        super();
        this.name = bean.getName();
        this.model = model;
        INmeHistory history = ctx.getComponentService(INmeHistory.class);
        NmeConfigUtil.assertNotNull(history, "History plugin must be active for batch load history.", ctx);
        this.historyModel = history.getModel();

        Set<String> entityNames = historyModel.getEntities().stream()
                .map(INmeHistoryEntity::getName)
                .collect(Collectors.toSet());

        // The set's contains method is the predicate handed to the data provider for choosing
        // source entities, so names outside the history model are excluded.
        this.dataProvider = bean.getDataProvider().createBatchInterface(entityNames::contains, ctx);
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void execute(Map<String, String> parameters, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {

        // Two transactions play different roles: histTrans receives every write, while dataTrans
        // only reads current records to compute valid-from dates.
        INmePersistentTransaction histTrans = historyModel.createWriteTransaction();
        INmeOnlineTransaction dataTrans = model.createTransaction();
        DisposableHolder disposableHolder = new DisposableHolder(); // dispose bag FOR NmeGeneralDataReceiver ONLY.
        NmeGeneralDataReceiver receiver = null;
        INmeProgressReporter migration = null;
        // Set just before commit; while it stays false, the inner finally rolls back the history
        // transaction.
        boolean ok = false;
        try {
            // The emptiness check runs before any data is acquired, so a non-empty target aborts
            // the run before anything is read or written.
            checkEmptyTables(histTrans, progress.createSubtask("Check empty history tables"));

            receiver = createReceiver(historyModel, disposableHolder);
            // The provider pushes all source rows into the receiver, which keeps them per entity
            // name in storage created by createReceiver.
            dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));

            migration = progress.createSubtask("Data migration");
            migration.taskStarted();

            for (INmeHistoryEntity entity : historyModel.getEntities()) {

                INmeProgressReporter entityReporter = migration.createSubtask("Migration Entity: " + entity.getName());
                entityReporter.taskStarted();

                INmeTableAccessor accessor = histTrans.getTableAccessor(entity.getTable());
                // Maps each record id to the latest eng_valid_to seen among its history rows. It
                // is rebuilt for every entity and later read by fillValidFromTable.
                Map<Long, Date> knownIds = new HashMap<>();

                INmeHistoryEntityEx entityEx = entity.adapt(INmeHistoryEntityEx.class);
                INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(entity.getName());

                // A null value marks a master entity, which changes both the columns required in
                // fillHistoryTable and the accessor used for valid-from records.
                INmeInstanceEntity instanceEntity = (entity instanceof INmeHistoryInstanceEntity) ?
                        entity.adapt(INmeHistoryInstanceEntity.class).getEntity() : null;
                for (Map<String, Object> oldMap : records.createReader()) {
                    updateKnownIds(knownIds, oldMap);
                    fillHistoryTable(entityEx, instanceEntity, oldMap, accessor);

                }
                // Pending history upserts for this entity are flushed before its valid-from rows
                // are written.
                accessor.flushChanges();

                //reload data for validFrom
                INmeTableAccessor validFromAccessor = histTrans.getTableAccessor(entity.getValidFromTable());
                INmeDisposableIterable<? extends INmeRecordBase> recs;
                if (instanceEntity != null) {
                    INmeInstanceAccessor instanceAccessor = dataTrans.getInstanceAccessor(instanceEntity);
                    // Only the id and metadata columns are requested, because fillValidFromTable
                    // uses just the id and the creation date.
                    recs = instanceAccessor.find(NmeSearchParameters.NO_PARAMS, Arrays.asList("id", "eng_origin", "eng_creation_date"), null);
                    fillValidFromTable(knownIds, validFromAccessor, recs);
                } else {
                    INmeMasterEntity masterEntity = entity.adapt(INmeHistoryMasterEntity.class).getEntity();
                    INmeMasterAccessor masterAccessor = dataTrans.getMasterAccessor(masterEntity);
                    recs = masterAccessor.find(NmeSearchParameters.NO_PARAMS, Arrays.asList("id", "eng_active", "eng_modified_by", "eng_creation_date"), null);
                    fillValidFromTable(knownIds, validFromAccessor, recs);
                }

                // Valid-from rows are flushed per entity, before its progress subtask is marked
                // finished.
                validFromAccessor.flushChanges();
                entityReporter.taskFinished();
            }
            ok = true;
            histTrans.commit();
        } finally {
            if (migration != null)
                migration.taskFinished();
            // The nested try makes sure rollback still runs when disposing the receiver, closing
            // dataTrans or emptying the dispose bag throws.
            try {
                if (receiver != null)
                    DisposableHolder.safeDispose(receiver);
                dataTrans.close();
                disposableHolder.disposeUndisposed();
            } finally {
                if (!ok)
                    histTrans.rollback();
            }
        }
    }

    /**
     * Keeps the maximum valid-to per id. Example: rows for id 7 arrive with valid-to T2, then an
     * earlier T1. The first row stores T2, and T1 does not replace it because T1 is not after T2.
     */
    private void updateKnownIds(Map<Long, Date> knownIds, Map<String, Object> oldMap) {
        Long id = (Long) oldMap.get("id");
        Date validTo = (Date) oldMap.get("eng_valid_to");

        Date date = knownIds.get(id);
        if (date == null || validTo.after(date)) {
            knownIds.put(id, validTo);
        }
    }

    /**
     * Builds one target row from one source row: id, validity bounds and the serializer's format
     * id. Instance entities also get the numeric origin id and the source system. Searchable
     * columns are copied by name, and the whole source map goes into eng_blob. A null
     * eng_valid_from only logs a warning, while the other required columns throw through checkNot.
     */
    private void fillHistoryTable(INmeHistoryEntityEx entity, INmeInstanceEntity instanceEntity, Map<String, Object> oldMap, INmeTableAccessor accessor) throws NmeException {
        INmeHistorySerializer blobSerializer = entity.getBlobSerializer();
        Map<String, Object> newMap = new HashMap<>();

        newMap.put("id", checkNot("id", oldMap, entity));
        Object validFrom = oldMap.get("eng_valid_from");
        if (validFrom == null) {
            logger.messageId(MessageFormat.format("Column {0} is null. History entity: {1} Record ID: {2}", "eng_valid_from", entity.getName(), oldMap.get("id"))).warn();
        }
        newMap.put("eng_valid_from", validFrom);
        newMap.put("eng_valid_to", checkNot("eng_valid_to", oldMap, entity));
        newMap.put("format_id", blobSerializer.getFormatId());

        //because of definition of columns
        checkNot("eng_active", oldMap, entity);
        if (instanceEntity != null) {
            checkNot("eng_source_timestamp", oldMap, entity);
            String value = (String) checkNot("eng_origin", oldMap, entity);
            // The source stores the origin as a name; the instance entity maps it to its numeric
            // id for the target column.
            INmeOriginId originId = instanceEntity.getOriginIdByName(value);
            newMap.put("eng_origin", originId.getNumericId());
            newMap.put("eng_source_system", checkNot("eng_source_system", oldMap, entity));
        }

        for (INmeHistoryEntity.INmeHistoryColumn searchColumn : entity.getColumnsSearchable()) {
            // A searchable column missing from the source row is stored as null, because Map.get
            // returns null for an absent key.
            newMap.put(searchColumn.getName(), oldMap.get(searchColumn.getName()));
        }

        try {
            // The complete source map is serialized, including the columns already copied into
            // their own fields.
            ByteArrayOutputStream serialize = blobSerializer.serialize(oldMap);
            newMap.put("eng_blob", serialize.toByteArray());
        } catch (IOException e) {
            throw new NmeException("History data serialization failed during migration load.");
        }

        accessor.upsertRecord(null, null, newMap);
    }

    /**
     * Returns the column's value, or throws an NmeException naming the column, the entity and the
     * record id when the value is null or the key is absent.
     */
    private Object checkNot(String colName, Map<String, Object> dataMap, INmeHistoryEntity entity) throws NmeException {
        Object value = dataMap.get(colName);
        if (value == null) {
            throw new NmeException(MessageFormat.format("Column {0} cannot be null. History entity: {1} Record ID: {2}", colName, entity.getName(), dataMap.get("id")));
        }
        return value;
    }

    /**
     * Problems are collected across all entities before throwing, so one failure message lists
     * every non-empty table rather than only the first.
     */
    private void checkEmptyTables(INmePersistentTransaction histTrans, INmeProgressReporter check) throws NmeException {
        check.taskStarted();
        Collection<String> wrongEntities = new ArrayList<>();
        // Each entity contributes two candidate names, its history table and its valid-from table.
        for (INmeHistoryEntity entity : historyModel.getEntities()) {
            wrongEntities.addAll(checkEmptyTable(check, histTrans, entity));
        }
        check.taskFinished();
        if (!wrongEntities.isEmpty())
            throw new NmeException("History migration failed. History tables are not empty: " + String.join(", ", wrongEntities));

    }

    private ArrayList<String> checkEmptyTable(INmeProgressReporter check, INmePersistentTransaction histTrans, INmeHistoryEntity entity) throws NmeException {
        ArrayList<String> result = new ArrayList<>();
        result.addAll(checkTable(check, entity.getTable().getName(), histTrans.getTableAccessor(entity.getTable())));
        result.addAll(checkTable(check, entity.getValidFromTable().getName(), histTrans.getTableAccessor(entity.getValidFromTable())));
        return result;
    }

    /**
     * Reading a single record is enough to decide emptiness. A subtask is created only as a
     * visible marker for each non-empty table.
     */
    private Collection<String> checkTable(INmeProgressReporter check, String tableName, INmeTableAccessor dataAccessor) throws NmeException {
        INmeDisposableIterable<? extends INmeTableRecord> records = dataAccessor.find(NmeSearchParameters.NO_PARAMS,
                ExpectedDataSize.SMALL);
        try {
            if (records.iterator().hasNext()) {
                check.createSubtask("Table is not empty: " + tableName);
                return Collections.singletonList(tableName);
            } else
                return Collections.emptyList();
        } finally {
            // The result iterable is disposed on both the empty and the non-empty path.
            records.dispose();
        }
    }

    /**
     * Writes one valid-from row per current record, keyed by its id. The date is the latest
     * history valid-to from knownIds, or else the record's creation date. Example: record 7 with
     * history valid-to T2 gets T2, while record 8 with no history rows gets its own creation date.
     */
    private void fillValidFromTable(Map<Long, Date> knownIds, INmeTableAccessor validFromAccessor, INmeDisposableIterable<? extends INmeRecordBase> recs) throws NmeException {
        for (INmeRecordBase rec : recs) {
            long id = rec.getId();
            Date knownDate = knownIds.get(id);
            Date date = (knownDate == null) ? rec.getMetadata().getCreationDate() : knownDate;
            Map<String, Object> data = new HashMap<>();
            data.put("eng_valid_from", date);
            validFromAccessor.upsertRecord(null, id, data);
        }
    }

    /**
     * Declares the column types the receiver expects per entity. Every entity gets id, valid-from,
     * valid-to and active; instance entities add timestamp, origin and source system. Each storage
     * is registered in the dispose bag that execute empties in its finally block.
     */
    private NmeGeneralDataReceiver createReceiver(INmeHistoryModel historyModel, DisposableHolder disposableHolder) {
        NmeGeneralDataReceiver.DataReceiverBuilder builder = NmeGeneralDataReceiver.builder(map ->
                new NmeExternalRecordStorage(disposableHolder, new StringMapSerializer(map)));

        for (INmeHistoryEntity entity : historyModel.getEntities()) {
            Map<String, EntityColumnType> typeMap = new HashMap<>();
            typeMap.put("id", EntityColumnType.LONG_INT);
            typeMap.put("eng_valid_from", EntityColumnType.DATETIME);
            typeMap.put("eng_valid_to", EntityColumnType.DATETIME);
            typeMap.put("eng_active", EntityColumnType.BOOLEAN);
            if (entity instanceof INmeHistoryInstanceEntity) {
                typeMap.put("eng_source_timestamp", EntityColumnType.DATETIME);
                typeMap.put("eng_origin", EntityColumnType.STRING);
                typeMap.put("eng_source_system", EntityColumnType.STRING);
            }

            // Entity columns are added after the fixed ones, so a column with the same name
            // replaces the fixed type.
            for (INmeHistoryEntity.INmeHistoryColumn column : entity.getColumns()) {
                typeMap.put(column.getName(), column.getType());
            }

            builder.putTypeMap(entity.getName(), typeMap);
        }
        return builder.build();
    }
}
