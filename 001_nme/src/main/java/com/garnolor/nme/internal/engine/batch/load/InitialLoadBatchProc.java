/*
 * Loads source records into the model's instance entities for one named source system or for all
 * of them, and only when those entities hold no records yet. The constructor resolves the
 * configuration and builds the data provider. execute checks that the target is empty, then builds
 * a receiver that declares which extra columns to capture, and lets the provider fill it.
 * processResult then turns each non-empty entity into a delta task. Each task runs processEntity,
 * which streams the received rows through readAndUpsertRecords into a record writer while two
 * duplicate detectors collect keys and ids for a check after all rows are written.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics.INmeModelStatisticsInstanceEntity;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.InitialLoadBatchOperation;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver.DataReceiverBuilder;
import com.garnolor.nme.internal.engine.batch.NmeInstanceDataReceiver;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Performs the <i>Initial Load</i> batch procedure. All values provided by source systems are imported.
 *
 */
public class InitialLoadBatchProc extends ParallelBatchProcBase
        implements INmeRestartRecordProcessorProvider {

    /**
     * Null when the load covers every source system; this widens both the emptiness check in
     * execute and the result of getAffectedSourceSystems.
     */
    private final INmeSourceSystem sourceSystem;
    private final INmeBatchLoadDataSource dataProvider;
    /**
     * Boxed on purpose: null means getPersistenceAccessMode decides from model statistics, while
     * true or false forces the mode directly.
     */
    private final Boolean ignorePersistence;
    /**
     * When set, every loaded record is marked for rematch on all of its entity's matchings.
     */
    private final boolean reMatchMode;
    private final boolean noMatchMode;
    /**
     * When set, metadata columns and last-source-update columns are added to the receiver and
     * copied into migrated records.
     */
    private final boolean preserveMetadataColumns;
    /**
     * When set, every received row must carry a Long "id", and those ids must be unique within an
     * entity.
     */
    private final boolean preserveIds;
    /**
     * Chooses instance columns whose received values are carried into the loaded records; such
     * columns must not have a SOURCE or system origin.
     */
    private final NmeColumnSelector preserveColumns;

    /**
     * Constructor.
     *
     * @param bean configuration
     * @param model data model to operate on
     * @param ctx configuration context
     * @throws NmeException error while checking configuration
     */
    public InitialLoadBatchProc(InitialLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx)
            throws NmeException {
        super(bean.getName(), model, ctx);
        this.preserveMetadataColumns = bean.isPreserveMetadataColumns();
        this.preserveIds = bean.isPreserveIds();
        this.preserveColumns = new NmeColumnSelector(bean.getPreserveColumns(), model.getInstanceLayer(), ctx,
                "preserved");
        this.ignorePersistence = bean.getIgnorePersistence();
        this.reMatchMode = bean.isReMatchMode();
        this.noMatchMode = bean.isNoMatchMode();
        // The source system name is optional; if it is given but unknown, assertNotNull reports a
        // configuration error through ctx.
        if (bean.getSourceSystem() != null) {
            sourceSystem = model.getInstanceLayer().getSourceSystemByName(bean.getSourceSystem());
            NmeConfigUtil.assertNotNull(sourceSystem, "Source system '" + bean.getSourceSystem() + "' not found", ctx);
        } else {
            sourceSystem = null;
        }

        // The provider gets the model validator, so it is built only after the superclass has set
        // up model and ctx.
        dataProvider = bean.getDataProvider().createBatchInterface(createModelValidator(), ctx);
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException {
        // An explicit setting always wins over the statistics-based choice below.
        if (ignorePersistence != null) {
            if (ignorePersistence) {
                return NmeBatchPersistenceAccessMode.NO_ACCESS;
            } else {
                return NmeBatchPersistenceAccessMode.FULL_ACCESS;
            }
        }

        // Any active or inactive record in any instance entity means existing data must be read,
        // so FULL_ACCESS is chosen.
        Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> stats = model.getModelStatistics()
                .getInstanceStatistics(transaction.getTransaction());

        boolean hasData = false;
        for (Entry<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> stat : stats.entrySet()) {
            INmeModelStatisticsInstanceEntity s = stat.getValue();
            if (s.getActiveTotal() > 0 || s.getInactiveTotal() > 0) {
                hasData = true;
                break;
            }
        }

        // Master statistics are read only when no instance data was found. For example, if all
        // instance counts are zero but one master entity has 3 inactive records, the result is
        // FULL_ACCESS; if every count is zero, it is NO_ACCESS.
        if (!hasData) {
            Map<INmeMasterEntity, INmeModelStatisticsDetail> masterStats = model.getModelStatistics()
                    .getMasterStatistics(transaction.getTransaction());

            for (INmeModelStatisticsDetail stat : masterStats.values()) {
                if (stat.getActive() > 0 || stat.getInactive() > 0) {
                    hasData = true;
                    break;
                }
            }
        }

        if (hasData) {
            return NmeBatchPersistenceAccessMode.FULL_ACCESS;
        } else {
            return NmeBatchPersistenceAccessMode.NO_ACCESS;
        }
    }

    @Override
    public boolean getPreserveMetadataColumns() {
        return preserveMetadataColumns;
    }

    @Override
    public final void execute(Map<String, String> parameters, INmeBatchTransaction transaction,
                              INmeProgressReporter progress) throws NmeException {
        // Precondition: an initial load must not overwrite existing data, so any existing record
        // in scope aborts the load before anything is received.
        Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> stats = model.getModelStatistics()
                .getInstanceStatistics(transaction.getTransaction());

        for (Entry<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> stat : stats.entrySet()) {
            // With no source system given, any record of any source in any entity aborts the load.
            // Active counts are checked first, so if an entity has 5 active and 2 inactive
            // records, the message reports 5.
            if (sourceSystem == null) {
                long active = stat.getValue().getActiveTotal();
                long inactive = stat.getValue().getInactiveTotal();

                if (active > 0) {
                    throw new NmeExecutionException("InitialLoad for all source systems but there are {0} records of {1}",
                            new Object[]{active, stat.getKey().getName()});
                } else if (inactive > 0) {
                    throw new NmeExecutionException("InitialLoad for all source systems but there are {0} records of {1}",
                            new Object[]{inactive, stat.getKey().getName()});
                }
            } else {
                // With a source system given, only that system's per-entity counts matter, so
                // other systems' data may already be present.
                INmeModelStatisticsDetail s = stat.getValue().getDetails().get(sourceSystem);

                if (s.getActive() > 0) {
                    throw new NmeExecutionException("InitialLoad for {0} but there are {1} records of {2}",
                            new Object[]{sourceSystem, s.getActive(), stat.getKey().getName()});
                } else if (s.getInactive() > 0) {
                    throw new NmeExecutionException("InitialLoad for {0} but there are {1} records of {2}",
                            new Object[]{sourceSystem, s.getInactive(), stat.getKey().getName()});
                }
            }
        }

        // The receiver holds storage created by the transaction; the finally block disposes it
        // even if acquisition or processing throws.
        NmeGeneralDataReceiver receiver = createReceiver(transaction);
        try {
            // Acquisition must finish before processing, because processResult reads the complete
            // per-entity record counts and contents from the receiver.
            dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));

            // If processResult throws, taskFinished is skipped and the exception propagates after
            // the receiver is disposed.
            INmeProgressReporter deltaProgress = progress.createSubtask("Data preparation");
            deltaProgress.taskStarted();

            processResult(parameters, receiver, transaction, deltaProgress);

            deltaProgress.taskFinished();
        } finally {
            receiver.dispose();
        }
    }

    private NmeGeneralDataReceiver createReceiver(INmeBatchTransaction transaction) throws NmeException {
        // Storage for received rows comes from the transaction, and the builder is scoped to the
        // chosen source system, which may be null.
        DataReceiverBuilder receiverBuilder = NmeInstanceDataReceiver
                .builder(transaction::createGenericStorage, model.getInstanceLayer(), sourceSystem);

        for (INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
            // History-collecting columns are declared so their values are kept in the received
            // rows; readAndUpsertRecords copies them into each record.
            for (INmeInstanceColumn col : getHistoryCollectors(entity)) {
                receiverBuilder.addReceivedColumn(entity, col.getName(), col.getType());
            }
            for (INmeInstanceColumn col : getPreservedColumns(entity)) {
                receiverBuilder.addReceivedColumn(entity, col.getName(), col.getType());
                // The column is added before this check, but the exception stops the build, so a
                // forbidden preserved column always fails the whole load.
                if (col.getOrigin() == InstanceColumnOrigin.SOURCE || InstanceColumnOrigin.isSystemOrigin(col.getOrigin())) {
                    throw new NmeExecutionException(
                            "Column {0} cannot be preserved in initial load because its origin is {1}",
                            new Object[]{col.getName(), col.getOrigin()});
                }
            }
            // These metadata and last-source-update names are declared only for preservation, so a
            // plain load ignores any such values from the provider.
            if (preserveMetadataColumns) {
                for (NmeColumn nmeColumn : INmeOverridableEntity.metadataColumnsSet) {
                    receiverBuilder.addReceivedColumn(entity, nmeColumn.getName(), nmeColumn.getType());
                }
                receiverBuilder.addReceivedColumn(entity, INmeInstanceEntity.COL_ENG_LAST_SOURCE_UPDATE_TID.getName(),
                        INmeInstanceEntity.COL_ENG_LAST_SOURCE_UPDATE_TID.getType());
                receiverBuilder.addReceivedColumn(entity, INmeInstanceEntity.COL_ENG_LAST_SOURCE_UPDATE_DATE.getName(),
                        INmeInstanceEntity.COL_ENG_LAST_SOURCE_UPDATE_DATE.getType());
            }
            if (preserveIds) {
                // Declared as LONG_INT to match the Long cast applied to "id" in
                // readAndUpsertRecords.
                receiverBuilder.addReceivedColumn(entity, "id", EntityColumnType.LONG_INT);
            }
        }

        return receiverBuilder.build();
    }

    /**
     * Imports provided data into the transactional storage.
     *
     * @param parameters parameters
     * @param rec provided data
     * @param transaction transaction to operate on
     * @param progressReporter progress reporter
     * @throws NmeException error while importing the data
     */
    protected void processResult(Map<String, String> parameters, INmeReadableBatchLoadDataReceiver rec,
                                 INmeBatchTransaction transaction, INmeProgressReporter progressReporter) throws NmeException {
        List<AbstractDeltaTask> tasks = new ArrayList<>();

        for (INmeInstanceEntity type : model.getInstanceLayer().getEntities()) {
            // Entities with zero received rows get no task, so their writers and duplicate
            // detectors are never created.
            if (rec.getRecords(type.getName()).getSize() == 0) {
                continue;
            }

            // Each task loads one entity and records the number of written rows as its progress
            // detail.
            tasks.add(new AbstractDeltaReceiverTask(type, progressReporter, rec, parameters) {
                @Override
                public void runTask(INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException {
                    long deltaCount = processEntity(records, entity, tran, parameters);
                    setProgressDetail(deltaCount);
                }
            });
        }

        // All entity tasks are handed to the base class's delta task runner under the caller's
        // transaction.
        runDeltaTasks(transaction, tasks, progressReporter);
    }

    private long processEntity(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity type,
                               INmeBatchTransaction transaction, Map<String, String> parameters) throws NmeException {
        // One detector collects "origin:source_id" keys and the other collects preserved ids; both
        // are scoped to a single entity, so the same key in two entities is allowed.
        INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        INmeDuplicateDetector<Long> dupDetIds = transaction.createLongDuplicateDetector();
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(type);
        // A writer is opened per entity and closed in the finally block whether or not the load
        // succeeds.
        INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();

        try {
            Date batchSourceTimestamp = getSourceTimestamp(parameters);
            long count = readAndUpsertRecords(records, type, acc, dupDet, dupDetIds, writer, batchSourceTimestamp);

            // Duplicates are checked only after every row has been passed to the writer, so a
            // failure here comes after writing but still aborts the task. The key check runs
            // before the id check, so it is reported first.
            if (dupDet.hasDuplicates()) {
                throw new NmeExecutionException(
                        "Duplicate source record in entity " + type.getName() + ": " + dupDet.getDetectedDuplicate(),
                        new Object[0]);
            }
            if (dupDetIds.hasDuplicates()) {
                throw new NmeExecutionException(
                        "Duplicate id in entity " + type.getName() + ": " + dupDetIds.getDetectedDuplicate(),
                        new Object[0]);
            }

            return count;
        } finally {
            DisposableHolder.safeDispose(dupDet);
            DisposableHolder.safeDispose(dupDetIds);
            writer.close();
        }
    }

    private long readAndUpsertRecords(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity type,
                                      INmeBatchInstanceAccessor acc, INmeDuplicateDetector<String> dupDet,
                                      INmeDuplicateDetector<Long> dupDetIds,
                                      INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, Date batchSourceTimestamp)
            throws NmeException {
        long changeCount = 0;
        List<INmeInstanceColumn> cols = type.getSourceColumns();
        List<INmeInstanceColumn> colsHistory = getHistoryCollectors(type);
        List<INmeInstanceColumn> colsPreserved = getPreservedColumns(type);
        // One flag per matching of the entity, all set to true, so a rematch request covers every
        // matching.
        boolean[] rematchFlags = new boolean[type.getMatchings().length];
        Arrays.fill(rematchFlags, true);
        // If anything is preserved, records are built from the whole row through
        // createMigratedRecord; otherwise a plain new record is created.
        boolean preservingSomething = preserveIds || preserveMetadataColumns || !colsPreserved.isEmpty();

        for (Map<String, Object> map : records.createReader()) {
            String srcId = (String) map.get("source_id");
            String origin = (String) map.get("origin");

            // Both identity fields are required; a missing one aborts the whole entity, not just
            // the row.
            if (srcId == null || origin == null) {
                throw new NmeExecutionException(
                        "Missing identity information on loaded " + type.getName() + " record: source_id = '" + srcId
                                + "', origin = '" + origin + "'", new Object[0]);
            }

            // The origin must be one defined for this entity; an unknown name aborts the load.
            INmeOriginId or = type.getOriginIdByName(origin);
            if (or == null) {
                throw new NmeExecutionException(
                        "'" + origin + "' is not a valid origin for a " + type.getName() + " record", new Object[0]);
            }

            // For example, origin "crm" with source_id "42" gives the key "crm:42".
            dupDet.addItem(origin + ":" + srcId);

            String changeType = (String) map.get("change_type");
            // Only a change_type of "D" in any letter case makes the record inactive. Null, "U" or
            // any other value keeps it active.
            boolean active = changeType == null || !"D".equalsIgnoreCase(changeType);

            INmeBatchInstanceRecord rec;
            if (preservingSomething) {
                Long id = null;
                if (preserveIds) {
                    // The value must be a Long, matching the LONG_INT column declared in
                    // createReceiver; a null value aborts before the id is added to the detector.
                    id = (Long) map.get("id");
                    if (id == null) {
                        throw new NmeExecutionException("Missing id on loaded " + type.getName()
                                + " record: source_id = '" + srcId + "', origin = '" + origin + "'", new Object[0]);
                    }
                    dupDetIds.addItem(id);
                }
                // The migrated record receives the full row plus the preserved columns and the
                // metadata flag, and is given the derived active state directly.
                rec = acc.createMigratedRecord(or, srcId, id, active, map, colsPreserved, preserveMetadataColumns);
            } else {
                // A plain new record gets its active state set afterwards, from the same
                // change_type rule.
                rec = acc.createNewRecord(or, srcId);
                rec.setActive(active);
            }

            // use the source timestamp of the record if it's specified otherwise use the source timestamp of the entire
            // batch load
            Date sourceTimestamp = (Date) map.get("source_timestamp");
            if (sourceTimestamp == null) {
                sourceTimestamp = batchSourceTimestamp;
            }
            // The chosen timestamp can still be null if neither the row nor the batch parameters
            // supply one.
            rec.checkAndUpdateSourceTimestamp(sourceTimestamp);
            // Values are copied in the order history collectors, source columns, then preserved
            // columns, so a column in more than one list ends with the value of its last copy. All
            // three copies read the same row, so the value is the same.
            for (INmeInstanceColumn col : colsHistory) {
                String colName = col.getName();
                rec.setValue(colName, map.get(colName));
            }
            for (INmeInstanceColumn col : cols) {
                String colName = col.getName();
                rec.setValue(colName, map.get(colName));
            }
            for (INmeInstanceColumn col : colsPreserved) {
                String colName = col.getName();
                rec.setValue(colName, map.get(colName));
            }

            if (reMatchMode) {
                rec.markForRematch(rematchFlags);
            }

            // Every accepted row is written and counted, inactive ones included, so the returned
            // count equals the number of rows read.
            writer.addRecord(rec);
            changeCount++;
        }
        return changeCount;
    }

    /**
     * A new filtered list is built on each call; createReceiver and readAndUpsertRecords both call
     * it and apply the same selection.
     */
    private List<INmeInstanceColumn> getHistoryCollectors(INmeInstanceEntity type) {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (INmeInstanceColumn col : type.getColumns()) {
            if (col.isHistoryCollector()) {
                ret.add(col);
            }
        }
        return ret;
    }

    /**
     * Selection is decided per column by the configured selector; an entity with none selected
     * gives an empty list, and this affects the value of preservingSomething.
     */
    private List<INmeInstanceColumn> getPreservedColumns(INmeInstanceEntity type) {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (INmeInstanceColumn col : type.getColumns()) {
            if (preserveColumns.isSelected(col)) {
                ret.add(col);
            }
        }
        return ret;
    }

    @Override
    public Collection<INmeSourceSystem> getAffectedSourceSystems() {
        // A single configured source system is reported alone; otherwise all source systems of the
        // instance layer are reported.
        if (sourceSystem != null) {
            return Collections.singletonList(sourceSystem);
        }
        return model.getInstanceLayer().getSourceSystems();
    }

    @Override
    public INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
        // This object serves as its own restart processor provider, but creating a processor
        // always fails.
        return this;
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran,
                                                                                            INmeInstanceEntity entity) {
        // this is not supposed to be used, initial load should always be run when no other processes are running
        throw new UnsupportedOperationException(
                "InitialLoad does not support conflit resolution and thus does not support parallel RW!");
    }


    /**
     * Returns the configured flag; nothing else in this class reads it.
     */
    @Override
    public boolean isNoMatchMode() {
        return noMatchMode;
    }
}
