/*
 * Merges the instance records of each group into one master record by running a configured plan,
 * in batch runs and in read-only online runs. In a batch, execute gathers the group ids touched by
 * the batch's instance records and feeds those records to the plan runner, together with the
 * persisted records of the same groups when persistence access is full. It then turns each plan
 * output row into a master record keyed by the row's "id" value, and deletes the unauthored master
 * records of touched groups that got no output row. A wrapper decides whether master records
 * already in the batch are reused instead of loaded. The steps must run in this order, because
 * each one reads the uniquers and hashers filled by the step before it.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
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
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.op.INmeExpressionInstance;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.expressions.NmeExpression;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Part of NME for use in batch operations. Runs merge plan.
 * <p>
 * Input/Output requirements:
 * <ul>
 * <li>Plan's input record fields are the same as Nme ones (no alias)</li>
 * <li>No standard invisible fields added by DQC</li>
 * <li>In addition to the master columns it must output "id" column of long type that will be used for matching to
 * entity's primary key</li>
 * </ul>
 */
public class PlanMergingOperation implements INmeMergingOperation.INmeMergingAction {

    /**
     * Plan output column that carries the active flag of a master record; it is read and required
     * only when custom activity tracking is on.
     */
    private static final String COL_ACTIVE = "eng_active";
    /**
     * Payload for the hashers that serve only as sets of ids; only key presence is ever checked.
     */
    private static final Map<String, Object> EMPTY_DATA = Collections.emptyMap();

    private final INmeMasterEntity masterEntity;
    private final INmeInstanceEntity instanceEntity;
    /**
     * Instance column whose value is the id of the master record a row belongs to; every
     * non-deleted batch instance record must have a non-null value here.
     */
    private final String groupingColumn;
    /**
     * When false, a master record is active exactly when at least one active instance record of
     * its group was given to the plan.
     */
    private final boolean customActivityTracking;
    /**
     * Hands out a plan runner per execution; each runner obtained here is disposed once its run
     * ends.
     */
    private IPlanRunnerProvider planRunnerProvider;

    // plan input columns, also used for getRequiredActions()
    private final List<INmeInstanceColumn> inputColumns;

    /**
     * Non-system instance columns that declare an old-value column; the plan receives the record's
     * previous value under that column's name.
     */
    private final List<INmeInstanceColumn> oldValueColumns;

    /**
     * Master columns that the plan output is copied into; the "id" column is left out because it
     * serves as the record key.
     */
    private final List<INmeMasterColumn> outputColumns;

    // used in output record storage
    private final Map<String, EntityColumnType> masterTypeMap;

    /**
     * Boolean expression over an instance record, or null when no filter was given; records for
     * which it yields false or null are not given to the plan.
     */
    private final INmeExpressionInstance filterExpression;
    private final Collection<String> filterColumns;

    /**
     * Creates instance of operation.
     *
     * @param planFileName      planConfig of operation
     * @param groupingColumn    name of column in IE that is used for grouping. PK of entity will match with this column
     * @param customActivityTracking enables custom activity tracking. If false is set, activity is derived from
     *                          active instance records of the group
     * @param recordFilterExpression expression to filter records for processing
     * @param ctx               config context
     * @param entity            master entity
     * @param instanceEntity    instance entity
     * @throws NmeConfigException on any configuration error detected
     */
    public PlanMergingOperation(String planFileName, String groupingColumn, boolean customActivityTracking, String recordFilterExpression,
                                INmeMasterEntity entity,
                                INmeInstanceEntity instanceEntity, INmeConfigContext ctx) throws NmeConfigException {

        this.groupingColumn = groupingColumn;
        this.customActivityTracking = customActivityTracking;
        this.masterEntity = entity;
        this.instanceEntity = instanceEntity;
        // Must be set before the column lists below are derived, although those lists depend only
        // on the entities.
        planRunnerProvider = new ReloadablePlanPool(planFileName, ctx);
        inputColumns = locateInputColumns();
        oldValueColumns = locateOldValueColumns();
        outputColumns = locateOutputColumns();
        // Depends on outputColumns, so it has to run after locateOutputColumns.
        masterTypeMap = createMasterTypeMap();
        // The filter is compiled once here and then evaluated per record in the insert steps.
        if (recordFilterExpression != null) {
            NmeExpression nmeExpression = new NmeExpression(recordFilterExpression, instanceEntity, EntityColumnType.BOOLEAN, ctx);
            filterExpression = nmeExpression.createInstance();
            filterColumns = nmeExpression.getUsedColumns(0);
        } else {
            filterColumns = Collections.emptyList();
            filterExpression = null;
        }
    }

    /**
     * Returns the expression for filtering records from IE that will be processed by this operation.
     * @return Operations' filter expression
     */
    public INmeExpressionInstance getFilterExpression() {
        // Null when the operation was created without a filter expression.
        return filterExpression;
    }

    /**
     * Returns the columns needed for filtering records from IE that will be processed by this operation.
     * @return Required columns for filtering.
     */
    public Collection<String> getFilterColumns() {
        // An empty list when no filter expression was given.
        return filterColumns;
    }

