package com.garnolor.nme.dqc.operations;

import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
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
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An executable consolidation action that runs a Plan file to cleanse and standardize the
 * data in the source entities.
 */
public class PlanCleansingOperation implements INmeConsolidationAction
{
    // The maximum number of records read from the record holder and then processed in memory.
    private final static int MAX_BATCH_SIZE = 10000;

    // The number of plan runner instances in the pool.
    private final static int PARALLELISM = NmeRuntimeParameters.CLEAN_PARALLELISM;

    // The entity we operate on.
    private final INmeInstanceEntity entity;

    // The pool of plan runners of the cleansing plan file.
    private IPlanRunnerProvider planRunnerProvider;

    // The columns to be read in as inputs into the plan.
    private List<INmeInstanceColumn> inputColumns;

    // The columns containing the pre-cleansing values in the instance entity.
    private List<INmeInstanceColumn> oldValueColumns;

    // The columns that need to be written by this plan.
    private List<INmeInstanceColumn> outputColumns;

    // The columns that will be written by this plan.
    private List<INmeInstanceColumn> planOutputColumns;

    /**
     * Creates a new consolidation action from the given parameters.
     *
     * @param planFileName        the name of the plan file containing the cleansing plan.
     * @param type                the entity the plan file operates on.
     * @param ctx                 the configuration context containing all objects used in this run.
     * @throws NmeConfigException if the preparation of the action fails.
     */
    public PlanCleansingOperation(String planFileName, INmeInstanceEntity type, INmeConfigContext ctx)
        throws NmeConfigException
    {
        entity = type;
        planRunnerProvider = new ReloadablePlanPool(planFileName, ctx, PARALLELISM);
        inputColumns = locateInputColumns();
        oldValueColumns = locateOldValueColumns();
        outputColumns = NmeModelUtil.locateOutputColumns(type, InstanceColumnOrigin.CLEAN);
        // The online and batch output paths read the plan output through this list, while the
        // batch hasher is typed from it too; both must see the same columns or hashed values would
        // not match the hasher's declared types.
        planOutputColumns = outputColumns;
    }

    /**
     * Finds the list of all columns that must be populated with original values read in as
     * the "old" value inputs.
     *
     * @return the list of columns.
     */
    private List<INmeInstanceColumn> locateOldValueColumns()
    {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (INmeInstanceColumn col : entity.getColumns()) {
            InstanceColumnOrigin or = col.getOrigin();
            // Only columns of these origins qualify, and only when they name an old-value column
            // to feed.
            if (or == InstanceColumnOrigin.SOURCE || or == InstanceColumnOrigin.COPY_SOURCE ||
				or == InstanceColumnOrigin.CLEAN) {
                if (col.getOldValueColumn() != null) {
                    ret.add(col);
                }
            }
        }
        return ret;
    }

    /**
     * Finds and returns the columns that need to be marked as input to the cleansing plan.
     *
     * @return the list of input columns.
     */
    private List<INmeInstanceColumn> locateInputColumns()
    {
        Set<InstanceColumnOrigin> origins = new HashSet<>();
        origins.add(InstanceColumnOrigin.SOURCE);
        origins.add(InstanceColumnOrigin.SOURCE_ID);
        origins.add(InstanceColumnOrigin.COPY_SOURCE);
        return NmeModelUtil.locateInputColumns(entity, origins);
    }

    /**
     * This method returns a list of columns whose restart point could be set to "high-water
     * mark".
     *
     * @return null, because there is no column that might have a restart point.
     */
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns()
    {
        return null;
    }

