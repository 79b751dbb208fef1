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
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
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
 * An executable consolidation action that runs a Plan file to validate the data in the
 * master entities.
 */
public class PlanValidatingOperation implements INmeConsolidationAction
{
    // The maximum number of records read from the record holder and then processed in memory.
    private final static int MAX_BATCH_SIZE = 10000;

    // The number of plan runner instances in the pool.
    private final static int PARALLELISM = NmeRuntimeParameters.VALIDATE_PARALLELISM;

    // The master entity we operate on.
    private final INmeMasterEntity entity;

    // The pool of plan runners of the validation plan file.
    private IPlanRunnerProvider planRunnerProvider;

    // The columns to be read in as inputs into the plan.
    private List<INmeMasterColumn> inputColumns;

    // The columns that need to be written by this plan.
    private List<INmeMasterColumn> outputColumns;

    /**
     * Creates a new consolidation action from the given parameters.
     *
     * @param planFileName        the name of the plan file containing the validation plan.
     * @param type                the entity the plan file operates on.
     * @param ctx                 the configuration context containing all objects used in this run.
     * @throws NmeConfigException if the preparation of the action fails.
     */
    public PlanValidatingOperation(String planFileName, INmeMasterEntity type, INmeConfigContext ctx)
        throws NmeConfigException
    {
        entity = type;
        planRunnerProvider = new ReloadablePlanPool(planFileName, ctx, PARALLELISM);
        inputColumns = locateInputColumns();
        outputColumns = NmeModelUtil.locateOutputColumns(type, MasterColumnOrigin.VALIDATE);
    }