    /**
     * Plan input is every instance column except the one with INSTANCE_ID origin;
     * getRequiredActions also reads this list.
     */
    private List<INmeInstanceColumn> locateInputColumns() {
        List<INmeInstanceColumn> ret = new ArrayList<INmeInstanceColumn>();
        for (INmeInstanceColumn col : instanceEntity.getColumns()) {
            InstanceColumnOrigin origin = col.getOrigin();
            if (origin != InstanceColumnOrigin.INSTANCE_ID) {
                ret.add(col);
            }
        }
        return ret;
    }

    /**
     * System-origin columns are skipped even if they declare an old-value column.
     */
    private List<INmeInstanceColumn> locateOldValueColumns() {
        List<INmeInstanceColumn> ret = new ArrayList<INmeInstanceColumn>();
        for (INmeInstanceColumn col : instanceEntity.getColumns()) {
            if (!InstanceColumnOrigin.isSystemOrigin(col.getOrigin()) && col.getOldValueColumn() != null) {
                ret.add(col);
            }
        }
        return ret;
    }

    /**
     * Only columns of MASTER origin are written by the plan; a MASTER column named "id" is
     * excluded because the key is set through createNewRecord instead.
     */
    private List<INmeMasterColumn> locateOutputColumns() {
        List<INmeMasterColumn> ret = new ArrayList<INmeMasterColumn>();

        for (INmeMasterColumn col : masterEntity.getColumns()) {
            if (col.getOrigin() == MasterColumnOrigin.MASTER &&
                    !"id".equals(col.getName())) {

                ret.add(col);
            }
        }
        return ret;
    }

    /**
     * Schema of the temporary output storage: all output columns, plus "id" as LONG_INT, plus the
     * active flag as BOOLEAN when custom tracking is on, matching the maps built by
     * transformRecord.
     */
    private Map<String, EntityColumnType> createMasterTypeMap() {
        Map<String, EntityColumnType> typeMap = new HashMap<String, EntityColumnType>();
        for (INmeMasterColumn col : outputColumns) {
            typeMap.put(col.getName(), col.getType());
        }
        typeMap.put("id", EntityColumnType.LONG_INT);
        if (customActivityTracking) {
            typeMap.put(COL_ACTIVE, EntityColumnType.BOOLEAN);
        }
        return typeMap;
    }

    @Override
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns() {
        // Exactly one restart pair, the grouping column of the instance entity; insertBatchRecords
        // reads its restart value so that restarted groups get merged again.
        return new INmeConsolidationAction.NmeRestartColumnPair[] {
            new INmeConsolidationAction.NmeRestartColumnPair(
                instanceEntity, groupingColumn) };
    }

    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        INmeBatchInstanceAccessor instAcc = trans.getInstanceAccessor(instanceEntity);
        long inputCount = instAcc.getRecordHolder().getRecordCount();
        INmeBatchMasterAccessor macc = trans.getMasterAccessor(masterEntity);
        long inputMasterCount = macc.getRecordHolder().getRecordCount();
        // With no instance records and no master records in the batch, there is nothing to merge,
        // so the plan is not run at all.
        if (inputCount == 0 && inputMasterCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        // without persistence access only the records of the batch are processed
        if (taskExecutionCtx.getPersistenceAccessMode().isNoAccess()) {
            // If no instance records came in and every batch master record is authored, the run
            // could change nothing, because authored records are never overwritten.
            if (inputCount == 0 && inputMasterCount > 0 && hasOnlyAuthoredRecords(macc)) {
                progress.setDetail("SKIPPED");
                return;
            }
            executeIgnoringPersistence(trans, progress, taskExecutionCtx, inputCount);
            return;
        }

        // masterIds collects every group touched by the batch, and activeMasterIds the groups that
        // have at least one active input record; both are filled by insertBatchRecords.
        INmeUniquer<Long> masterIds = trans.createLongUniquer();
        INmeUniquer<Long> activeMasterIds = trans.createLongUniquer();
        // Filled by collectBatchOutput with every id the plan produced; deleteEmptyGroups then
        // treats touched ids missing from it as empty groups.
        INmeHasher<Long, Map<String, Object>> idHasher = trans.createGenericHasher(
            EntityColumnType.LONG_INT, Collections.<String, EntityColumnType>emptyMap());
        // The wrapper kind depends on whether the batch already holds master records; it has to be
        // created before collection starts, because it records which of those records get used.
        INmeWrappedAccessor wrapper = createWrapper(macc);
        IPlanRunner runner = planRunnerProvider.getRunner();
        long loadedCount;
        try {
            // Returns how many persisted instance records were loaded in addition to the batch
            // ones, which is reported in the progress detail.
            loadedCount = insertBatchRecords(runner, trans, masterIds,
                activeMasterIds, taskExecutionCtx.getPersistenceAccessMode(), progress.createSubtaskDebug("Prepare"));
            INmeProgressReporter progressPlan = progress.createSubtaskDebug("Merge plan");
            progressPlan.taskStarted();
            // A copy of the context properties is passed, so the plan run cannot change the
            // context's own map.
            Map<String, Object> attrs = new HashMap<String, Object>(taskExecutionCtx.getProperties());
            runner.run(attrs, taskExecutionCtx);
            progressPlan.taskFinished();
            // One writer receives every master record written by the collection, deletion and
            // unused-record steps; it is closed only after the last of them.
            INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer = macc.getRecordHolder().openWriter();
            collectBatchOutput(runner, trans, wrapper, idHasher, writer, activeMasterIds, taskExecutionCtx,
                    progress.createSubtaskDebug("Collect output"));

            // Must follow collectBatchOutput, because idHasher has to hold all output ids before
            // empty groups can be told apart.
            deleteEmptyGroups(wrapper, masterIds, idHasher, writer, taskExecutionCtx,
                    progress.createSubtaskDebug("Delete empty groups"));
            // Runs last, because usedRecords is filled while matching output rows and while
            // iterating the deletion in-list.
            wrapper.processUnusedRecords(writer, taskExecutionCtx);
            writer.close();
        } finally {
            // closing all disposables is important
            DisposableHolder.safeDispose(runner, idHasher, activeMasterIds, masterIds, wrapper);
        }
        // Read after the writer is closed, so it counts the records written by this run.
        long outCount = macc.getRecordHolder().getRecordCount();
        // For example, 10 batch instance records plus 4 loaded ones producing 6 master records
        // gives "10+4->6 record(s)".
        progress.setDetail(MessageFormat.format("{0}+{1}->{2} record(s)", inputCount, loadedCount, outCount));
        progress.setVolumeMeasure(outCount);
    }

    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
        INmeInstanceAccessor instanceAccessor = trans.getInstanceAccessor(instanceEntity);
        Collection<INmeMutableInstanceRecord> temporaryRecords = instanceAccessor.getTemporaryRecords();

