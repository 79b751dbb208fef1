/*
 * Loads manual matching requests from a configured data source and applies them to instance
 * entities through a steward inside a batch transaction. The constructor works out which matchings
 * apply to each instance entity. execute then declares a column layout for every entity that has a
 * match action and lets the data source fill a receiver. Next, upsertData walks those entities,
 * and processEntity turns each record into a steward request chosen by its operation column before
 * running the steward once per entity. The same per-entity matching lists drive restart handling,
 * which copies master id and isolate flag values from a re-executed record onto the stored one.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.op.INmeMatchingOperation.INmeMatchingColumns;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.ManualMatchBatchOperation;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver.DataReceiverBuilder;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class is its own restart record processor provider, so restart handling shares the matching
 * lists resolved at construction.
 */
public class ManualMatchBatchProc implements INmeBatchLoadProcessor, INmeRestartRecordProcessorProvider {
    /**
     * Extra input columns. For a merge, the target_ prefix is put in front of each matching's
     * master id column to carry the target master id.
     */
    private static final String XCOL_OPERATION = "operation";
    private static final String XCOL_TARGET_PREFIX = "target_";
    private static final String XCOL_ISOLATE_GROUP_ID = "isolate_group_id";

    private final String name;
    private final INmeBatchLoadDataSource dataProvider;
    private final INmeDataModel model;
    /**
     * Every instance entity of the model gets an entry, which is an empty list when none of its
     * matchings were configured.
     */
    private final Map<INmeInstanceEntity, List<INmeMatchingColumns>> supportedMatchings;

    /**
     * Input operation names are resolved with valueOf, so records must spell these constants
     * exactly.
     */
    private enum NmeManualMatchOperation {
        MERGE_INSTANCE, SPLIT, REMATCH_INSTANCE, ISOLATE_GROUP, UN_ISOLATE_GROUP
    }

