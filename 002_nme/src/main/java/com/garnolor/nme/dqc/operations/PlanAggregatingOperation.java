/*
 * Runs a DQC plan that fills the aggregate columns of one instance entity, where records sharing a
 * grouping column value form one group. Online mode feeds the transaction's temporary records to
 * the plan and, when the MATCHING_ID attribute differs from the grouping column, also feeds stored
 * records in the same groups. It then copies output columns back onto the temporary records by id.
 * Batch mode collects every grouping value the holder's records touch, feeds the holder's live
 * records plus existing records of those groups, and writes plan output back. Column lists and the
 * type map are fixed in the constructor, and each run takes a runner from the provider and
 * disposes it in a finally block.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeAggregatingOperation;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;

import java.math.BigInteger;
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
 * Records aggregation operation implemented using DQC plan. 
 *
 */
public class PlanAggregatingOperation implements INmeAggregatingOperation.INmeAggregationAction {
    private final INmeInstanceEntity entity;
    /**
     * Maps each output column name to its type, plus "id" as LONG_INT; it serves as the value
     * schema of the batch output hasher.
     */
    private final Map<String, EntityColumnType> typeMap;
    private IPlanRunnerProvider planRunnerProvider;
    /**
     * Columns copied from each record into the plan input.
     */
    private List<INmeInstanceColumn> inputColumns;
    /**
     * Columns whose previous value is also sent to the plan, under the name returned by
     * getOldValueColumn.
     */
    private List<INmeInstanceColumn> oldValueColumns;
    /**
     * AGGREGATE-origin columns that the plan must return and that are written back onto records.
     */
    private List<INmeInstanceColumn> outputColumns;
    private final String groupingColumn;
    
    /**
     * Assignment order matters: the locate methods read entity, and createTypeMap iterates
     * outputColumns, so each must already be set.
     */
    public PlanAggregatingOperation(String planFileName, INmeInstanceEntity type, String groupingColumn, INmeConfigContext ctx) throws NmeConfigException {
        this.entity = type;
        this.groupingColumn = groupingColumn;
        this.planRunnerProvider = new ReloadablePlanPool(planFileName, ctx);
        this.inputColumns = locateInputColumns();
        this.oldValueColumns = locateOldValueColumns();
        this.outputColumns = NmeModelUtil.locateOutputColumns(type, InstanceColumnOrigin.AGGREGATE);
        this.typeMap = createTypeMap();
    }
    
    /**
     * Takes columns produced by the source, clean and match stages and their copies; AGGREGATE is
     * not in the set, so the plan never receives the columns it computes as input.
     */
    private List<INmeInstanceColumn> locateInputColumns() {
        Set<InstanceColumnOrigin> origins = new HashSet<>();
        origins.add(InstanceColumnOrigin.SOURCE);
        origins.add(InstanceColumnOrigin.SOURCE_ID);
        origins.add(InstanceColumnOrigin.COPY_SOURCE);
        origins.add(InstanceColumnOrigin.CLEAN);
        origins.add(InstanceColumnOrigin.COPY_CLEAN);
        origins.add(InstanceColumnOrigin.MATCH);
        origins.add(InstanceColumnOrigin.COPY_MATCH);
        return NmeModelUtil.locateInputColumns(entity, origins);
    }

    /**
     * Unlike the input set, AGGREGATE columns qualify here, so the plan can see the previous
     * aggregate values; columns without an old value column are skipped.
     */
    private List<INmeInstanceColumn> locateOldValueColumns() {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (INmeInstanceColumn col : entity.getColumns()) {
            InstanceColumnOrigin or = col.getOrigin();
            if ((or == InstanceColumnOrigin.SOURCE || or == InstanceColumnOrigin.COPY_SOURCE
                    || or == InstanceColumnOrigin.CLEAN || or == InstanceColumnOrigin.COPY_CLEAN
                    || or == InstanceColumnOrigin.MATCH || or == InstanceColumnOrigin.COPY_MATCH
                    || or == InstanceColumnOrigin.AGGREGATE) && col.getOldValueColumn() != null) {
                ret.add(col);
            }
        }
        return ret;
    }