        // The online path merges only the temporary instance records of the transaction.
        if (temporaryRecords.isEmpty())
            return; //trivial solution for operation skipping

        // The runner gets the records without the extra attributes and context that the batch run
        // passes.
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            for (INmeMutableInstanceRecord rec : temporaryRecords) {
                runner.addInputRecord(createStepRecord(rec));
            }
            runner.run();

            // Reads the first output row only, so a single temporary master record is produced per
            // online call.
            createOutputTemporaryRecord(trans, runner);
        } finally {
            runner.dispose();
        }
    }

    /**
     * Returns true also when the holder is empty; a record counts as authored when getNature() is
     * true.
     */
    private boolean hasOnlyAuthoredRecords(INmeBatchMasterAccessor acc) throws NmeException {
        for (INmeBatchMasterRecord rec : acc.getRecordHolder().openReader()) {
            if (!rec.getNature()) {
                return false;
            }
        }
        return true;
    }

    private void createOutputTemporaryRecord(INmeOnlineTransaction trans, IPlanRunner runner) throws NmeException {
        // Each output column value is converted through the column type's fromObject before it is
        // set; the "id" and active columns are not used here.
        StepDataRecord stepDataRecord = runner.readOutputRecord();
        INmeMasterAccessor acc = trans.getMasterAccessor(masterEntity);
        INmeMutableMasterRecord temporaryRecord = acc.createTemporaryRecord();
        for (INmeMasterColumn column :outputColumns) {
            temporaryRecord.setValue(column.getName(),
                    column.getType().fromObject(stepDataRecord.getValue(column.getName())));
        }
    }

    /**
     * Unlike the batch variant, this one neither asserts the grouping value nor fills old-value
     * columns.
     */
    private StepDataRecord createStepRecord(INmeMutableInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);

        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        return sdr;
    }

    /**
     * Handles groups that were touched by the batch but for which the plan returned no row: their
     * unauthored master records are deleted and authored ones are kept, and only records that
     * changed go to the writer.
     */
    private void deleteEmptyGroups(INmeWrappedAccessor wrapper, INmeUniquer<Long> masterIds, INmeHasher<Long,
        Map<String, Object>> idHasher, INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer,
                                   INmeTaskExecutionContext taskExecutionCtx, INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        // Created through the wrapper, so that master records already in the batch are returned
        // without a database lookup and are marked as used.
        INmeUnorderedInList<INmeBatchMasterRecord> masInL =
            wrapper.createUnorderedInList("id", SearchScope.EXISTING);
        try {
            // For example, if ids 1, 2 and 3 were touched and the plan output only 1 and 3, only 2
            // is requested here.
            for (Long masId : masterIds.getDistinctItems()) {
                if (idHasher.getFirst(masId) == null) {
                    // this master is from group that does not return any record
                    masInL.addRequest(masId);
                }
            }

            // Only master records that already exist are matched (SearchScope.EXISTING), so a
            // group with no master record needs nothing.
            Iterable<INmeBatchMasterRecord> matched = masInL.getMatched();
            for (INmeBatchMasterRecord rec : matched) {
                // unauthored become deleted. Authored are let as they are.
                if (!rec.getNature()) {
                    rec.delete();
                }
                // Authored records are normally untouched and so not dirty; they are then not
                // written again.
                if (rec.isDirty()) {
                    rec.setModifiedBy(taskExecutionCtx.getIdentity().getName());
                    writer.addRecord(rec);
                }
            }
        } finally {
            masInL.dispose();
            progress.taskFinished();
        }
    }

    /**
     * Two passes over the batch records: the first gathers group ids and fails on a non-deleted
     * record without a grouping value; the second feeds the non-deleted, filtered records to the
     * plan. With full access, the persisted records of the gathered groups are then loaded and fed
     * as well, and their count is returned.
     */
    private long insertBatchRecords(IPlanRunner runner, INmeBatchTransaction trans, INmeUniquer<Long> masterIds,
                                    INmeUniquer<Long> activeMasterIds, NmeBatchPersistenceAccessMode paMode, INmeProgressReporter progressPrepare)
        throws NmeException {
        progressPrepare.taskStarted();
        INmeBatchInstanceAccessor instAcc = trans.getInstanceAccessor(instanceEntity);
        // Looks up persisted instance records by grouping column; requests are added after the
        // first pass and resolved by getMatched.
        INmeUnorderedInList<INmeBatchInstanceRecord> instInL =
            instAcc.createUnorderedDbInList(groupingColumn, SearchScope.EXISTING);
        try {
            for (INmeBatchInstanceRecord rec : instAcc.getRecordHolder().openReader()) {
                Long masterId = makeLong(rec.getValue(groupingColumn));
                Long oldMasterId = makeLong(rec.getOldValue(groupingColumn));
                // Deleted records may lack a grouping value, since they only add their old group
                // to the merge.
                if (masterId == null && !rec.isDeleted()) {
                    throw new IllegalStateException("Null value of groupingColumn " + groupingColumn +
                        " on record " + rec.toString());
                }

                if (masterId != null) {
                    masterIds.addItem(masterId);
                }
                if (oldMasterId != null) {
                    // The old group is merged again only if the record left it, for example when
                    // it moved from group 5 to group 8 or was deleted; if the value is unchanged,
                    // the old id equals the id already added.
                    if (masterId == null || rec.isDeleted() || oldMasterId.longValue() != masterId.longValue()) {
                        masterIds.addItem(oldMasterId);
                    }
                }

                // A restart value adds a further group to re-merge, independent of the current and
                // old values.
                Long restartMasterId = makeLong(rec.getRestartValue(groupingColumn));
                if (restartMasterId != null) {
                    masterIds.addItem(restartMasterId);
                }
            }
            // load related records from IN
            if (paMode.isFullAccess()) {
                // Without full access, the plan sees only the batch's own records of each group.
                for (Long masterId : masterIds.getDistinctItems()) {
                    instInL.addRequest(masterId);
                }
            }

            // Second pass over the same holder; deleted records are not plan input, although their
            // groups were collected above.
            for (INmeBatchInstanceRecord rec : instAcc.getRecordHolder().openReader()) {
                if (rec.isDeleted()) {
                    continue;
                }
                // A null result of the filter counts as rejection, the same as false.
                if (filterExpression != null) {
                    Boolean keep = (Boolean)filterExpression.evaluate(new Object[] {rec});
                    if (keep == null || !keep) {
                        continue;
                    }
                }

                runner.addInputRecord(createStepRecord(rec));
                // Inactive records still reach the plan but do not make their group active under
                // default activity tracking.
                if (rec.isActive()) {
                    Long masterId = makeLong(rec.getValue(groupingColumn));
                    activeMasterIds.addItem(masterId);
                }
            }
            long loadedCount = 0;
            // Loaded records go through the same filter and activity rules as the batch records;
            // only those that pass are counted.
            for (INmeBatchInstanceRecord rec : instInL.getMatched()) {
                if (filterExpression != null) {
                    Boolean keep = (Boolean)filterExpression.evaluate(new Object[] {rec});
                    if (keep == null || !keep) {
                        continue;
                    }
                }

                runner.addInputRecord(createStepRecord(rec));
                if (rec.isActive()) {
                    Long masterId = makeLong(rec.getValue(groupingColumn));
                    activeMasterIds.addItem(masterId);
                }
                loadedCount++;
            }
            return loadedCount;
        } finally {
            instInL.dispose();
            progressPrepare.taskFinished();
        }
    }

    /**
     * Grouping values may be stored as Long or as BigInteger; any other type throws, and null
     * passes through as null.
     */
    private Long makeLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof BigInteger) {
            // BigInteger.longValue keeps only the low 64 bits, so values beyond the long range are
            // not preserved.
            return ((BigInteger)value).longValue();
        }
        throw new IllegalStateException("Expecting LONG or LONG_INT, found "+value.getClass().getName());
    }

    /**
     * Builds the plan input row for a batch instance record: the standard fields, the grouping
     * value as a Long, every input column, and the old value of each old-value column.
     */
    private StepDataRecord createStepRecord(INmeBatchInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        // copy all important fields first that they are not overwritten.
        PlanColumnHelper.setStandardFields(rec, sdr);
        // A null grouping value fails here, with the operation name and record id in the message.
        Long masterId = makeLong(rec.getValue(groupingColumn));
        AssertUtil.assertNotNull(masterId,
            "Null "+groupingColumn+" found in "+toString()+": "+rec.getId());
        sdr.setValue(groupingColumn, PlanColumnHelper.toDqcType(masterId));

        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }

        // The old value is read under the instance column's name but written under its old-value
        // column name.
        for (INmeInstanceColumn col : oldValueColumns) {
            sdr.setValue(col.getOldValueColumn(), PlanColumnHelper.toDqcType(rec.getOldValue(col.getName())));
        }
        return sdr;
    }

    /**
     * Stores every plan output row in temporary storage while recording its id for duplicate
     * detection, for idHasher and for the master lookup. It fails on a duplicate id, then walks
     * the stored rows in the same order to pair each with its existing or new master record.
     * Unauthored records get the output values and activity; only dirty records go to the writer.
     */
    private void collectBatchOutput(IPlanRunner runner, INmeBatchTransaction trans,
                                    INmeWrappedAccessor wrapper, INmeHasher<Long, Map<String, Object>> idHasher,
                                    INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer, INmeUniquer<Long> activeMasterIds,
                                    INmeTaskExecutionContext taskExecutionCtx, INmeProgressReporter progress)
        throws NmeException {
        progress.taskStarted();
        INmeBatchMasterAccessor masAcc = trans.getMasterAccessor(masterEntity);
        // An ordered in-list, so the n-th lookup request matches the n-th result position;
        // SearchScope.ALL also finds deleted records, which are undeleted below.
        INmeOrderedInList<INmeBatchMasterRecord> masInL = masAcc.createOrderedDbInList("id", SearchScope.ALL);

        // The check runs after all output has been read, so one duplicate anywhere fails the whole
        // merge.
        INmeDuplicateDetector<Long> duplDet = trans.createLongDuplicateDetector();
        // The rows are buffered because the master lookups can only be resolved after every
        // request has been added.
        INmeRecordStorage<Map<String, Object>> storage = trans.createGenericStorage(masterTypeMap);
        INmeHasher<Long, Map<String, Object>> activeMidHasher = trans.createGenericHasher(EntityColumnType.LONG_INT,
                Collections.<String, EntityColumnType>emptyMap());
        try {
            // Only default tracking needs the active-group set, turned into a hasher for lookups
            // by id.
            if (!customActivityTracking) {
                for (Long mid : activeMasterIds.getDistinctItems()) {
                    activeMidHasher.addTuple(mid, EMPTY_DATA);
                }
            }
            StepDataRecord sdr;
            // A null from readOutputRecord marks the end of the plan output.
            while ((sdr = runner.readOutputRecord()) != null) {
                Map<String, Object> map = transformRecord(sdr);
                storage.addRecord(map);

                Long id = (Long) map.get("id");
                duplDet.addItem(id);
                idHasher.addTuple(id, EMPTY_DATA);
                // The wrapper may skip the request for ids whose master record is already in the
                // batch.
                wrapper.addRequest(masInL, id);
            }
            if (duplDet.hasDuplicates()) {
                throw new NmeExecutionException(
                    "Duplicate master record received for entity {0} : {1}",
                    masterEntity.getName(), duplDet.getDetectedDuplicate());
            }
            // Resolved only now, after all requests, and read by position through
            // readMatchingRecord.
            INmeOrderedInList.INmeMatchedInList<INmeBatchMasterRecord> matched = masInL.getMatched(true);
            INmeMasterLifeCycleConfig.INmeMasterLifeCycle lifeCycle = masterEntity.getLifeCycle();
            // Counts stored rows in read order, which equals the order of addRequest calls, so the
            // index matches the request position.
            long index = 0;
            for (Map<String, Object> recData : storage.createReader()) {
                Long masterId = (Long) recData.get("id");
                // For example, three rows with ids 4, 9 and 2 read at index 0, 1 and 2 give the
                // matches of the first, second and third request.
                INmeBatchMasterRecord rec = wrapper.readMatchingRecord(matched, masterId, index++);
                if (rec == null) {
                    // Master record does not exist. We set is as new record with transient nature.
                    rec = masAcc.createNewRecord(masterId, false);
                } else if (rec.isDeleted()) {
                    // A master record deleted earlier comes back because its group produced output
                    // again.
                    rec.undelete();
                }
                // The life-cycle update is applied to every matched record, authored or not,
                // before any values are copied.
                lifeCycle.update(rec, recData);

                // Authored records keep their values and activity; only records with getNature()
                // false take the plan output.
                if (!rec.getNature()) {
                    // The most important part - update the data (only unauthored)
                    for (INmeMasterColumn col : outputColumns) {
                        String colName = col.getName();
                        rec.setValue(colName, recData.get(colName));
                    }

                    boolean isActive;
                    if (customActivityTracking) {
                        // transformRecord has already verified that this value is a non-null
                        // Boolean.
                        isActive = (Boolean) recData.get(COL_ACTIVE);
                    } else {
                        // Default ActivityTracking - active = group has active output
                        isActive = activeMidHasher.getFirst(masterId) != null;
                    }
                    rec.setActive(isActive);
                }
                // Unchanged records are not written, which keeps the output free of no-op updates.
                if (rec.isDirty()) {
                    rec.setModifiedBy(taskExecutionCtx.getIdentity().getName());
                    writer.addRecord(rec);
                }
            }
        } finally {
            DisposableHolder.safeDispose(masInL, duplDet, activeMidHasher, storage);
            progress.taskFinished();
        }
    }

    /**
     * Chooses a plain pass-through when the batch holds no master records; otherwise it indexes
     * the batch master records by id so that the merge reuses them instead of looking them up.
     */
    private INmeWrappedAccessor createWrapper(INmeBatchMasterAccessor ma) throws NmeException {
        // WrapperWithRecords is slower and used only if there are master records in the batch.
        if (ma.getRecordHolder().getRecordCount() == 0) {
            return new Wrapper(ma);
        }
        INmeHasher<Long, INmeBatchMasterRecord> masterRecords = ma.createHasher();
        for (INmeBatchMasterRecord rec : ma.getRecordHolder().openReader()) {
            masterRecords.addTuple(rec.getId(), rec);
        }
        return new WrapperWithRecords(ma, masterRecords);
    }

    /**
     * Indirection over the master accessor that lets master records already in the batch replace
     * database lookups during collection and deletion.
     */
    private static interface INmeWrappedAccessor extends IDisposableHandler {
        void addRequest(INmeOrderedInList<INmeBatchMasterRecord> inList, Long masterId)
            throws NmeException;

        INmeBatchMasterRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchMasterRecord> reader,
                                                 Long masterId, long index)
            throws NmeException;

        INmeUnorderedInList<INmeBatchMasterRecord> createUnorderedInList(String columnName, SearchScope searchScope)
            throws NmeException;

        void processUnusedRecords(INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer,
                                  INmeTaskExecutionContext taskExecutionCtx)
            throws NmeException;

        void dispose() throws NmeException;
    }

    /** Wrapper that wraps NmeBatchMasterAccessor. All methods just call the same methods on it. */
    private static class Wrapper implements INmeWrappedAccessor {
        private final INmeBatchMasterAccessor ma;

        public Wrapper(INmeBatchMasterAccessor ma) {
            this.ma = ma;
        }

        @Override
        public void addRequest(INmeOrderedInList<INmeBatchMasterRecord> inList, Long masterId)
            throws NmeException {
            inList.addRequest(masterId);
        }

        @Override
        public INmeBatchMasterRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchMasterRecord> matched,
                                                        Long masterId, long index)
            throws NmeException {
            // The index is the request position, since every output id was requested.
            return matched.getFirstItem(index);
        }

        @Override
        public INmeUnorderedInList<INmeBatchMasterRecord> createUnorderedInList(String columnName,
                                                                               SearchScope searchScope) throws NmeException {
            return ma.createUnorderedDbInList(columnName, searchScope);
        }

        /**
         * Nothing to do here, because this wrapper is only used when the batch holds no master
         * records.
         */
        @Override
        public void processUnusedRecords(INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer,
                                         INmeTaskExecutionContext taskExecutionCtx) {
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * Used when the batch already holds master records: these are served from the masterRecords
     * hasher instead of being requested, and any of them not claimed by the merge are written back
     * through processUnusedRecords.
     */
    private static class WrapperWithRecords implements INmeWrappedAccessor {
        private final INmeBatchMasterAccessor ma;
        final private INmeHasher<Long, INmeBatchMasterRecord> masterRecords;
        /**
         * Ids of batch master records handed out by readMatchingRecord or by the wrapped in-list
         * iterator.
         */
        final private Set<Long> usedRecords = new HashSet<Long>();
        /**
         * Number of known records returned so far by readMatchingRecord; each one means an earlier
         * output id made no in-list request.
         */
        private long orderInListPosFix = 0;

        public WrapperWithRecords(INmeBatchMasterAccessor ma,
                                  INmeHasher<Long, INmeBatchMasterRecord> masterRecords) {
            this.ma = ma;
            this.masterRecords = masterRecords;
        }

        @Override
        public void addRequest(INmeOrderedInList<INmeBatchMasterRecord> inList, Long masterId)
            throws NmeException {
            // if we have this master, we do not need it
            if (masterRecords.getFirst(masterId) == null) {
                inList.addRequest(masterId);
            }
        }

        /**
         * Converts the storage index into an in-list position. For example, with output ids 5
         * (known), 7 and 9, id 5 at index 0 returns the known record and sets the fix to 1; id 7
         * at index 1 then reads position 0, and id 9 at index 2 reads position 1.
         */
        @Override
        public INmeBatchMasterRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchMasterRecord> matched,
                                                        Long masterId, long pos)
            throws NmeException {
            INmeBatchMasterRecord known = masterRecords.getFirst(masterId);
            if (known == null) {
                return matched.getFirstItem(pos-orderInListPosFix);
            } else {
                // Known records were not requested from the in-list, so the in-list positions are shifted.
                orderInListPosFix++;
                usedRecords.add(masterId);
                return known;
            }
        }

        @Override
        public INmeUnorderedInList<INmeBatchMasterRecord> createUnorderedInList(String columnName,
                                                                               SearchScope searchScope) throws NmeException {
            // Wrapped so that deleteEmptyGroups also gets the known records and marks them as
            // used.
            return new NmeWrappedUnoderedInList(ma.createUnorderedDbInList(columnName, searchScope));
        }

        /**
         * Batch master records that no output row or empty group claimed are still passed to the
         * writer, stamped with the current identity.
         */
        @Override
        public void processUnusedRecords(INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer,
                                         INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
            for (INmeBatchMasterRecord rec : ma.getRecordHolder().openReader()) {
                if (!usedRecords.contains(rec.getId())) {
                    rec.setModifiedBy(taskExecutionCtx.getIdentity().getName());
                    writer.addRecord(rec);
                }
            }
        }

        @Override
        public void dispose() throws NmeException {
            masterRecords.dispose();
        }

        /**
         * In-list whose requests for known batch records are answered from memory, while all other
         * keys go to the database delegate.
         */
        private class NmeWrappedUnoderedInList implements INmeUnorderedInList<INmeBatchMasterRecord> {
            private final INmeUnorderedInList<INmeBatchMasterRecord> delegate;
            private final List<INmeBatchMasterRecord> requestedKnownRecords = new ArrayList<INmeBatchMasterRecord>();

            public NmeWrappedUnoderedInList(INmeUnorderedInList<INmeBatchMasterRecord> delegate) {
                this.delegate = delegate;
            }

            /**
             * Keys are cast to Long, so only Long ids may be requested.
             */
            @Override
            public void addRequest(Object key) throws NmeException {
                INmeBatchMasterRecord rec = masterRecords.getFirst((Long) key);
                if (rec == null) {
                    delegate.addRequest(key);
                } else {
                    // do not add request for known records, they are returned after the loaded ones
                    requestedKnownRecords.add(rec);
                }
            }

            @Override
            public Iterable<INmeBatchMasterRecord> getMatched() throws NmeException {
                final Iterable<INmeBatchMasterRecord> loadedIterable = delegate.getMatched();
                return new Iterable<INmeBatchMasterRecord>() {
                    @Override
                    public Iterator<INmeBatchMasterRecord> iterator() {
                        final Iterator<INmeBatchMasterRecord> loadedIterator = loadedIterable.iterator();
                        final Iterator<INmeBatchMasterRecord> knownIterator = requestedKnownRecords.iterator();
                        return new Iterator<INmeBatchMasterRecord>() {
                            @Override
                            public INmeBatchMasterRecord next() {
                                if (loadedIterator.hasNext()) {
                                    return loadedIterator.next();
                                }
                                if (knownIterator.hasNext()) {
                                    INmeBatchMasterRecord rec = knownIterator.next();
                                    // Known records count as used only when iteration reaches
                                    // them, so they are excluded from processUnusedRecords only if
                                    // the caller fully iterates.
                                    usedRecords.add(rec.getId());
                                    return rec;
                                }

                                throw new NoSuchElementException();
                            }

                            @Override
                            public boolean hasNext() {
                                return loadedIterator.hasNext()  || knownIterator.hasNext();
                            }
                        };
                    }
                };
            }

            public Iterable<INmeBatchMasterRecord> getUnmatched()  {
                throw new UnsupportedOperationException("Not implemented.");
            }

            @Override
            public long getRequestCount() {
                return delegate.getRequestCount();
            }

            @Override
            public void dispose() throws NmeException {
                delegate.dispose();
            }
        }
    }

    /**
     * Converts one plan output row into the map layout of masterTypeMap; a missing or non-long
     * "id", or a missing or non-Boolean active flag under custom tracking, makes it fail.
     */
    private Map<String, Object> transformRecord(StepDataRecord rec) {
        Map<String, Object> ret = new HashMap<String, Object>();

        long id = PlanColumnHelper.getRequiredLong(rec, "id");
        ret.put("id", id);
        if (customActivityTracking) {
            Boolean act = getRequiredColumnValue(rec, COL_ACTIVE, Boolean.class);
            ret.put(COL_ACTIVE, act);
        }

        for (INmeMasterColumn col : outputColumns) {
            String colName = col.getName();
            // Each output column goes through its type's fromObject, so plan values are converted
            // to the master column type.
            ret.put(colName, col.getType().fromObject(rec.getValue(colName)));
        }
        return ret;
    }

    /**
     * Returns the value cast to clazz; any null value throws, so callers never get null back.
     */
    private <T> T getRequiredColumnValue(StepDataRecord rec, String name, Class<T> clazz) {
        Object value = rec.getValue(name);
        if (value == null) {
            throw new IllegalStateException(
                "Output record in " + toString() + " does not contain value for column " + name);
        }
        // isAssignableFrom also accepts subclasses of the requested class.
        if (!clazz.isAssignableFrom(value.getClass())) {
            throw new IllegalStateException("Output record in " + toString()
                + "'s column " + name + " value should be "
                + clazz.getName() + ", not " + value.getClass());
        }
        return (T) value;
    }

    /**
     * The persistence-free batch path: only the batch's instance records are fed to the plan, and
     * every output row becomes a new unauthored master record; no existing masters are matched and
     * no empty groups are deleted.
     */
    private void executeIgnoringPersistence(INmeBatchTransaction trans, INmeProgressReporter progress,
                                            INmeTaskExecutionContext taskExecutionCtx, long inputCount) throws NmeException {
        INmeBatchMasterAccessor macc = trans.getMasterAccessor(masterEntity);
        INmeUniquer<Long> activeMasterIds = trans.createLongUniquer();
        IPlanRunner runner = planRunnerProvider.getRunner();

        long loadedCount;
        try {
            loadedCount = insertBatchRecordsIgnoringPersistence(runner, trans, activeMasterIds,
                progress.createSubtaskDebug("Prepare"));
            INmeProgressReporter progressPlan = progress.createSubtaskDebug("Merge plan");
            progressPlan.taskStarted();
            Map<String, Object> attrs = new HashMap<String, Object>(taskExecutionCtx.getProperties());
            runner.run(attrs, taskExecutionCtx);
            progressPlan.taskFinished();
            INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer = macc.getRecordHolder().openWriter();
            collectBatchOutputIgnoringPersistence(runner, trans, writer, activeMasterIds,
                progress.createSubtaskDebug("Collect output"));
            writer.close();
        } finally {
            runner.dispose();
            activeMasterIds.dispose();
        }
        long outCount = macc.getRecordHolder().getRecordCount();
        progress.setDetail(MessageFormat.format("{0}+{1}->{2} record(s)", inputCount, loadedCount, outCount));
        progress.setVolumeMeasure(outCount);
    }

    /**
     * Same filter and activity rules as the second pass of insertBatchRecords, but no group ids
     * are collected and nothing is loaded.
     */
    private long insertBatchRecordsIgnoringPersistence(IPlanRunner runner, INmeBatchTransaction trans,
                                                       INmeUniquer<Long> activeMasterIds, INmeProgressReporter progressPrepare)
        throws NmeException {
        progressPrepare.taskStarted();
        INmeBatchInstanceAccessor instAcc = trans.getInstanceAccessor(instanceEntity);
        try {
            for (INmeBatchInstanceRecord rec : instAcc.getRecordHolder().openReader()) {
                if (rec.isDeleted()) {
                    continue;
                }
                if (filterExpression != null) {
                    Boolean keep = (Boolean)filterExpression.evaluate(new Object[] {rec});
                    if (keep == null || !keep) {
                        continue;
                    }
                }

                runner.addInputRecord(createStepRecord(rec));
                if (rec.isActive()) {
                    Long masterId = makeLong(rec.getValue(groupingColumn));
                    activeMasterIds.addItem(masterId);
                }
            }
            // Nothing is loaded from persistence on this path, so the count is 0.
            long loadedCount = 0;
            return loadedCount;
        } finally {
            progressPrepare.taskFinished();
        }
    }

    /**
     * Each output row is written straight away as a new record with getNature() false and the plan
     * values and activity set; ids are checked for duplicates only after the loop.
     */
    private void collectBatchOutputIgnoringPersistence(IPlanRunner runner, INmeBatchTransaction trans,
                                                       INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer, INmeUniquer<Long> activeMasterIds,
                                                       INmeProgressReporter progress)
        throws NmeException {
        progress.taskStarted();
        INmeBatchMasterAccessor masAcc = trans.getMasterAccessor(masterEntity);

        // Ids are tracked in their string form, for example 42 as "42".
        INmeDuplicateDetector<String> duplDet = trans.createDuplicateDetector();
        INmeHasher<Long, Map<String, Object>> activeMidHasher = trans.createGenericHasher(EntityColumnType.LONG_INT,
                Collections.<String, EntityColumnType>emptyMap());
        try {
            if (!customActivityTracking) {
                for (Long mid : activeMasterIds.getDistinctItems()) {
                    activeMidHasher.addTuple(mid, EMPTY_DATA);
                }
            }
            StepDataRecord sdr;
            while ((sdr = runner.readOutputRecord()) != null) {
                Map<String, Object> map = transformRecord(sdr);

                Long masterId = (Long) map.get("id");
                // No lookup is done, so every output row creates a record regardless of what
                // persistence holds for the id.
                INmeBatchMasterRecord rec = masAcc.createNewRecord(masterId, false);
                for (INmeMasterColumn col : outputColumns) {
                    String colName = col.getName();
                    rec.setValue(colName, map.get(colName));
                }

                boolean isActive;
                if (customActivityTracking) {
                    isActive = (Boolean) map.get(COL_ACTIVE);
                } else {
                    // Default ActivityTracking - active = group has active output
                    isActive = activeMidHasher.getFirst(masterId) != null;
                }
                rec.setActive(isActive);
                writer.addRecord(rec);

                // detect duplicate ids from plan
                duplDet.addItem(masterId.toString());
            }
            // By this point, rows with the repeated id have already been handed to the writer.
            if (duplDet.hasDuplicates()) {
                throw new NmeExecutionException(
                    "Duplicate master record received for entity {0} : {1}",
                    masterEntity.getName(), duplDet.getDetectedDuplicate());
            }
        } finally {
            duplDet.dispose();
            activeMidHasher.dispose();
            progress.taskFinished();
        }
    }

    @Override
    public Set<String> getProvidedActions() {
        // Provides the MASTER-named action of the master entity, the action that writes the
        // MASTER-origin columns.
        return Collections.singleton(NmeActionUtil.getNamedAction(masterEntity, MasterColumnOrigin.MASTER.name()));
    }

    @Override
    public Set<String> getRequiredActions() {
        // Requires the creation action of each plan input column that has one, plus the
        // MATCH-named action of the instance entity.
        Set<String> ret = new HashSet<String>();
        for (INmeInstanceColumn col: inputColumns) {
            String actionId = NmeActionUtil.getColumnCreationAction(instanceEntity, col);
            if (actionId != null) {
                ret.add(actionId);
            }
        }
        ret.add(NmeActionUtil.getNamedAction(instanceEntity, InstanceColumnOrigin.MATCH.name()));
        return ret;
    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        // Only the instance entity is declared as read.
        ArrayList<INmeEntityBase> entities = new ArrayList<INmeEntityBase>();
        entities.add(instanceEntity);
        return entities;
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        // The master entity is the only entity written.
        return Collections.<INmeEntityBase>singletonList(masterEntity);
    }

    @Override
    public String toString() {
        // Identifies the operation as view and entity name, as used in the error messages of
        // createStepRecord and getRequiredColumnValue.
        return "Merge(" + masterEntity.getView().getName() + "." + masterEntity.getName() + ")";
    }
}