    /**
     * Finds and returns the columns that need to be marked as input to the validation plan.
     *
     * @return the list of input columns.
     */
    private List<INmeMasterColumn> locateInputColumns()
    {
        List<INmeMasterColumn> ret = new ArrayList<>();
        for (INmeMasterColumn col : entity.getColumns()) {
            // Only columns of MASTER origin are plan inputs; validation outputs are never fed back
            // in.
            if (col.getOrigin() == MasterColumnOrigin.MASTER) {
                ret.add(col);
            }
        }
        return ret;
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
        INmeMasterAccessor acc = trans.getMasterAccessor(entity);
        Collection<INmeMutableMasterRecord> tempRecords = acc.getTemporaryRecords();
        if (tempRecords.isEmpty()) return;
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            Map<Long, INmeMutableMasterRecord> recs = new HashMap<>();
            for (INmeMutableMasterRecord rec : tempRecords) {
                runner.addInputRecord(createStepRecord(rec));
                recs.put(rec.getId(), rec);
            }
            runner.run();
            collectOnlineOutput(runner, recs);
        } finally {
            // The runner returns to the pool even on failure so the pool of PARALLELISM runners is
            // not drained.
            runner.dispose();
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
        INmeBatchMasterAccessor acc = trans.getMasterAccessor(entity);
        long recordCount = acc.getRecordHolder().getRecordCount();
        // An empty holder is marked as skipped before any hasher, storage or writer is created.
        if (recordCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        INmeHasher<Long, Map<String, Object>> hasher =
            trans.createGenericHasher(EntityColumnType.LONG_INT, getNewDataTypeMap());
        INmeRecordStorage<INmeBatchMasterRecord> batchStorage = acc.createStorage();
        Iterable<INmeBatchMasterRecord> reader = acc.getRecordHolder().openReader();
        INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer =
            acc.getRecordHolder().openWriter();
        IPlanRunner runner = planRunnerProvider.getRunner();
        try {
            Iterator<INmeBatchMasterRecord> iter = reader.iterator();
            long numProcessed = 0;
            boolean eofSeen;
            Map<String, Object> attrs = new HashMap<>(taskExecutionCtx.getProperties());
            // The plan is run once per chunk of at most MAX_BATCH_SIZE records, reusing the same
            // runner, storage and hasher after reset; an exact multiple of the chunk size ends
            // with one run over zero records.
            while (true) {
                eofSeen = insertBatchRecords(runner, iter, batchStorage);
                runner.run(attrs, taskExecutionCtx);
                collectBatchOutput(runner, writer, batchStorage, hasher);
                if (eofSeen)
                    break;
                // Only full chunks get here, so adding the full size is exact; with 25000 records
                // progress shows 10000/25000 and 20000/25000, then the final total.
                numProcessed += MAX_BATCH_SIZE;
                progress.setDetail(MessageFormat.format("{0}/{1}", numProcessed, recordCount));
                progress.setVolumeMeasure(numProcessed);
            }
            progress.setDetail(MessageFormat.format("{0} record(s)", recordCount));
            progress.setVolumeMeasure(recordCount);
            // Closing happens only when every chunk succeeded.
            writer.close();
        } finally {
            runner.dispose();
            hasher.dispose();
            batchStorage.dispose();
        }
    }

    /**
     * Finds all columns that need to be written by the validation plan file and their types.
     *
     * @return the map of records with the names as keys and values holding data types.
     */
    private Map<String, EntityColumnType> getNewDataTypeMap()
    {
        Map<String, EntityColumnType> ret = new HashMap<>();
        for (INmeMasterColumn col : outputColumns) {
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
        Iterator<INmeBatchMasterRecord> iterator, INmeRecordStorage<INmeBatchMasterRecord>
        inputStorage) throws NmeException
    {
        runner.reset();
        inputStorage.reset();
        int count = 0;
        while (iterator.hasNext()) {
            INmeBatchMasterRecord rec = iterator.next();
            inputStorage.addRecord(rec);
            runner.addInputRecord(createStepRecord(rec));
            // The count is checked after inserting, so a full chunk holds exactly MAX_BATCH_SIZE
            // records.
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
    private StepDataRecord createStepRecord(INmeBatchMasterRecord rec)
    {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeMasterColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        return sdr;
    }

    /**
     * Creates a runner input record from an online transaction entity record.
     *
     * @param rec                 the entity record.
     * @return the input record to be inserted into the runner.
     */
    private StepDataRecord createStepRecord(INmeMutableMasterRecord rec)
    {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeMasterColumn col : inputColumns) {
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
     * @throws NmeException       on any error detected during the execution.
     */
    private void collectBatchOutput(IPlanRunner runner,
        INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer,
        INmeRecordStorage<INmeBatchMasterRecord> inputStorage,
        INmeHasher<Long, Map<String, Object>> hasher) throws NmeException
    {
        hasher.reset();
        StepDataRecord rec;
        while ((rec = runner.readOutputRecord()) != null) {
            hashRecord(rec, hasher);
        }
        for (INmeBatchMasterRecord record : inputStorage.createReader()) {
            // The first tuple for an id wins, so duplicate output rows are not rejected in batch
            // mode.
            Map<String, Object> map = hasher.getFirst(record.getId());
            if (map == null)
                throw new NmeExecutionException("Record {0} not found in output of {1}.",
                    new Object[]{record.getId(), toString()});
            // Only the validation output columns are set; the record's other values are written
            // unchanged.
            for (Map.Entry<String, Object> ent : map.entrySet()) {
                record.setValue(ent.getKey(), ent.getValue());
            }
            // Output follows the order of the stored input records, one write per input record.
            writer.addRecord(record);
        }
    }

    /**
     * Collects the output from the plan runner and updates the online transaction records
     * with it. Every input record must appear in the output exactly once.
     *
     * @param runner              the plan runner.
     * @param recs                a map of input records to be filled with output
     *                            data, keyed by the record ID.
     * @throws NmeException       on any error detected during the execution.
     */
    private void collectOnlineOutput(IPlanRunner runner, Map<Long, INmeMutableMasterRecord> recs)
        throws NmeException
    {
        StepDataRecord sdr;
        while ((sdr = runner.readOutputRecord()) != null) {
            // Output rows are matched to inputs by their long "id" column only, never by order.
            Long id = PlanColumnHelper.getRequiredLong(sdr, "id");
            // An id not among the inputs fails at once; the map key stays after a match, so this
            // check and the null check below keep apart unknown ids and duplicates.
            if (!recs.containsKey(id)) {
                throw new NmeExecutionException("Record {0} appeared in the output of {1} " +
                    "even though it was not in the input.", new Object[]{id, toString()});
            }
            INmeMutableMasterRecord rec = recs.get(id);
            if (rec == null) {
                throw new NmeExecutionException("Duplicate record {0} found in the output " +
                    "of {1}.", new Object[]{id, toString()});
            }
            // Nulling the entry marks the record as filled; a later row with the same id then
            // finds null and is reported as a duplicate.
            recs.put(id, null);
            for (INmeMasterColumn col : outputColumns) {
                String colName = col.getName();
                rec.setValue(colName, col.getType().fromObject(sdr.getValue(colName)));
            }
        }
        // Any record not matched by an output row makes the whole online call fail.
        for (Map.Entry<Long, INmeMutableMasterRecord> ent : recs.entrySet()) {
            if (ent.getValue() != null) {
                throw new NmeExecutionException("Record {0} not found in output of {1}.",
                    new Object[]{ent.getKey(), toString()});
            }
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
        for (INmeMasterColumn col : outputColumns) {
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
        return Collections.singleton(NmeActionUtil
            .getNamedAction(entity, MasterColumnOrigin.VALIDATE.name()));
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
        for (INmeMasterColumn col : inputColumns) {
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
        // The view name is included so entities of the same name in different views print
        // differently.
        return "Validate(" + entity.getView().getName() + "." + entity.getName() + ")";
    }

}
