/*
 * Loads master records into the authored entities of one master view, which must be empty, in a
 * single batch run. The constructor resolves the view and the option flags, and builds the data
 * source with a validator that accepts only authored entities of that view. execute first aborts
 * if any authored entity of the view holds records. It then has the data source fill a receiver
 * whose columns are declared per entity. Finally it writes each entity's rows through that
 * entity's master accessor writer. Ids come either from the input, checked for duplicates, or from
 * the accessor.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.InitialMasterLoadBatchOperation;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Also serves as its own restart record processor provider, but refuses to create processors, so
 * loads that need conflict resolution cannot use it.
 */
public class InitialMasterLoadBatchProc
    implements INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {

  private final String name;
  private final INmeDataModel model;
  private final INmeBatchLoadDataSource dataProvider;
  private final INmeMasterView masterView;

  private final boolean preserveMetadataColumns;
  private final boolean preserveIds;
  /**
   * Only allowed together with preserveIds; the constructor checks this.
   */
  private final boolean preserveDuplicateIds;

  public InitialMasterLoadBatchProc(final InitialMasterLoadBatchOperation bean, final INmeDataModel model, final INmeConfigContext ctx) throws NmeException {
    this.name = bean.getName();
    this.model = model;

    this.masterView = model.getMasterModel().getMasterView(bean.getMasterView());
    NmeConfigUtil.assertNotNull(this.masterView, "Master view " + bean.getMasterView() + " does not exist", ctx);
    this.preserveMetadataColumns = bean.isPreserveMetadataColumns();
    this.preserveIds = bean.isPreserveIds();
    this.preserveDuplicateIds = bean.isPreserveDuplicateIds();
    // For example, preserveDuplicateIds=true with preserveIds=false fails configuration here
    // rather than at run time.
    NmeConfigUtil.assertTrue(!preserveDuplicateIds || preserveIds, "If preserveDuplicateIds is set, preserveIds must be set as well.", ctx);

    // Runs after masterView is assigned because the validator lambda reads it when the data source
    // checks entity names.
    this.dataProvider = bean.getDataProvider().createBatchInterface(createModelValidator(), ctx);
  }

  private INmeBatchLoadDataSourceConfig.IModelValidator createModelValidator() {
    // The null check must come first, since an unknown name would otherwise fail on getMasterType.
    return t -> masterView.getEntity(t) != null && masterView.getEntity(t).getMasterType().hasAuthoring();
  }

  @Override
  public boolean getPreserveMetadataColumns() {
    return preserveMetadataColumns;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException {
    return NmeBatchPersistenceAccessMode.NO_ACCESS;
  }

  @Override
  public final void execute(final Map<String, String> parameters, final INmeBatchTransaction transaction, final INmeProgressReporter progress)
      throws NmeException {
    //make sure we do not already have some data
    Map<INmeMasterEntity, INmeModelStatisticsDetail> stats = model.getModelStatistics().getMasterStatistics(transaction.getTransaction());
    // Only authored entities belonging to this view are checked; non-authored entities and other
    // views may already hold data.
    for (Map.Entry<INmeMasterEntity, INmeModelStatisticsDetail> stat : stats.entrySet()) {
      if (stat.getKey().getMasterType().hasAuthoring() && stat.getKey().getView() == masterView) {
        // Inactive records count too: 0 active and 3 inactive still aborts with a count of 3.
        long recordCount = stat.getValue().getActive() + stat.getValue().getInactive();
        if (recordCount > 0) {
          throw new NmeExecutionException("InitialMasterLoad found {0} records of {1}", new Object[] {recordCount, stat.getKey().getName()});
        }
      }
    }

    // The receiver is disposed in the finally block whether acquisition or preparation fails.
    final NmeGeneralDataReceiver receiver = createReceiver(transaction);
    try {
      dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));

      final INmeProgressReporter deltaProgress = progress.createSubtask("Data preparation");
      deltaProgress.taskStarted();
      // Must follow dataProvider.execute, because it reads what acquisition stored in the
      // receiver.
      processResult(receiver, transaction, deltaProgress);
      deltaProgress.taskFinished();
    } finally {
      receiver.dispose();
    }
  }

  private NmeGeneralDataReceiver createReceiver(final INmeBatchTransaction transaction) {
    final NmeGeneralDataReceiver.DataReceiverBuilder receiverBuilder = NmeGeneralDataReceiver.builder(transaction::createGenericStorage);
    for (final INmeMasterEntity entity : masterView.getEntities()) {
      if (!entity.getMasterType().hasAuthoring()) {
        continue;
      }

      for (final INmeMasterColumn column : entity.getColumns()) {
        // Only master-origin columns are received. These are the same columns that
        // readAndUpsertRecords later copies into each record.
        if (column.getOrigin() == MasterColumnOrigin.MASTER) {
          receiverBuilder.addReceivedColumn(entity, column.getName(), column.getType());
        }
      }
      // change_type, id and duplicate_id are read by name in readAndUpsertRecords, so these
      // declarations must match those keys.
      receiverBuilder.addReceivedColumn(entity, "change_type", EntityColumnType.STRING);
      //add metadata columns, if needed
      if (preserveMetadataColumns) {
        // The metadata columns are not copied column by column later. They reach the record only
        // through the whole row map passed to createMigratedRecord.
        for (INmeColumnBase col : INmeOverridableEntity.metadataColumnsSet) {
          receiverBuilder.addReceivedColumn(entity, col.getName(), col.getType());
        }
      }
      //add id and duplicate_id columns, if needed
      if (preserveIds) {
        receiverBuilder.addReceivedColumn(entity, "id", EntityColumnType.LONG_INT);
      }
      if (preserveDuplicateIds) {
        receiverBuilder.addReceivedColumn(entity, "duplicate_id", EntityColumnType.LONG_INT);
      }
    }
    return receiverBuilder.build();
  }

  private void processResult(final INmeReadableBatchLoadDataReceiver rec, final INmeBatchTransaction transaction, final INmeProgressReporter progressReporter)
      throws NmeException {
    for (INmeMasterEntity entity : masterView.getEntities()) {
      if (!entity.getMasterType().hasAuthoring()) {
        continue;
      }

      final INmeRecordStorage<Map<String, Object>> records = rec.getRecords(entity.getName());
      // An entity with no rows gets no progress subtask and no writer.
      if (records.getSize() == 0) {
        continue;
      }

      final INmeProgressReporter prEntity = progressReporter.createSubtask(entity.getName());
      prEntity.taskStarted();

      long realDeltaSize = processEntity(records, entity, transaction);

      // The detail shows the count alone when it equals the input size, otherwise both, e.g. "5
      // change(s), 7 record(s) in".
      if (realDeltaSize == records.getSize()) {
        prEntity.setDetail(MessageFormat.format("{0} change(s)", realDeltaSize));
      } else {
        prEntity.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", realDeltaSize, records.getSize()));
      }
      prEntity.setVolumeMeasure(records.getSize());
      prEntity.taskFinished();
    }
  }

  private long processEntity(final INmeRecordStorage<Map<String, Object>> records, final INmeMasterEntity entity, final INmeBatchTransaction transaction)
      throws NmeException {
    // Collects every preserved id of this entity. It stays empty when ids come from the accessor.
    final INmeDuplicateDetector<Long> dupDetIds = transaction.createLongDuplicateDetector();
    final INmeBatchMasterAccessor acc = transaction.getMasterAccessor(entity);
    final INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer = acc.getRecordHolder().openWriter();

    try {
      final long changeCount = readAndUpsertRecords(records, entity, acc, dupDetIds, writer);
      // Duplicates are checked only after all rows are read, so the error names a detected
      // duplicate id rather than the row that repeated it.
      if (dupDetIds.hasDuplicates()) {
        throw new NmeExecutionException("Duplicate id in entity " + entity.getName() + ": " + dupDetIds.getDetectedDuplicate(), new Object[0]);
      }
      // The writer is closed only on the success path, after the duplicate check passes.
      writer.close();
      return changeCount;
    } finally {
      // The detector is disposed whether reading, the duplicate check or closing throws.
      DisposableHolder.safeDispose(dupDetIds);
    }
  }

  private long readAndUpsertRecords(final INmeRecordStorage<Map<String, Object>> records, final INmeMasterEntity entity, final INmeBatchMasterAccessor acc,
      final INmeDuplicateDetector<Long> dupDetIds, final INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer) throws NmeException {
    long changeCount = 0;
    // Resolved once per entity and reused for every row.
    final List<INmeMasterColumn> cols = NmeModelUtil.locateOutputColumns(entity, MasterColumnOrigin.MASTER);
    for (final Map<String, Object> map : records.createReader()) {
      final String changeType = (String) map.get("change_type");
      // Only "D" in any case marks a row inactive. A null, "I" or any other value gives an active
      // record.
      boolean active = !"D".equalsIgnoreCase(changeType);

      final Long id;
      if (preserveIds) {
        // The cast requires the received id to be a Long, matching the LONG_INT column declared in
        // createReceiver.
        id = (Long) map.get("id");
        if (id == null) {
          throw new NmeExecutionException("Missing id on loaded " + entity.getName() + " record", new Object[0]);
        }
        dupDetIds.addItem(id);
      } else {
        // Without preserveIds, each row takes a fresh id from the accessor, and input ids are
        // ignored.
        id = acc.nextId();
      }

      final INmeBatchMasterRecord rec;
      // With preserveIds alone, a plain new record is still created, just with the input id.
      if (!preserveMetadataColumns && !preserveDuplicateIds) {
        rec = acc.createNewRecord(id, true);
        rec.setActive(active);
      } else {
        // The migrated record gets the full row map and both flags, so it can take metadata and
        // duplicate_id from the input.
        rec = acc.createMigratedRecord(id, active, map, preserveDuplicateIds, preserveMetadataColumns);
      }

      for (INmeMasterColumn col : cols) {
        final String colName = col.getName();
        // A master column missing from the row map sets the value to null.
        rec.setValue(colName, map.get(colName));
      }
      writer.addRecord(rec);
      // Counts every row read, regardless of its change type.
      changeCount++;
    }

    return changeCount;
  }

  @Override
  public Collection<INmeSourceSystem> getAffectedSourceSystems() {
    // Reports every source system of the instance layer, not just those tied to this view.
    return model.getInstanceLayer().getSourceSystems();
  }

  @Override
  public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
    return this;
  }

  @Override
  public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(final INmeBatchTransaction tran, final INmeInstanceEntity entity) {
    // Thrown on any call, whatever the transaction or entity.
    throw new UnsupportedOperationException("InitialMasterLoad does not support conflict resolution and thus does not support parallel-write!");
  }

  //initial master load runs in no-match mode only when preserving duplicate IDs

  @Override
  public boolean isNoMatchMode() {
    // Because preserveDuplicateIds requires preserveIds, no-match mode always implies that the
    // input ids are kept.
    return preserveDuplicateIds;
  }
}