    public ManualMatchBatchProc(ManualMatchBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        this.model = model;

        NmeConfigUtil.assertNotNull(bean.getName(), "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(bean.getDataProvider(), "dataProvider must be present", ctx);

        this.name = bean.getName();
        // The data source is limited to names that resolve to an instance entity of the model.
        this.dataProvider = bean.getDataProvider().createBatchInterface(t -> model.getInstanceLayer().getEntity(t) != null, ctx);

        Set<String> configuredMatchings = new HashSet<>();
        Set<String> allKnownMatchings = model.getAllMatchingNames();
        if (bean.getMatchings() == null) { // no specific matchings given - take all matching from model
            configuredMatchings.addAll(model.getAllMatchingNames());
        } else {
            for (String m : bean.getMatchings()) {
                // Each listed name must be known to the model, and a name listed twice collapses
                // into the set.
                NmeConfigUtil.assertTrue(allKnownMatchings.contains(m), "Unknown matching " + m + " in batch operation " + this.name, ctx);
                configuredMatchings.add(m);
            }
        }
        supportedMatchings = new HashMap<>();
        // Example: with only "m1" configured, an entity with matchings m1 and m2 maps to [m1], and
        // an entity with only m2 maps to [].
        for (INmeInstanceEntity type : this.model.getInstanceLayer().getEntities()) {
            List<INmeMatchingColumns> matchingList = new ArrayList<>();
            for (INmeMatchingColumns matching : type.getMatchings()) {
                if (configuredMatchings.contains(matching.getName())) {
                    matchingList.add(matching);
                }
            }
            supportedMatchings.put(type, matchingList);
        }
    }

    @Override
    public Collection<INmeSourceSystem> getAffectedSourceSystems() {
        // for now - everything possible; it may be possible to analyze matchings involved based on properties defined in the data model
        return model.getInstanceLayer().getSourceSystems();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) {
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
    public void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        NmeGeneralDataReceiver receiver = null;
        try {
            // Receiver storage is created through the transaction's generic storage factory.
            DataReceiverBuilder builder = NmeGeneralDataReceiver.builder(transaction::createGenericStorage);

            // collect columns that will be needed
            for (INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
                if (entity.getMatchAction() == null) {// not under our auspices
                    continue;
                }
                Map<String, EntityColumnType> typeMap = new ListMap();
                typeMap.put(XCOL_OPERATION, EntityColumnType.STRING);
                // Every handled entity gets operation, id and isolate group id columns. Each
                // supported matching adds its master id column plus a target copy, so master id
                // column "mid" yields "mid" and "target_mid".
                typeMap.put("id", EntityColumnType.LONG_INT);
                typeMap.put(XCOL_ISOLATE_GROUP_ID, EntityColumnType.LONG_INT);
                List<INmeMatchingColumns> matchingList = supportedMatchings.get(entity);
                for (INmeMatchingColumns mc : matchingList) {
                    typeMap.put(mc.getMasterIdColumn(), EntityColumnType.LONG_INT);
                    typeMap.put(XCOL_TARGET_PREFIX + mc.getMasterIdColumn(), EntityColumnType.LONG_INT);
                }
                builder.putTypeMap(entity.getName(), typeMap);
            }
            receiver = builder.build();
            // Loading starts only after the data source has finished filling the receiver.
            dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));
            upsertData(receiver, transaction, progress.createSubtask("Data loading"));
        } finally {
            // Runs even when acquisition or loading throws. The receiver is still null here if
            // building it failed.
            DisposableHolder.safeDispose(receiver);
        }
    }

    private void upsertData(INmeReadableBatchLoadDataReceiver rec, INmeBatchTransaction transaction, INmeProgressReporter progressReporter) throws NmeException {
        progressReporter.taskStarted();
        for (INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
            if (entity.getMatchAction() == null) {// not under our auspices
                continue;
            }
            INmeProgressReporter subReporter = progressReporter.createSubtask(entity.getName());
            subReporter.taskStarted();
            INmeRecordStorage<Map<String, Object>> records = rec.getRecords(entity.getName());
            // An empty entity is marked finished with detail SKIPPED, and no steward is created
            // for it.
            if (records.getSize() == 0) { // skip empty datasets
                subReporter.taskFinished();
                subReporter.setDetail("SKIPPED");
                continue;
            }
            // The reported count is the accessor's record count taken after the steward has run.
            long count = processEntity(records, entity, transaction);
            subReporter.setDetail(MessageFormat.format("{0} request(s) in, {1} change(s)", records.getSize(), count));
            subReporter.taskFinished();
        }
        progressReporter.taskFinished();
    }

    private long processEntity(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity entity, INmeBatchTransaction transaction) throws NmeException {

        // Its record count is read only after steward.execute and becomes the value this method
        // returns.
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity); // only for stats
        // One steward per entity collects every request and applies them all together in execute.
        INmeSteward steward = NmeSteward.create(transaction);

        // SPLIT records that share an isolate group id are gathered here and split as one group
        // after all records are read.
        Map<Long, List<Long>> isolateGroups = new HashMap<>();
        List<INmeMatchingColumns> matchingList = supportedMatchings.get(entity);

        for (Map<String, Object> map : records.createReader()) {
            String opTypeName = (String) map.get(XCOL_OPERATION);
            if (opTypeName == null) {
                throw new NmeExecutionException("Missing operation on " + entity.getName() + " record");
            }
            // A name outside the enum makes valueOf throw IllegalArgumentException, which is not
            // wrapped in NmeExecutionException.
            NmeManualMatchOperation operationType = NmeManualMatchOperation.valueOf(opTypeName);
            if (operationType == NmeManualMatchOperation.SPLIT) {
                Long id = extractRequiredLong(entity, map, "id");
                Long groupId = (Long) map.get(XCOL_ISOLATE_GROUP_ID);
                // Without a group id, the record is split on its own straight away.
                if (groupId == null) {
                    steward.addManualSplit(Collections.singletonList(id), matchingList, entity);
                } else {
                    // Example: records with id 5 and 7 that both carry group 3 end up as one split
                    // of [5, 7].
                    List<Long> group = isolateGroups.computeIfAbsent(groupId, k -> new ArrayList<>());
                    group.add(id);
                }
            } else if (operationType == NmeManualMatchOperation.MERGE_INSTANCE) {
                Long id = extractRequiredLong(entity, map, "id");
                Map<String, Long> mids = new HashMap<>();
                // A merge needs a target master id for every supported matching. Any missing
                // target column aborts the entity with NmeExecutionException.
                for (INmeMatchingColumns matching : matchingList) {
                    mids.put(matching.getMasterIdColumn(), extractRequiredLong(entity, map, XCOL_TARGET_PREFIX + matching.getMasterIdColumn()));
                }
                steward.addManualMergeInstance(id, mids, entity);
            } else if (operationType == NmeManualMatchOperation.REMATCH_INSTANCE) {
                Long id = extractRequiredLong(entity, map, "id");
                steward.addManualRematchInstance(Collections.singletonList(id), matchingList, entity);
            } else if (operationType == NmeManualMatchOperation.ISOLATE_GROUP) {
                Long id = extractRequiredLong(entity, map, "id");
                steward.addManualIsolateGroup(Collections.singletonList(id), matchingList, entity);
            } else if (operationType == NmeManualMatchOperation.UN_ISOLATE_GROUP) {
                Long id = extractRequiredLong(entity, map, "id");
                steward.addManualUnIsolateGroup(Collections.singletonList(id), matchingList, entity);
            } else {
                throw new NmeExecutionException("Unknown manual operation type: " + operationType);
            }
        }
        // Grouped splits are added after all per-record requests, in HashMap iteration order of
        // the group ids.
        for (List<Long> group: isolateGroups.values()) {
            steward.addManualSplit(group, matchingList, entity);
        }
        // No request takes effect before this call.
        steward.execute();
        return acc.getRecordHolder().getRecordCount();
    }

    /**
     * A missing or null value throws NmeExecutionException naming the column and the entity, and a
     * non-Long value fails the cast.
     */
    private Long extractRequiredLong(INmeInstanceEntity entity, Map<String, Object> map, String column) throws NmeExecutionException {
        Long l = (Long) map.get(column);
        if (l == null) {
            throw new NmeExecutionException("Missing " + column + " on " + entity.getName() + " record");
        }
        return l;
    }

    @Override
    public INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
        return this;
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) {
        // The processor gets the entity's configured matching list, which is empty for an entity
        // with no configured matchings.
        return new ManualMatchRestartRecordProcessor(supportedMatchings.get(entity));
    }

    /**
     * Modifies the stored record in place and returns that same instance.
     */
    private static class ManualMatchRestartRecordProcessor implements INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
        private final List<INmeMatchingColumns> matchingColumns;

        public ManualMatchRestartRecordProcessor(List<INmeMatchingColumns> matchingColumns) {
            this.matchingColumns = matchingColumns;
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) {
            if (storedRecord == null ) // re-excecution can change results, the record won't make it to result
                return null;
            // not much, just take over matching columns
            for (INmeMatchingColumns mc: matchingColumns) {
                storedRecord.setValue(mc.getMasterIdColumn(), restartedRecord.getValue(mc.getMasterIdColumn())); // insert master ids
                storedRecord.setValue(mc.getIsolateFlagColumn(), restartedRecord.getValue(mc.getIsolateFlagColumn())); // insert isolate flags
            }
            return storedRecord;
        }
    }
}