    /**
     * Executes the consolidation action in the given online transaction on the temporary
     * records of the entity.
     *
     * @param trans               the online transaction.
     * @throws NmeException       on any error detected during the execution.
     */
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException
    {
        INmeInstanceAccessor acc = trans.getInstanceAccessor(entity);
        Collection<INmeMutableInstanceRecord> tempRecords = acc.getTemporaryRecords();
        // Nothing is sent to the plan for an empty set, so no runner is taken from the pool.
        if (tempRecords.isEmpty()) return;
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            Map<Long, INmeMutableInstanceRecord> recs = new HashMap<>();
            for (INmeMutableInstanceRecord rec : tempRecords) {
                runner.addInputRecord(createStepRecord(rec));
                recs.put(rec.getId(), rec);
            }
            runner.run();
            collectOnlineOutput(runner, recs, trans);
        } finally {
            // The runner goes back to the pool even when the plan or the output check throws,
            // otherwise the pool of PARALLELISM runners would be drained.
            runner.dispose();
        }
    }

    /**
     * Collects the output from the plan runner after execution of the online transaction.
     * Every input record must appear in the output exactly once.
     *
     * @param runner              the plan runner.
     * @param recs                a map of input records to be filled with output
     *                            data, keyed by the record ID.
     * @param trans               the current transaction.
     * @throws NmeException       on any error detected during the execution.
     */
    private void collectOnlineOutput(IPlanRunner runner, Map<Long, INmeMutableInstanceRecord> recs,
        INmeOnlineTransaction trans) throws NmeException
    {
        StepDataRecord sdr;
        while ((sdr = runner.readOutputRecord()) != null) {
            // Every output row must carry a long "id" column; the records are matched back to
            // inputs by this value alone, not by output order.
            Long id = PlanColumnHelper.getRequiredLong(sdr, "id");
            if (!recs.containsKey(id)) {
                throw new NmeExecutionException("Record {0} appeared in the output of {1} " +
                    "even though it was not in the input.", new Object[]{id, toString()});
            }
            INmeMutableInstanceRecord rec = recs.get(id);
            if (rec == null) {
                throw new NmeExecutionException("Duplicate record {0} found in the output " +
                    "of {1}.", new Object[]{id, toString()});
            }
            // The entry is nulled rather than removed so that a second output row with the same id
            // is told apart from an id that never was an input: containsKey still holds, but get
            // now returns null.
            recs.put(id, null);
            for (INmeInstanceColumn col : planOutputColumns) {
                String colName = col.getName();
                rec.setValue(colName, col.getType().fromObject(sdr.getValue(colName)));
            }
        }
        // Any entry still non-null here was never matched by an output row, so each input must
        // come back exactly once; a plan that drops a record fails the whole call instead of
        // leaving that record unchanged.
        for (Map.Entry<Long, INmeMutableInstanceRecord> ent : recs.entrySet()) {
            if (ent.getValue() != null) {
                throw new NmeExecutionException("Record {0} not found in output of {1}.",
                    new Object[]{ent.getKey().toString(), toString()});
            }
        }
    }

    /**
     * Executes the consolidation action in the given batch transaction on a complete batch
     * of records, processing them in chunks. Updates the progress using the given reporter.
     *
     * @param trans               the batch transaction.
     * @param progress            the progress reporter for communicating the status to user.
     * @param taskExecutionCtx    the context with data for this particular execution
     * @throws NmeException       on any error detected during the execution.
     */
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx)
        throws NmeException
    {
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        long recordCount = acc.getRecordHolder().getRecordCount();
        // An empty holder is reported as skipped and no hasher, storage, reader or writer is
        // opened.
        if (recordCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        INmeHasher<Long, Map<String, Object>> hasher =
            trans.createGenericHasher(EntityColumnType.LONG_INT, getNewDataTypeMap());
        INmeRecordStorage<INmeBatchInstanceRecord> batchStorage = acc.createStorage();
        Iterable<INmeBatchInstanceRecord> reader = acc.getRecordHolder().openReader();
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer =
            acc.getRecordHolder().openWriter();
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            Iterator<INmeBatchInstanceRecord> iter = reader.iterator();
            long numProcessed = 0;
            boolean eofSeen;
            Map<String, Object> attrs = new HashMap<>(taskExecutionCtx.getProperties());
            // Each pass handles at most MAX_BATCH_SIZE records; the same runner, storage and
            // hasher are reset and reused for every chunk. If the record count is an exact
            // multiple of the chunk size, the last pass sees an empty iterator and runs the plan
            // on zero records.
            while (true) {
                eofSeen = insertBatchRecords(runner, iter, batchStorage);
                runner.run(attrs, taskExecutionCtx);
                collectBatchOutput(runner, writer, batchStorage, hasher, trans);
                if (eofSeen)
                    break;
                // The count is advanced by the full chunk size because only a full chunk reaches
                // this line; with 25000 records the detail reads 10000/25000, then 20000/25000,
                // and the last partial chunk of 5000 is covered by the final total.
                numProcessed += MAX_BATCH_SIZE;
                progress.setDetail(MessageFormat.format("{0}/{1}", numProcessed, recordCount));
                progress.setVolumeMeasure(numProcessed);
            }
            progress.setDetail(MessageFormat.format("{0} record(s)", recordCount));
            progress.setVolumeMeasure(recordCount);
            // The writer is closed only on success; on failure only the runner, hasher and storage
            // are released here.
            writer.close();
        } finally {
            runner.dispose();
            hasher.dispose();
            batchStorage.dispose();
        }
    }

    /**
     * Finds all columns that need to be written by the cleansing plan file and their types.
     *
     * @return the map of records with the names as keys and values holding data types.
     */
    private Map<String, EntityColumnType> getNewDataTypeMap()
    {
        Map<String, EntityColumnType> ret = new HashMap<>();
        for (INmeInstanceColumn col : planOutputColumns) {
            ret.put(col.getName(), col.getType());
        }
        return ret;
    }

    /**
     * Takes a sub-chunk of records from the input iterator and inserts them into the plan
     * runner.
     *
     * @param runner              the plan runner.
     * @param iterator            the iterator over a batch transaction reader.
     * @param inputStorage        the storage to hold the inserted records before the plan
     *                            runner returns updated versions.
     * @return true if the iterator has been exhausted, false if the chunk is full.
     * @throws NmeException       on any error detected during the execution.
     */
    private boolean insertBatchRecords(IPlanRunner runner,
        Iterator<INmeBatchInstanceRecord> iterator, INmeRecordStorage<INmeBatchInstanceRecord>
        inputStorage) throws NmeException
    {
        runner.reset();
        // Both the runner and the storage are cleared first so a chunk never mixes with the
        // records of the previous one.
        inputStorage.reset();
        int count = 0;
        while (iterator.hasNext()) {
            INmeBatchInstanceRecord rec = iterator.next();
            inputStorage.addRecord(rec);
            runner.addInputRecord(createStepRecord(rec));
            // The check follows the insert, so a full chunk holds exactly MAX_BATCH_SIZE records
            // and returns false even when the iterator happens to be exhausted at that moment.
            if (++count >= MAX_BATCH_SIZE)
                return false;
        }
        return true;
    }

    /**
     * Creates a runner input record from a batch transaction entity record.
     *
     * @param rec                 the entity record.
     * @return the input record to be inserted into the runner.
     */
    private StepDataRecord createStepRecord(INmeBatchInstanceRecord rec)
    {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        // The pre-cleansing value of each such column is passed to the plan under the name of its
        // old-value column, not under its own name.
        for (INmeInstanceColumn col : oldValueColumns) {
            sdr.setValue(col.getOldValueColumn(),
                PlanColumnHelper.toDqcType(rec.getOldValue(col.getName())));
        }
        return sdr;
    }

    /**
     * Creates a runner input record from an online transaction entity record.
     *
     * @param rec                 the entity record.
     * @return the input record to be inserted into the runner.
     */
    private StepDataRecord createStepRecord(INmeMutableInstanceRecord rec)
    {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        return sdr;
    }

    /**
     * Extracts data from the plan runner into an in-memory map, and then updates the
     * batch transaction records according to the data stored in the map.
     *
     * @param runner              the plan runner.
     * @param writer              the record writer into which to store the data.
     * @param inputStorage        the storage of the records held by the batch transaction.
     * @param hasher              the map containing the data from the plan runner output.
     * @param trans               the batch transaction.
     * @throws NmeException       on any error detected during the execution.
     */
    private void collectBatchOutput(IPlanRunner runner,
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer,
        INmeRecordStorage<INmeBatchInstanceRecord> inputStorage,
        INmeHasher<Long, Map<String, Object>> hasher,
        INmeBatchTransaction trans) throws NmeException
    {
        hasher.reset();
        StepDataRecord rec;
        while ((rec = runner.readOutputRecord()) != null) {
            hashRecord(rec, hasher);
        }
        for (INmeBatchInstanceRecord record : inputStorage.createReader()) {
            // Only the first tuple stored for an id is used, so duplicate output rows are ignored
            // here, unlike the online path which rejects them.
            Map<String, Object> map = hasher.getFirst(record.getId());
            if (map == null)
                throw new NmeExecutionException("Record {0} not found in output of {1}.",
                    new Object[]{record.getId(), toString()});
            // Only plan output columns are overwritten; every other value of the record is written
            // as it was read.
            for (Map.Entry<String, Object> ent : map.entrySet()) {
                record.setValue(ent.getKey(), ent.getValue());
            }
            // Records are written in input-storage order, not in plan output order, and each input
            // record is written once.
            writer.addRecord(record);
        }
    }

    /**
     * Extracts data from the plan runner into an in-memory hash table.
     *
     * @param rec                 the output record from the runner.
     * @param hasher              the map to store the data.
     * @throws NmeException       on any error detected during the execution.
     */
    private void hashRecord(StepDataRecord rec, INmeHasher<Long, Map<String, Object>> hasher)
        throws NmeException
    {
        Long id = PlanColumnHelper.getRequiredLong(rec, "id");
        Map<String, Object> data = new HashMap<>();
        for (INmeInstanceColumn col : planOutputColumns) {
            String colName = col.getName();
            data.put(colName, col.getType().fromObject(rec.getValue(colName)));
        }
        hasher.addTuple(id, data);
    }

    /**
     * Returns the names of actions provided by this action.
     *
     * @return the set of action IDs that this consolidation action provides.
     */
    public Set<String> getProvidedActions()
    {
        // The action id is the entity name joined with the CLEAN origin, which other actions list
        // as a requirement.
        return Collections.singleton(entity.getName() + "." + InstanceColumnOrigin.CLEAN);
    }

    /**
     * Returns the names of actions that need to be performed so this consolidation action can
     * be executed.
     *
     * @return the set of action IDs that this consolidation action needs.
     */
    public Set<String> getRequiredActions()
    {
        Set<String> ret = new HashSet<>();
        for (INmeInstanceColumn col : inputColumns) {
            // A null action id means the column needs no prior action, so it adds no dependency.
            String actionId = NmeActionUtil.getColumnCreationAction(entity, col);
            if (actionId != null) {
                ret.add(actionId);
            }
        }
        return ret;
    }

    /**
     * Returns the Entity objects that this consolidation action reads from.
     *
     * @return the collection of entities.
     */
    public Collection<INmeEntityBase> getReadEntities()
    {
        return Collections.emptyList();
    }

    /**
     * Returns the Entity objects that this consolidation action writes into.
     *
     * @return the collection of entities.
     */
    public Collection<INmeEntityBase> getWrittenEntities()
    {
        return Collections.singletonList(entity);
    }

    /**
     * Returns the printable representation of the consolidation action, made up of the
     * type of the action and the entity it modifies.
     *
     * @return the printable string.
     */
    public String toString()
    {
        return "Cleanse(" + entity.getName() + ")";
    }
}