    private Map<String, EntityColumnType> createTypeMap() {
        Map<String, EntityColumnType> typeMap = new HashMap<>();
        for (INmeInstanceColumn col : outputColumns) {
            typeMap.put(col.getName(), col.getType());
        }
        // Put after the output columns, so an output column named "id" would end up typed
        // LONG_INT.
        typeMap.put("id", EntityColumnType.LONG_INT);
        return typeMap;
    }
    
    /**
     * Declares the grouping column as a restart column; the batch prepare step reads its restart
     * value as one more affected group.
     */
    @Override
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns() {
        return new INmeConsolidationAction.NmeRestartColumnPair[] {new INmeConsolidationAction.NmeRestartColumnPair(entity, groupingColumn)};
    }
    
    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
        INmeInstanceAccessor instanceAccessor = trans.getInstanceAccessor(entity);
        Collection<INmeMutableInstanceRecord> temporaryRecords = instanceAccessor.getTemporaryRecords();
        // Returns before taking a runner when there is nothing to aggregate.
        if (temporaryRecords.isEmpty()) return;
        
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            // Maps temporary record id to record; createOutputTemporaryRecord sets entries to null
            // as their output arrives.
            Map<Long,INmeMutableInstanceRecord> recs = new HashMap<>();
            Set<Object> aggColValues = new HashSet<>();
            for (INmeMutableInstanceRecord rec : temporaryRecords) {
                runner.addInputRecord(createStepRecord(rec));
                recs.put(rec.getId(), rec);
                aggColValues.add(rec.getValue(groupingColumn));
            }
            String matchingId = trans.getAttribute(String.class, "MATCHING_ID");
            // When the matching id equals the grouping column, only the temporary records are fed;
            // otherwise stored records of the same groups are added as context for the
            // aggregation.
            if (!matchingId.equals(groupingColumn)) {
                addContextRecords(instanceAccessor, runner, recs.keySet(), aggColValues);
            }
            runner.run();
            createOutputTemporaryRecord(runner, recs);
        } finally {
            // Disposed in finally so the runner is released even when the plan or output checks
            // throw.
            runner.dispose();
        }
    }

    /**
     * Builds one OR search with a parameter per distinct grouping value, e.g. values {A, B} find
     * records whose grouping column is A or B, with no row limit; records whose id is already fed
     * are skipped so each appears only once.
     */
    private void addContextRecords(INmeInstanceAccessor instanceAccessor, IPlanRunner runner,
            Set<Long> ids, Set<Object> aggColValues) throws NmeException {
        NmeSearchParameters search = new NmeSearchParameters(NmeLogicalOperator.OR);
        for (Object aggColValue : aggColValues) {
            search.addParameter(groupingColumn, aggColValue);
        }
        Collection<INmeInstanceRecord> instanceRecords = instanceAccessor.findInstanceRecords(search, 0, Integer.MAX_VALUE);
        for (INmeInstanceRecord instanceRecord : instanceRecords) {
            if (!ids.contains(instanceRecord.getId())) {
                runner.addInputRecord(createStepRecord(instanceRecord));                
            }
        } 
    }

    /**
     * Output rows whose id is not in recs, such as context records, are skipped. A consumed entry
     * stays as a key with a null value, so a later row with the same id passes containsKey but
     * hits the null check. Example: recs {1, 2} and output 1, 3, 1 skip 3 and throw on the second
     * 1; output 1 alone throws afterwards because record 2 is still non-null.
     */
    private void createOutputTemporaryRecord(IPlanRunner runner, Map<Long, INmeMutableInstanceRecord> recs) throws NmeException {
        StepDataRecord sdr;
        while ((sdr = runner.readOutputRecord()) != null) {
            Long id = PlanColumnHelper.getRequiredLong(sdr, "id");
            if (!recs.containsKey(id)) continue;
            INmeMutableInstanceRecord rec = recs.get(id);
            if (rec == null) {
                throw new NmeExecutionException("Duplicate record {0} found in the output of {1}.", id, toString());
            }
            recs.put(id, null);
            for (INmeInstanceColumn col : outputColumns) {
                String colName = col.getName();
                // Each plan value is converted through the column type's fromObject before being
                // set.
                rec.setValue(colName, col.getType().fromObject(sdr.getValue(colName)));
            }
        }
        for (Map.Entry<Long, INmeMutableInstanceRecord> ent : recs.entrySet()) {
            if (ent.getValue() != null) {
                throw new NmeExecutionException("Record {0} not found in output of {1}.", ent.getKey().toString(), toString());
            }
        }
    }
    
    /**
     * Online input carries the standard fields and input columns only; old values are sent only in
     * batch mode.
     */
    private StepDataRecord createStepRecord(INmeInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        return sdr;
    }
    
    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        long inputCount = acc.getRecordHolder().getRecordCount();
        // An empty holder is reported as SKIPPED without taking a runner.
        if (inputCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        
        IPlanRunner runner = planRunnerProvider.getRunner();
        // Holds existing records pulled in as context so they can be revisited after the plan
        // runs; disposed in finally together with the runner.
        INmeRecordStorage<INmeBatchInstanceRecord> loadedRecords = acc.createStorage();
        long loadedCount;
        try {
            loadedCount = insertBatchRecords(runner, trans, loadedRecords, taskExecutionCtx.getPersistenceAccessMode(), progress.createSubtaskDebug("Prepare"));
            INmeProgressReporter progressPlan = progress.createSubtaskDebug("Aggregate plan");
            progressPlan.taskStarted();
            // The task properties are copied into a new map before being passed as plan
            // attributes.
            Map<String, Object> attrs = new HashMap<>(taskExecutionCtx.getProperties());
            runner.run(attrs, taskExecutionCtx);
            progressPlan.taskFinished();
            collectBatchOutput(runner, trans, acc, loadedRecords, progress.createSubtaskDebug("Collect output"));
        } finally {
            loadedRecords.dispose();
            runner.dispose();
        }
        long outCount = acc.getRecordHolder().getRecordCount();
        // Reports holder input, loaded context and holder count after the write, e.g. 5 inputs and
        // 12 loaded records give "5+12=N record(s)", with N read from the holder afterwards.
        progress.setDetail(MessageFormat.format("{0}+{1}={2} record(s)", inputCount, loadedCount, outCount));
        progress.setVolumeMeasure(outCount);
    }
    
    /**
     * Makes two passes over the holder. The first collects every affected grouping value; the
     * second feeds live records. Matched existing records are then fed, stored and counted, and
     * the count is returned.
     */
    private long insertBatchRecords(IPlanRunner runner, INmeBatchTransaction trans,
            INmeRecordStorage<INmeBatchInstanceRecord> loadedRecords,
            NmeBatchPersistenceAccessMode paMode, INmeProgressReporter progressPrepare) throws NmeException {
        progressPrepare.taskStarted();
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        GrouppingValues groupingValues = new GrouppingValues(trans,
                entity.getColumnByName(groupingColumn).getType(), acc, groupingColumn);
        // In-list lookup of already existing records by grouping column value.
        INmeUnorderedInList<INmeBatchInstanceRecord> instInL = acc.createUnorderedDbInList(groupingColumn, SearchScope.EXISTING);
        try {
            for (INmeBatchInstanceRecord rec : acc.getRecordHolder().openReader()) {
                Object groupingValue = makeLongOrString(rec.getValue(groupingColumn));
                Object oldGroupingValue = makeLongOrString(rec.getOldValue(groupingColumn));
                if (groupingValue != null) {
                    groupingValues.addValue(rec, groupingValue);
                }
                // The old value counts when the record left its group, because its current value
                // is null, it is deleted or the value changed. E.g. a move from 7 to 9 adds both,
                // so group 7 is recomputed too; an unchanged live record adds only its current
                // value.
                if (oldGroupingValue != null && (groupingValue == null ||
                rec.isDeleted() || !ObjectUtils.objectsEqual(groupingValue, oldGroupingValue))) {
                    groupingValues.addValue(rec, oldGroupingValue);
                }
                // The restart value of the grouping column also marks a group to recompute.
                Object restartGroupingValue = makeLongOrString(rec.getRestartValue(groupingColumn)); 
                if (restartGroupingValue != null) {
                    groupingValues.addValue(rec, restartGroupingValue);
                }
            }

            // Existing records of the affected groups are requested only in full persistence
            // access mode.
            if (paMode.isFullAccess()) {
                for (Object groupingValue : groupingValues.getDistinctItems()) {
                    instInL.addRequest(groupingValue);
                }
            }
            
            for (INmeBatchInstanceRecord rec : acc.getRecordHolder().openReader()) {
                // Deleted records are not fed to the plan, but their grouping values were
                // collected above, so their former group is still loaded.
                if (rec.isDeleted()) continue;
                runner.addInputRecord(createStepRecord(rec));
                groupingValues.maybeLockRecord(rec);
            }
            
            long loadedCount = 0;
            
            for (INmeBatchInstanceRecord rec : instInL.getMatched()) {
                runner.addInputRecord(createStepRecord(rec));
                loadedRecords.addRecord(rec);
                ++loadedCount;
                groupingValues.maybeLockRecord(rec);
            }
            
            return loadedCount;
        } finally {
            instInL.dispose();
            groupingValues.dispose();
            progressPrepare.taskFinished();
        }
    }
    
    /**
     * Normalizes grouping values for the uniquer and the insert set. Long, Integer and String pass
     * unchanged, BigInteger is narrowed with longValue, which keeps only its low 64 bits, and any
     * other type throws IllegalStateException.
     */
    private static Object makeLongOrString(Object value) {
        if (value == null) return null;
        if (value instanceof Long || value instanceof String || value instanceof Integer) return value;
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        throw new IllegalStateException("Expecting LONG, LONG_INT, INTEGER or STRING but " +
                "found " + value.getClass().getName());
    }
    
    /**
     * The grouping column is set first with its normalized value; if it is also an input column,
     * the input loop overwrites it with the toDqcType value. Old values go under each column's old
     * value column name.
     */
    private StepDataRecord createStepRecord(INmeBatchInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        
        Object groupingValue = makeLongOrString(rec.getValue(groupingColumn));
        sdr.setValue(groupingColumn, groupingValue);
        
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        
        for (INmeInstanceColumn col : oldValueColumns) {
            sdr.setValue(col.getOldValueColumn(), PlanColumnHelper.toDqcType(rec.getOldValue(col.getName())));
        }
        
        return sdr;
    }
    
    /**
     * All plan output is hashed by id before records are visited. Every holder record is then
     * updated and rewritten, while loaded context records are written only when setting the
     * outputs made them dirty. The writer is closed only on success.
     */
    private void collectBatchOutput(IPlanRunner runner, INmeBatchTransaction trans,
            INmeBatchInstanceAccessor instAcc,
            INmeRecordStorage<INmeBatchInstanceRecord> loadedRecords,
            INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        INmeHasher<Long, Map<String, Object>> outputHash = trans.createGenericHasher(EntityColumnType.LONG_INT, typeMap);
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = instAcc.getRecordHolder().openWriter();
        try {
            StepDataRecord sdr;
            while ((sdr = runner.readOutputRecord()) != null) {
                Map<String, Object> map = transformRecord(sdr);
                // The cast holds because transformRecord always stores the id as a Long.
                Long id = (Long) map.get("id");
                outputHash.addTuple(id, map);
            }
            
            for (INmeBatchInstanceRecord record: instAcc.getRecordHolder().openReader()) {
                enhanceRecord(record, outputHash);
                writer.addRecord(record);
            }

            for (INmeBatchInstanceRecord record: loadedRecords.createReader()) { 
                enhanceRecord(record, outputHash);
                if (record.isDirty()) {
                    writer.addRecord(record);
                }
            }
            
            writer.close();
        } finally {
            outputHash.dispose();
            progress.taskFinished();
        }
    }

    /**
     * Converts one plan output row into id plus typed output values; getRequiredLong enforces that
     * the row has an id.
     */
    private Map<String, Object> transformRecord(StepDataRecord rec) {
        Map<String, Object> ret = new HashMap<>();
        Long id = PlanColumnHelper.getRequiredLong(rec, "id");
        ret.put("id", id);
        for (INmeInstanceColumn col : outputColumns) {
            String colName = col.getName();
            ret.put(colName, col.getType().fromObject(rec.getValue(colName)));
        }
        return ret;
    }

    /**
     * Deleted records are left untouched. A live record without output throws. getFirst takes the
     * first tuple for an id, so duplicate output ids are not rejected here as they are in online
     * mode.
     */
    private void enhanceRecord(INmeBatchInstanceRecord record, INmeHasher<Long, Map<String, Object>> outputHash) throws NmeException {
        if (record.isDeleted()) return;
        Map<String, Object> recData = outputHash.getFirst(record.getId());
        if (recData == null) {
            throw new NmeExecutionException("Record {0} not found in output of {1}.", record, toString());
        }
        for (INmeInstanceColumn col : outputColumns) {
            String colName = col.getName();
            record.setValue(colName, recData.get(colName));
        }
    }

    @Override
    public Set<String> getProvidedActions() {
        // The action id is the entity name joined with the AGGREGATE origin.
        return Collections.singleton(entity.getName() + "." + InstanceColumnOrigin.AGGREGATE);
    }

    /**
     * Requires the creating action of every input column, skipping columns for which no action is
     * returned.
     */
    @Override
    public Set<String> getRequiredActions() {
        Set<String> ret = new HashSet<>();
        for (INmeInstanceColumn col : inputColumns) {
            String actionId = NmeActionUtil.getColumnCreationAction(entity, col);
            if (actionId != null) ret.add(actionId);
        }
        return ret;
    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        return Collections.emptyList();
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.singletonList((INmeEntityBase) entity);
    }
    
    public String getGroupingColumn() {
        return groupingColumn;
    }
    
    @Override
    public String toString() {
        return "Aggregate(" + entity.getName() + ")";
    }
    
    /**
     * Tracks the distinct grouping values affected by the batch and, separately, the values seen
     * on inserted records. This lets existing unchanged records in groups that receive inserts be
     * read-locked.
     */
    private static class GrouppingValues {
        private final INmeUniquer<Object> groupingValues;
        private final Set<Object> groupingValuesInsert;
        private final INmeBatchInstanceAccessor acc;
        private final String groupingColumn;
        
        public GrouppingValues(INmeBatchTransaction trans, EntityColumnType columnType,
                INmeBatchInstanceAccessor acc, String groupingColumn) throws NmeException {
            this.groupingValues = trans.createGenericUniquer(columnType);
            this.groupingValuesInsert = new HashSet<>();
            this.acc = acc;
            this.groupingColumn = groupingColumn;
        }
        
        public Iterable<Object> getDistinctItems() {
            return groupingValues.getDistinctItems();
        }
        
        /**
         * Every value goes into the uniquer; only values from records whose change type is INSERT
         * also go into the insert set.
         */
        public void addValue(INmeBatchInstanceRecord rec, Object value) throws NmeException {
            groupingValues.addItem(value);
            if (rec.getChangeType() == RecordChangeType.INSERT) {
                groupingValuesInsert.add(value);
            }
        }
        
        /**
         * Dirty records are skipped. A clean record is read-locked by id when its current or old
         * grouping value belongs to a group touched by an insert.
         */
        public void maybeLockRecord(INmeBatchInstanceRecord rec) throws NmeException {
            if (rec.isDirty()) return;
            Object groupingValue = PlanAggregatingOperation.makeLongOrString(rec.getValue(groupingColumn));
            Object oldGroupingValue = PlanAggregatingOperation.makeLongOrString(rec.getOldValue(groupingColumn));
            if (groupingValuesInsert.contains(groupingValue) || groupingValuesInsert.contains(oldGroupingValue)) {
                acc.addReadLock(rec.getId());
            }
        }
        
        /**
         * Only the uniquer needs disposing; the insert set is an ordinary HashSet.
         */
        public void dispose() {
            DisposableHolder.safeDispose(groupingValues);
        }
    }
    
}
