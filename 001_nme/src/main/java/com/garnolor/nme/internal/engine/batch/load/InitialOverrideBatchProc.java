/*
 * Loads initial override data into either instance-layer entities or master-view entities in one
 * batch transaction; which kind depends on the constructor used, and it is recorded by whether
 * masterView is null. The data source first pushes rows into a receiver whose tables carry an "id"
 * column plus a value column, an "o_" column and an "a_" flag column for each override column.
 * Then, for each entity that received rows, the ids are checked for duplicates and looked up as
 * persisted records in row order. A kind-specific processor copies the flagged values onto each
 * record, and a writer stores it. Parallel-write restart is refused.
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
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeOverridableRecord;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.InitialInstanceOverrideOperation;
import com.garnolor.nme.engine.batch.InitialMasterOverrideOperation;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Processor performing the initial load of overrides.
 */
public class InitialOverrideBatchProc implements INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor,
		INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {

	private final String name;
	private final INmeDataModel model;
	private final boolean preserveMetadataColumns;
	/**
	 * Null means instance mode; processEntity tests this field to choose between the instance and
	 * master record processors.
	 */
	private final INmeMasterView masterView; //optional
	private final INmeBatchLoadDataSource dataProvider;

	/**
	 * Drives both the receiver's table layout and the processing loop: all instance-layer entities
	 * in instance mode, or the master view's entities in master mode.
	 */
	private final Collection<? extends INmeOverridableEntity> entities;


	public InitialOverrideBatchProc(InitialInstanceOverrideOperation bean,
									INmeDataModel model, INmeConfigContext ctx)
			throws NmeException
	{
		name = bean.getName();
		this.model = model;
		preserveMetadataColumns = bean.isPreserveMetadataColumns();
		// Must stay null here, since a non-null masterView would make processEntity treat instance
		// entities as master entities.
		masterView = null;

		dataProvider = bean.getDataProvider().createBatchInterface(createInstanceModelValidator(), ctx);

		entities = model.getInstanceLayer().getEntities();
	}


	public InitialOverrideBatchProc(InitialMasterOverrideOperation bean,
									INmeDataModel model, INmeConfigContext ctx)
			throws NmeException
	{
		name = bean.getName();
		this.model = model;
		preserveMetadataColumns = bean.isPreserveMetadataColumns();
		// The view is looked up by name and asserted to exist before the validator is built,
		// because that validator reads masterView on every call.
		masterView = model.getMasterModel().getMasterView(bean.getMasterView());
		NmeConfigUtil.assertNotNull(masterView, "Master view " + bean.getMasterView() + " does not exist", ctx);

		dataProvider = bean.getDataProvider().createBatchInterface(createMasterModelValidator(), ctx);

		entities = masterView.getEntities();
	}




	@Override
	public String getName() {
		return name;
	}


	private INmeBatchLoadDataSourceConfig.IModelValidator createInstanceModelValidator() {
		// Accepts an entity name only if the instance layer knows it; the lookup runs each time
		// the data source asks.
		return t -> model.getInstanceLayer().getEntity(t) != null;
	}

	private INmeBatchLoadDataSourceConfig.IModelValidator createMasterModelValidator() {
		return t -> masterView.getEntity(t) != null;
	}



	//fully open processing
	@Override
	public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException {
		// Always full access, whatever the transaction.
		return NmeBatchPersistenceAccessMode.FULL_ACCESS;
	}

	@Override
	public boolean getPreserveMetadataColumns() {
		return preserveMetadataColumns;
	}



	@Override
	public final void execute(Map<String, String> parameters, INmeBatchTransaction transaction,
			INmeProgressReporter progress) throws NmeException
	{
		// Created before the try so the finally block can dispose it even if acquisition or
		// processing throws.
		INmeReadableBatchLoadDataReceiver receiver = createReceiver(transaction);
		try {
			//[1] download the data from the context receiving the records into the storage
			dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));

			//[2] apply override
			INmeProgressReporter deltaProgress = progress.createSubtask("Data preparation");
			deltaProgress.taskStarted();
			processResult(receiver, transaction, deltaProgress);
			deltaProgress.taskFinished();

		} finally {
			receiver.dispose();
		}
	}


	private NmeGeneralDataReceiver createReceiver(INmeBatchTransaction transaction) {
		// Per entity, registers a long "id" and three columns per override column: the value with
		// its type, "o_" with the same type, and an "a_" boolean flag; a column "name" yields
		// name, o_name and a_name.
		NmeGeneralDataReceiver.DataReceiverBuilder receiverBuilder = NmeGeneralDataReceiver.builder(transaction::createGenericStorage);
		for (INmeOverridableEntity entity : entities) {
			receiverBuilder.addReceivedColumn(entity, "id", EntityColumnType.LONG_INT);
			for (INmeColumnBase column : entity.getOverrideColumns()) {
				receiverBuilder.addReceivedColumn(entity, column.getName(), column.getType());
				receiverBuilder.addReceivedColumn(entity, "o_" + column.getName(), column.getType());
				receiverBuilder.addReceivedColumn(entity, "a_" + column.getName(), EntityColumnType.BOOLEAN);
			}
		}
		return receiverBuilder.build();
	}


	protected void processResult(INmeReadableBatchLoadDataReceiver rec,
								 INmeBatchTransaction transaction, INmeProgressReporter progressReporter)
			throws NmeException
	{
		for (INmeOverridableEntity entity : entities) {
			INmeRecordStorage<Map<String, Object>> records = rec.getRecords(entity.getName());

			// Entities with no received rows get no progress subtask and no database lookup.
			if (records.getSize() == 0) {
				continue;
			}

			INmeProgressReporter prEntity = progressReporter.createSubtask(entity.getName());
			prEntity.taskStarted();

			long realDeltaSize = processEntity(records, entity, transaction);
			// The detail shows the input count only when it differs from the count returned; for 5
			// rows with 5 applied, it reads "5 change(s)".
			if (realDeltaSize == records.getSize()) {
				prEntity.setDetail( MessageFormat.format("{0} change(s)", realDeltaSize) );
			} else {
				prEntity.setDetail( MessageFormat.format("{0} change(s), {1} record(s) in", realDeltaSize, records.getSize()) );
			}
			prEntity.setVolumeMeasure(records.getSize());
			prEntity.taskFinished();
		}
	}


	/**
	 * processEntity calls apply, which builds the in-list and runs updateRecords, and then close
	 * in a finally block; processRecord changes one matched record from its row before it is
	 * written.
	 */
	interface RecordProcessor {
		public long apply(INmeRecordStorage<Map<String, Object>> records, INmeDuplicateDetector<Long> dupDetIds) throws NmeException;
		public void close() throws NmeException;
		public void processRecord(INmeOverridableRecord record, Map<String, Object> dataMap, List<String> columnNames) throws NmeException;
	}

	private class MasterRecordProcessor implements RecordProcessor {
		private final INmeMasterEntity entity;
		private final INmeBatchMasterAccessor masterAccessor;
		private final INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer;
		private INmeOrderedInList<INmeBatchMasterRecord> inList;

		public MasterRecordProcessor(INmeMasterEntity entity, INmeBatchTransaction transaction) throws NmeException {
			this.entity = entity;
			this.masterAccessor = transaction.getMasterAccessor(entity);
			this.writer = masterAccessor.getRecordHolder().openWriter();
		}

		@Override
		public long apply(INmeRecordStorage<Map<String, Object>> records, INmeDuplicateDetector<Long> dupDetIds) throws NmeException {
			// Kept in a field so close can dispose it together with the writer.
			this.inList = masterAccessor.createOrderedDbInList("id", SearchScope.ALL);
			return updateRecords(inList, records, writer, entity, dupDetIds, this);
		}

		@Override
		public void processRecord(INmeOverridableRecord record, Map<String, Object> dataMap, List<String> columnNames) throws NmeException {
			for (String columnName : columnNames) {
				// Only a Boolean TRUE flag applies the column; a null or false flag leaves it
				// unchanged.
				Object overrideIndicator = dataMap.get("a_" + columnName);
				if (Boolean.TRUE.equals(overrideIndicator)) {
					// The "eng_active" column goes to the dedicated active override, and its value
					// must be a Boolean or the cast fails; other columns are set as generic
					// overrides with the raw value.
					if ("eng_active".equals(columnName)) {
						record.setActiveOverride((Boolean) dataMap.get(columnName));
					} else {
						record.setOverride(columnName, dataMap.get(columnName));
					}
				}
			}
		}

		@Override
		public void close() throws NmeException {
			writer.close();
			DisposableHolder.safeDispose(inList);
		}

	}

	/**
	 * Unlike the master processor, this one restores original values from the "o_" columns instead
	 * of setting override values.
	 */
	private class InstanceRecordProcessor implements RecordProcessor {
		private final INmeInstanceEntity entity;
		private final INmeBatchInstanceAccessor instanceAccessor;
		private final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer;
		private INmeOrderedInList<INmeBatchInstanceRecord> inList;

		public InstanceRecordProcessor(INmeInstanceEntity entity, INmeBatchTransaction transaction) throws NmeException {
			this.entity = entity;
			this.instanceAccessor = transaction.getInstanceAccessor(entity);
			this.writer = instanceAccessor.getRecordHolder().openWriter();
		}

		@Override
		public long apply(INmeRecordStorage<Map<String, Object>> records, INmeDuplicateDetector<Long> dupDetIds) throws NmeException {
			// Searches with an empty filter map over the whole scope, so only the requested ids
			// narrow the result.
			this.inList = instanceAccessor.createOrderedDbInList("id", Collections.emptyMap(), SearchScope.ALL);
			return updateRecords(inList, records, writer, entity, dupDetIds, this);
		}

		@Override
		public void processRecord(INmeOverridableRecord record, Map<String, Object> dataMap, List<String> columnNames) throws NmeException {
			for (String columnName : columnNames) {

				Object overrideIndicator = dataMap.get("a_" + columnName);
				if (Boolean.TRUE.equals(overrideIndicator)) {
					record.setOriginalValue(columnName, dataMap.get("o_" + columnName));
				}
			}
		}

		@Override
		public void close() throws NmeException {
			writer.close();
			DisposableHolder.safeDispose(inList);
		}

	}


	private long processEntity(INmeRecordStorage<Map<String, Object>> records, INmeOverridableEntity entity,
			INmeBatchTransaction transaction) throws NmeException
	{
		// Created fresh for each entity, so ids only need to be unique within one entity.
		INmeDuplicateDetector<Long> dupDetIds = transaction.createLongDuplicateDetector();

		RecordProcessor recordProcessor = masterView == null
				? new InstanceRecordProcessor(entity.adapt(INmeInstanceEntity.class), transaction)
				: new MasterRecordProcessor(entity.adapt(INmeMasterEntity.class), transaction)
				;

		try {
			long count = recordProcessor.apply(records, dupDetIds);
			// Duplicates are reported only after apply has returned, so matched records may
			// already have been passed to the writer.
			if (dupDetIds.hasDuplicates()) {
				throw new NmeExecutionException("Duplicate id in entity " + entity.getName() + ": " + dupDetIds.getDetectedDuplicate());
			}
			return count;
		} finally {
			DisposableHolder.safeDispose(dupDetIds);
			recordProcessor.close();
		}
	}

	private <RECORD extends INmeOverridableRecord> long updateRecords(INmeOrderedInList<RECORD> inList,
			INmeRecordStorage<Map<String, Object>> records, INmeRecordHolder.INmeRecordWriter<RECORD> writer,
			INmeOverridableEntity entity, INmeDuplicateDetector<Long> dupDetIds, RecordProcessor recordProcessor)
			throws NmeException
	{
		// The storage is read twice: once here to register every id, and again below to apply
		// values, so both readers must return rows in the same order.
		fillInlist(records, entity, dupDetIds, inList);

		List<String> columnNames = entity.getOverrideColumns()
				.stream()
				.map(NmeOverrideColumn::getName)
				.collect(Collectors.toList())
				;

		// The counter i pairs each row with the request added for it in fillInlist; rows with ids
		// 7 then 3 take matched items 0 and 1 respectively.
		INmeOrderedInList.INmeMatchedInList<RECORD> matched = inList.getMatched(true);
		long i = 0;
		for(Map<String, Object> map : records.createReader()) {
			// The id cannot be null here, because fillInlist has already thrown on a null id.
			long id = (Long) map.get("id");
			RECORD record = matched.getFirstItem(i++);

			// A row whose id has no persisted record stops the whole load instead of being
			// skipped.
			if (record == null) {
				throw new NmeException(String.format("Record does not exist for applied original value. Entity: %s, id: %d  ", entity, id));
			}

			recordProcessor.processRecord(record, map, columnNames);

			writer.addRecord(record);
		}

		// Equals the number of rows read, since any row without a record throws.
		return i;
	}

	private void fillInlist(INmeRecordStorage<Map<String, Object>> records, INmeOverridableEntity entity,
			INmeDuplicateDetector<Long> dupDetIds, INmeOrderedInList<?> inList) throws NmeException
	{
		//process records
		for(Map<String, Object> map : records.createReader()) {
			// Ids are registered in row order, and a repeated id is still added to both the
			// detector and the in-list; processEntity raises the duplicate after apply.
			Long id = (Long) map.get("id");
			if (id == null) {
				throw new NmeException(String.format("'%s' column missing in initial load override. Entity: %s, id: %d", "id", entity, id));
			}

			dupDetIds.addItem(id);
			inList.addRequest(id);
		}
	}


	//---- support for restart & parallel write processing
	@Override
	public Collection<INmeSourceSystem> getAffectedSourceSystems() {
		// Returns every instance-layer source system, even in master mode.
		return model.getInstanceLayer().getSourceSystems();
	}

	@Override
	public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
		return this;
	}

	@Override
	public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran,
			INmeInstanceEntity entity)
	{
		// Any coordinator asking for a restart processor gets an exception, so this load cannot
		// run with parallel writes.
		throw new UnsupportedOperationException("InitialOverrideLoad does not support conflict resolution and thus does not support parallel-write!");
	}

	@Override
	public boolean isNoMatchMode() {
		// Always false.
		return false;
	}

}
