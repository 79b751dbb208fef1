/*
 * Loads a batch of stream messages into the model's instance entities as a delta. The transformer
 * turns messages into per-entity record maps, and each record is matched against stored records by
 * origin and source id, then created, updated, deactivated or deleted. process runs this
 * synchronously through the executor as one task whose prepare step calls prepareData, which fills
 * a receiver and then runs prepareEntity for each configured entity. The entity-to-columns map
 * built at construction is shared with the nested restart provider, which applies the same upsert
 * rules when the task coordinator restarts records. start and stop only forward to the
 * transformer.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.stream.INmeStreamLoaderConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.engine.stream.DeltaLoad;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeInstanceDataReceiver;
import com.garnolor.nme.internal.engine.batch.load.BatchLoadTransactionWrapper;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class NmeStreamDeltaLoad implements INmeStreamLoaderConfig.INmeStreamLoader {
    private final String name;
    private final String typeIdName;
    private final INmeDataModel model;
    private final INmeExecutor executor;
    /**
     * Entities this loader writes, each mapped to the source columns copied from a message; the
     * keys also decide which entities get receiver storage and a restart processor.
     */
    private final Map<INmeInstanceEntity, Collection<INmeInstanceColumn>> instanceTypes;
    private final INmeStreamMessageTransformerConfig.INmeStreamMessageTransformer transformer;
    private final SourceDeletionStrategy deletionStrategy;
    private final NmeStreamRestartRecordProcessorProvider restarter;

    public NmeStreamDeltaLoad(DeltaLoad config, String name, INmeDataModel model, INmeExecutor executor, INmeConfigContext configCtx) throws NmeConfigException {
        this.name = name;
        // Task type id placed in the task metadata, e.g. name "orders" gives "stream.orders".
        typeIdName = "stream." + name;
        this.model = model;
        this.executor = executor;
        // Output names from the transformer are resolved against the instance layer; an unknown
        // name yields an empty Optional rather than null.
        transformer = config.getTransformer().createTransformer(outputName -> Optional.ofNullable(model.getInstanceLayer().getEntity(outputName)), configCtx);
        deletionStrategy = config.getSourceDeletionStrategy();
        // Must run after name is assigned, since its error messages use it, and before the
        // restarter is built, because the restarter keeps this same map.
        instanceTypes = computeInstanceTypes(config, model, configCtx);
        restarter = new NmeStreamRestartRecordProcessorProvider(instanceTypes, deletionStrategy);
    }

    /**
     * With no entity list in the config, every instance-layer entity is loaded with all its source
     * columns. Otherwise each listed entity must exist, and its listed columns are validated
     * through NmeModelUtil; a model error becomes an NmeConfigException naming the entity and the
     * loader. An entity listed twice keeps the columns of its last entry, and an empty list yields
     * an empty map, so nothing is loaded.
     */
    private Map<INmeInstanceEntity, Collection<INmeInstanceColumn>> computeInstanceTypes(DeltaLoad config, INmeDataModel model, INmeConfigContext configCtx) throws NmeConfigException {
        if (config.getEntities() == null) {
            return model.getInstanceLayer().getEntities().stream().collect(Collectors.toMap(type -> type, INmeInstanceEntity::getSourceColumns));
        } else {
            Map<INmeInstanceEntity, Collection<INmeInstanceColumn>> types = new HashMap<>();
            for (DeltaLoad.NmeDeltaEntityConfig entityConfig : config.getEntities()) {
                INmeInstanceEntity type = model.getInstanceLayer().getEntity(entityConfig.getName());
                NmeConfigUtil.assertNotNull(type, MessageFormat.format("Unknown entity ''{0}'' in ''{1}''", entityConfig.getName(), name), configCtx);
                try {
                    types.put(type, NmeModelUtil.getValidSourceColumns(type, entityConfig.getColumns()));
                } catch (NmeException ex) {
                    throw new NmeConfigException(configCtx, MessageFormat.format("Invalid config for entity ''{0}'' in stream loader ''{1}''", type.getName(), name), ex);
                }
            }
            return types;
        }
    }

    @Override
    public void start() throws NmeException {
        transformer.start();
    }

    @Override
    public void stop() throws NmeException {
        transformer.stop();
    }

    @Override
    public void process(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages) throws NmeException {
        // The task runs under the stream identity with a "streaming" source, typed RW_WS and
        // tagged CONSOLIDATION.
        NmeTaskSource tsrc = new NmeTaskSource("streaming", NmeStreamIdentity.INSTANCE);
        NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeIdName, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
        // The restarter is handed to the runnable base so that restarted records follow the same
        // rules as upsertRecords.
        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model, restarter) {
            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction);
                prepareData(messages, bTran, progress.createSubtask("Processing data"));
            }
        };
        // Blocks until the task ends; any result code other than OK is rethrown as an
        // NmeExecutionException carrying the code and the task's exception message.
        NmeTaskResult res = executor.invokeSync(nmd, run);
        if (res.getResultCode() != NmeTaskResultCode.OK) {
            throw new NmeExecutionException("Failed to execute task (" + res.getResultCode() + ") - " + res.getExceptionMessage(), new Object[0]);
        }
    }

    /**
     * Two phases under one progress reporter: the transformer first writes every message into
     * per-entity generic storage created from the transaction, then change detection runs entity
     * by entity against the stored data.
     */
    private void prepareData(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        NmeGeneralDataReceiver receiver = NmeInstanceDataReceiver.builder(transaction::createGenericStorage, instanceTypes.keySet()).build();
        try {
            progress.taskStarted();
            INmeProgressReporter prDataAcquisition = progress.createSubtask("Data acquisition");
            prDataAcquisition.taskStarted();
            transformer.transform(messages, receiver);
            prDataAcquisition.taskFinished();
            INmeProgressReporter deltaProgress = progress.createSubtask("Change detection");
            deltaProgress.taskStarted();
            for (INmeInstanceEntity type : instanceTypes.keySet()) {
                INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(type.getName());
                prepareEntity(type, transaction, records, deltaProgress.createSubtask(type.getName()));
            }
            deltaProgress.taskFinished();
            progress.taskFinished();
        } finally {
            // The receiver's storage is disposed even when transformation or change detection
            // fails.
            receiver.dispose();
        }
    }

    /**
     * Records are deduplicated by origin and source id, then read twice: once to queue a lookup
     * per source_id in the ordered in-list, and once to upsert them against the matches. Both
     * passes read the same decorated storage in the same order, which is what lets upsertRecords
     * find each record's matches by its position.
     */
    private void prepareEntity(INmeInstanceEntity type, INmeBatchTransaction transaction, INmeRecordStorage<Map<String, Object>> records, INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(type);
        // Lookup keyed on source_id, with no extra filter, over SearchScope.ALL.
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", Collections.emptyMap(),
                SearchScope.ALL);
        try {
            records = new NmeDeduplicatedStreamStorageDecorator<>(records, NmeStreamDeltaLoad::getOriginSourceId,
                    NmeStreamDeltaLoad::resolveDuplicate);
            readRecords(records, inList);
            upsertRecords(acc.getRecordHolder(), type, acc, records, inList);
            // Reports the record holder's count against the deduplicated input size, e.g. "3
            // change(s), 10 record(s) in".
            progress.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in",
                    acc.getRecordHolder().getRecordCount(), records.getSize()));
        } finally {
            progress.taskFinished();
            // The in-list is disposed after progress ends, whether or not the upsert succeeded.
            inList.dispose();
        }
    }

    /**
     * Walks the deduplicated records in reader order and passes to the writer only the records
     * that end up dirty.
     */
    private void upsertRecords(INmeRecordHolder<INmeBatchInstanceRecord> currentRecordHolder, INmeInstanceEntity type, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, INmeOrderedInList<INmeBatchInstanceRecord> inList) throws NmeException {
        INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = currentRecordHolder.openWriter();
        // Position of the current record in the reader, matching the order in which readRecords
        // queued the lookups.
        long index = 0L;

        for (Map<String, Object> recordData : recStorage.createReader()) {
            String origin = (String) recordData.get("origin");
            INmeOriginId originId = type.getOriginIdByName(origin);
            String srcId = (String) recordData.get("source_id");
            String changeType = (String) recordData.get("change_type");
            // Only change_type "D", in any letter case, marks a deletion; null or any other value
            // keeps the record active.
            boolean active = changeType == null || !"D".equalsIgnoreCase(changeType);
            long currentIndex = index;
            // The index advances for every record, skipped ones included, so later records stay
            // aligned with their lookup requests.
            ++index;
            INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, currentIndex, originId);
            if (rec == null) {
                // A deletion with no stored counterpart is dropped, since there is nothing to
                // delete.
                if (!active) {
                    continue;
                }

                rec = acc.createNewRecord(originId, srcId);
            } else {
                // Only the DELETE strategy deletes the stored record; under any other strategy a
                // deletion just marks it inactive, and a non-deletion always undeletes it.
                if (deletionStrategy == SourceDeletionStrategy.DELETE && !active) {
                    rec.delete();
                } else {
                    rec.undelete();
                }

                rec.setActive(active);
            }

            Date sourceTimestamp = (Date) recordData.get("source_timestamp");
            // When the timestamp check fails, the record is skipped and never written, even though
            // its deleted and active flags were already changed above.
            if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                continue;
            }

            // A deactivated record keeps its stored values; an active one takes every configured
            // column from the message, and a missing key sets the column to null.
            if (rec.isActive()) {
                for (INmeInstanceColumn col : instanceTypes.get(type)) {
                    String colName = col.getName();
                    rec.setValue(colName, recordData.get(colName));
                }
            }

            if (rec.isDirty()) {
                writer.addRecord(rec);
            }
        }

        writer.close();
    }

    /**
     * Returns the first stored record matched at this lookup position whose origin id is the same
     * instance (reference comparison) as the message's, or null.
     */
    private INmeBatchInstanceRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList, long index, INmeOriginId origin) throws NmeException {
        for (INmeBatchInstanceRecord rec : matchedList.getItems(index)) {
            if (rec.getOriginId() == origin) {
                return rec;
            }
        }

        return null;
    }

    /**
     * Queues one lookup per record; the request order defines the indexes that upsertRecords uses
     * later.
     */
    private void readRecords(INmeRecordStorage<Map<String, Object>> records, INmeOrderedInList<INmeBatchInstanceRecord> inList) throws NmeException {
        for (Map<String, Object> recordData : records.createReader()) {
            String srcId = (String) recordData.get("source_id");
            inList.addRequest(srcId);
        }
    }

    /**
     * Deduplication key, e.g. origin "crm" and source_id "42" give "crm:42"; a null part appears
     * as the text null.
     */
    public static String getOriginSourceId(Map<String, Object> recordData) {
        String srcId = (String) recordData.get("source_id");
        String origin = (String) recordData.get("origin");
        return origin + ":" + srcId;
    }

    /**
     * Merges two records sharing a key. A null first yields second. A record without a timestamp
     * loses to one that has it, and if both lack one, second wins. Equal timestamps also keep
     * second, e.g. first at 10:00 and second at 09:30 keeps first, while both at 10:00 keeps
     * second.
     */
    public static Map<String, Object> resolveDuplicate(Map<String, Object> first, Map<String, Object> second) {
        // prefer source timestamp, discard the duplicate with the earlier timestamp
        if (first == null) {
            return second;
        } else {
            Date firstStst = (Date) first.get("source_timestamp");
            Date secondStst = (Date) second.get("source_timestamp");
            if (firstStst == null) {
                return second;
            } else if (secondStst == null) {
                return first;
            } else {
                return secondStst.compareTo(firstStst) >= 0 ? second : first;
            }
        }
    }

    /**
     * Gives the coordinator one processor per entity. Entities outside the loader's map get the
     * RESTART_STORED constant; configured ones get a processor that reapplies the stream upsert
     * rules to a restarted record.
     */
    private static class NmeStreamRestartRecordProcessorProvider implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {
        private final Map<INmeInstanceEntity, Collection<INmeInstanceColumn>> columnMap;
        private final SourceDeletionStrategy deletionStrategy;

        public NmeStreamRestartRecordProcessorProvider(Map<INmeInstanceEntity, Collection<INmeInstanceColumn>> instanceTypes, SourceDeletionStrategy deletionStrategy) {
            this.deletionStrategy = deletionStrategy;
            columnMap = instanceTypes;
        }

        @Override
        public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
            Collection<INmeInstanceColumn> cols = columnMap.get(entity);
            return cols == null ? INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor.RESTART_STORED : new NmeStreamRestartRecordProcessor(tran, entity, cols);
        }

        private class NmeStreamRestartRecordProcessor implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
            private final INmeBatchInstanceAccessor acc;
            private final Collection<INmeInstanceColumn> cols;

            public NmeStreamRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity type, Collection<INmeInstanceColumn> cols) throws NmeException {
                acc = tran.getInstanceAccessor(type);
                this.cols = cols;
            }

            /**
             * Merges a restarted record into the stored one. With no stored record, an inactive
             * restarted record yields null, and an active one becomes a new record keyed by its
             * origin and its source_id value.
             */
            @Override
            public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) throws NmeException {
                if (storedRecord == null) {
                    if (!restartedRecord.isActive()) {
                        return null;
                    }

                    storedRecord = acc.createNewRecord(restartedRecord.getOriginId(), (String) restartedRecord.getValue("source_id"));
                } else {
                    // Unlike upsertRecords, the timestamp check runs before any flag changes here,
                    // so a stale restarted record leaves the stored one untouched.
                    if (!storedRecord.checkAndUpdateSourceTimestamp(restartedRecord.getMetadata().getSourceTimestamp())) {
                        return null;
                    }

                    if (deletionStrategy == SourceDeletionStrategy.DELETE && restartedRecord.isDeleted()) {
                        storedRecord.delete();
                    } else {
                        storedRecord.undelete();
                    }

                    storedRecord.setActive(restartedRecord.isActive());
                }

                if (storedRecord.isActive()) {
                    for (INmeInstanceColumn col : cols) {
                        storedRecord.setValue(col.getName(), restartedRecord.getValue(col.getName()));
                    }
                }

                // Metadata is refreshed, and the record returned, only when the merge changed
                // something; otherwise null is returned.
                if (storedRecord.isDirty()) {
                    storedRecord.updateMetadataFromSourceStatus();
                    return storedRecord;
                } else {
                    return null;
                }
            }
        }
    }
}
