/*
 * Runs a matching plan over one instance entity's records as a consolidation action. The
 * constructor resolves the entity's input, old-value and MATCH output columns by column origin. It
 * then borrows one plan runner to check that each processor step of the plan and each configured
 * matching pair up by name, and that every column a step requires can be supplied. Each run
 * (batch, online read-only or key loading) takes a fresh runner and gives every processor step a
 * persistence object and a 50-record QueueBatcher. Records are fed in, the plan runs, output rows
 * are written back to the records, and match proposals are then processed.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.mdu.IMduProcessorProvider;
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
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.dqc.mdu.MduMatchingPlan.MduMatchingColumnsBean;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Match operator.
 *
 */
public class MduMatchingOperation implements INmeConsolidationAction {
    /**
     * The single entity whose records are matched; it also supplies all column metadata used for
     * validation and record conversion.
     */
    private final INmeInstanceEntity entity;
    /**
     * Every getRunner call yields a runner that the caller disposes once it is done with it.
     */
    private IPlanRunnerProvider planRunnerProvider;
    /**
     * Columns of the six origins listed in locateInputColumns, copied into each step record and
     * checked against each step's required columns.
     */
    private List<INmeInstanceColumn> inputColumns;
    /**
     * Copied columns that have an old-value column; their previous value is sent to the plan under
     * that old-value column's name.
     */
    private List<INmeInstanceColumn> oldValueColumns;
    /**
     * MATCH-origin columns whose values are read back from plan output.
     */
    private List<INmeInstanceColumn> planOutputColumns;
    private List<MduOutputColumn> planMduOutputColumns;
    /**
     * Element i belongs to matchings[i], and i is also the index into each record's rematch flag
     * array.
     */
    private final MduRematchFlagAssigner[] rematchFlagAssigners;
    private final ILogger logger;

    /**
     * Create a new {@link MduMatchingOperation}.
     *
     * @param planFileName
     *        The name of the plan file used for matching.
     * @param matchings
     *        The configuration of the matchers in the file.
     * @param entity
     *        The entity representing the instance of the data to match.
     * @param ctx
     *        Configuration context.
     * @throws NmeConfigException
     *         If the configuration has an issue
     */
    public MduMatchingOperation(String planFileName, MduMatchingColumnsBean[] matchings, INmeInstanceEntity entity, INmeConfigContext ctx)
            throws NmeConfigException {
        this.entity = entity;
        logger = ctx.getLogger();
        planRunnerProvider = new ReloadablePlanPool(planFileName, ctx);

        // Order matters: validateColumns reads inputColumns, and createMduOutputColumns reads
        // planOutputColumns, so both must be set before those calls.
        inputColumns = locateInputColumns();
        oldValueColumns = locateOldValueColumns();
        planOutputColumns = NmeModelUtil.locateOutputColumns(entity, InstanceColumnOrigin.MATCH);
        planMduOutputColumns = createMduOutputColumns();

        // This runner is borrowed only for validation and is released in the finally block before
        // any run happens.
        IPlanRunner pr = null;
        try {
            pr = planRunnerProvider.getRunner();
            Map<String, IRecordCacheInputStep> inSteps = pr.getSteps(IRecordCacheInputStep.class);
            // Takes the first record-cache input step the map yields; if the plan declares none,
            // next() throws NoSuchElementException.
            IRecordCacheInputStep inStep = inSteps.values().iterator().next();
            // Maps each input column name of that step to its runtime type; validateColumns checks
            // required columns against it.
            Map<String, RuntimeDataType> inCols = new HashMap<String, RuntimeDataType>();
            for (ColumnInfo ci : inStep.getInputColumns()) {
                inCols.put(ci.getName(), ci.getType());
            }
            IMduProcessorProvider[] pps = findProcessorProviders(pr);
            for (IMduProcessorProvider pp : pps) {
                validateColumns(pp, inCols, ctx);
            }
            // The name check runs after the per-step column checks, so column errors are reported
            // before a missing or extra matching.
            validateMatchings(pps, matchings, ctx);
        } finally {
            DisposableHolder.safeDispose(pr);
        }

        // Built after validation so that array index i lines up with matchings[i] and with the
        // record's rematch flag at index i.
        rematchFlagAssigners = new MduRematchFlagAssigner[matchings.length];
        for (int i = 0; i < matchings.length; ++i) {
            rematchFlagAssigners[i] = new MduRematchFlagAssigner(matchings[i], i, entity, ctx);
        }
    }

    private void validateMatchings(IMduProcessorProvider[] pps, MduMatchingColumnsBean[] matchings, INmeConfigContext ctx)
            throws NmeConfigException {
        // verify everything is defined
        Map<String, MduMatchingColumnsBean> matchingMap = new HashMap<>();
        for (MduMatchingColumnsBean m : matchings) {
            // Keyed by matching name; a later bean with the same name replaces the earlier one in
            // the map.
            matchingMap.put(m.getName(), m);
        }
        for (IMduProcessorProvider pp : pps) {
            MduMatchingColumnsBean m = matchingMap.get(pp.getName());
            NmeConfigUtil.assertNotNull(m, "MatchingStep " + pp.getName() + " of " + entity.getName()
                    + " has no corresponding configuration in MatchinOperation", ctx);
            // Removing each found bean leaves only the unused ones. Example: steps {A, B} and
            // beans {A, B, C} leave C, which the loop below rejects.
            matchingMap.remove(m.getName());
        }
        // check for unused matchings
        for (String m : matchingMap.keySet()) {
            // Throws on the first leftover name, so this loop ends after at most one pass.
            throw new NmeConfigException(ctx,
                    "Matching " + m + " of " + entity.getName() + " has no corresponding MatchingStep in plan");
        }

        // check for duplicates in matchings
        Set<String> midCols = new HashSet<>();
        Set<String> isolateCols = new HashSet<>();
        // HashSet.add returns false on a repeat, so two matchings sharing a master id column or an
        // isolate flag column fail here.
        for (MduMatchingColumnsBean m : matchings) {
            if (!midCols.add(m.getMasterIdColumn()))
                throw new NmeConfigException(ctx, "Duplicate masterIdColumn name in matchings of " + entity.getName() + ": "
                        + m.getMasterIdColumn());
            if (!isolateCols.add(m.getIsolateFlagColumn()))
                throw new NmeConfigException(ctx, "Duplicate isolateFlagColumn name in matchings of " + entity.getName()
                        + ": " + m.getIsolateFlagColumn());
        }
    }

    /**
     * MATCH columns are included as well, so the plan also receives the values currently stored in
     * the match result columns.
     */
    private List<INmeInstanceColumn> locateInputColumns() {
        Set<InstanceColumnOrigin> origins = new HashSet<>();
        origins.add(InstanceColumnOrigin.SOURCE);
        origins.add(InstanceColumnOrigin.SOURCE_ID);
        origins.add(InstanceColumnOrigin.COPY_SOURCE);
        origins.add(InstanceColumnOrigin.CLEAN);
        origins.add(InstanceColumnOrigin.COPY_CLEAN);
        origins.add(InstanceColumnOrigin.MATCH);
        return NmeModelUtil.locateInputColumns(entity, origins);
    }

    /**
     * Uses the same origins as the input columns except SOURCE_ID, and keeps only columns that
     * name an old-value column.
     */
    private List<INmeInstanceColumn> locateOldValueColumns() {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (INmeInstanceColumn col : entity.getColumns()) {
            InstanceColumnOrigin origin = col.getOrigin();
            if ((origin == InstanceColumnOrigin.SOURCE) || (origin == InstanceColumnOrigin.COPY_SOURCE)
                    || (origin == InstanceColumnOrigin.CLEAN) || (origin == InstanceColumnOrigin.COPY_CLEAN)
                    || (origin == InstanceColumnOrigin.MATCH)) {
                if (col.getOldValueColumn() != null) {
                    ret.add(col);
                }
            }
        }
        return ret;
    }

    @Override
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns() {
        // No restart column pairs are declared; the result is null, not an empty array.
        return null;
    }

    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx)
            throws NmeException {
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        long initCount = acc.getRecordHolder().getRecordCount();
        // An empty record holder skips the action entirely: no runner is taken and the detail is
        // set to SKIPPED.
        if (initCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        // These start as null so that the finally block can release whatever was created before a
        // failure.
        IPlanRunner runner = null;
        MduAccessor repoAcc = null;
        NmeMatchProposalProcessorProvider.INmeMatchProposalProcessor proposalProcessor = null;
        try {
            runner = planRunnerProvider.getRunner();
            // The accessor receives the output column descriptions, including which columns may
            // carry overrides.
            repoAcc = new MduAccessor(trans, entity, acc, planMduOutputColumns, taskExecutionCtx.getPersistenceAccessMode());
            IMduProcessorProvider[] pps = findProcessorProviders(runner);
            for (IMduProcessorProvider pp : pps) {
                // Each processor step gets its own persistence bound to the shared accessor,
                // carrying the step's record format, required columns and name, plus the
                // no-match-mode flag.
                MduPersistence pers = new MduPersistence(trans, entity, repoAcc, taskExecutionCtx.isNoMatchMode(),
                        pp.geRecordFormat(), pp.getRequiredColumns(), pp.getName());
                pp.setPersistence(pers);
                // Step output goes through a QueueBatcher over the step's own in-queue, with batch
                // size 50.
                pp.setOutput(new QueueBatcher(pp.getInQueue(), 50));
            }
            // The processor is labelled with this action's toString, for example Match(Party) for
            // an entity named Party.
            proposalProcessor = NmeMatchProposalProcessorProvider.createProcessor(toString(), trans, entity);

            // The phases run in a fixed order: feed records, run the plan, collect output, process
            // proposals. Each of the first three reports as its own debug subtask.
            insertBatchRecords(runner, acc, repoAcc, proposalProcessor, progress.createSubtaskDebug("Prepare"));
            {
                INmeProgressReporter progressPlan = progress.createSubtaskDebug("Match plan");
                progressPlan.taskStarted();
                // The plan receives a copy of the task properties, not the context's own map.
                Map<String, Object> attrs = new HashMap<String, Object>(taskExecutionCtx.getProperties());
                runner.run(attrs, taskExecutionCtx);
                progressPlan.taskFinished();
            }
            // Output must be fully collected and written back before proposals are processed from
            // the same runner.
            collectBatchOutput(runner, acc, repoAcc, progress.createSubtaskDebug("Collect output"));

            proposalProcessor.processProposals(runner, taskExecutionCtx.getPersistenceAccessMode(), progress);
        } finally {
            // always clean up
            DisposableHolder.safeDispose(runner);
            DisposableHolder.safeDispose(repoAcc);
            DisposableHolder.safeDispose(proposalProcessor);
        }
        // The reported volume is the record count taken before matching, not the number of output
        // rows.
        progress.setDetail(MessageFormat.format("{0} record(s)", initCount));
        progress.setVolumeMeasure(initCount);
    }

    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
        // The master entity comes from a transaction attribute; collectOnlineOutput uses its
        // consolidation grouping column as the master id column name.
        INmeMasterEntity masterType = trans.getAttribute(INmeMasterEntity.class, null);
        INmeInstanceAccessor acc = trans.getInstanceAccessor(entity);
        IPlanRunner runner = planRunnerProvider.getRunner();
        MduROAccessor repoAcc = new MduROAccessor(trans, entity);
        IMduProcessorProvider[] pps = findProcessorProviders(runner);
        for (IMduProcessorProvider pp : pps) {
            // Read-only persistence is built like the batch variant, but without the transaction
            // or the no-match-mode flag.
            MduROPersistence pers = new MduROPersistence(entity, repoAcc, pp.geRecordFormat(), pp.getRequiredColumns(), pp.getName());
            pp.setPersistence(pers);
            pp.setOutput(new QueueBatcher(pp.getInQueue(), 50));
        }
        try {
            // Only the transaction's temporary records are fed in. The mutable-record overload of
            // createStepRecord sets no explicit id, old values or rematch flags.
            for (INmeMutableInstanceRecord rec : acc.getTemporaryRecords()) {
                runner.addInputRecord(createStepRecord(rec));
            }

            // Unlike the batch path, the plan runs with no attribute map or execution context.
            runner.run();

            collectOnlineOutput(runner, acc, masterType, trans);

            // Proposals are processed after the plan output has been written onto the temporary
            // records.
            NmeMatchProposalProcessorProvider.INmeMatchProposalReadOnlyProcessor proposalProcessor = NmeMatchProposalProcessorProvider.createProcessor(toString(), trans,
                    entity);
            proposalProcessor.processProposals(runner);
        } finally {
            runner.dispose();
            repoAcc.dispose();
        }
    }

    /**
     * The returned loader delegates to loadMatchingKeys and names itself after the entity.
     */
    public INmeConsolidationAction.INmeConsolidationActionRecordsLoader getRecordLoader() {
        return new INmeConsolidationAction.INmeConsolidationActionRecordsLoader() {
            @Override
            public void loadAdditionalRecords(INmeBatchTransaction trans, INmeProgressReporter progress,
                    INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
                loadMatchingKeys(trans, progress, taskExecutionCtx);
            }

            @Override
            public String getName() {
                return "MatchingKeys(" + entity.getName() + ")";
            }
        };
    }

    /**
     * Uses the same setup as execute, with a runner, an accessor and processor wiring, but never
     * runs the plan; only the accessor's loadKeys is called.
     */
    private void loadMatchingKeys(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx)
            throws NmeException {
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        long initCount = acc.getRecordHolder().getRecordCount();
        // An empty holder is skipped before any runner or accessor is created.
        if (initCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        IPlanRunner runner = planRunnerProvider.getRunner();
        MduAccessor repoAcc = new MduAccessor(trans, entity, acc, planMduOutputColumns, taskExecutionCtx.getPersistenceAccessMode());
        IMduProcessorProvider[] pps = findProcessorProviders(runner);
        for (IMduProcessorProvider pp : pps) {
            MduPersistence pers = new MduPersistence(trans, entity, repoAcc, taskExecutionCtx.isNoMatchMode(), pp.geRecordFormat(),
                    pp.getRequiredColumns(), pp.getName());
            pp.setPersistence(pers);
            pp.setOutput(new QueueBatcher(pp.getInQueue(), 50));
        }
        try {
            repoAcc.loadKeys();
        } finally {
            runner.dispose();
            repoAcc.dispose();
        }
        progress.setDetail(MessageFormat.format("{0} record(s)", initCount));
        progress.setVolumeMeasure(initCount);
    }

    /**
     * Collects every plan step implementing IMduProcessorProvider; the array order follows the
     * map's iteration order.
     */
    private IMduProcessorProvider[] findProcessorProviders(IPlanRunner runner) {
        Map<String, IMduProcessorProvider> ppMap = runner.getSteps(IMduProcessorProvider.class);
        return ppMap.values().toArray(new IMduProcessorProvider[0]);
    }

    private void validateColumns(IMduProcessorProvider pp, Map<String, RuntimeDataType> inCols, INmeConfigContext ctx)
            throws NmeConfigException {
        String pName = pp.getName();
        Map<String, RuntimeDataType> mcs = pp.getMatchColumns();
        // Each column a step requires must be an engine column or "id", or an entity column that
        // is a match input; a non-MATCH column must also be an input column of the plan.
        for (Map.Entry<String, RuntimeDataType> me : pp.getRequiredColumns().entrySet()) {
            String cName = me.getKey();
            // Engine column names and "id" are skipped without any check.
            if (INmeInstanceEntity.engineColumnsNames.contains(cName) || "id".equals(cName)) {
                continue; // engine columns are guaranteed to be ok
            }
            INmeInstanceColumn nmeCol = entity.getColumnByName(cName);
            String operClass = this.getClass().getSimpleName();
            String typeName = entity.getName();
            NmeConfigUtil.assertNotNull(
                    nmeCol,
                    MessageFormat.format(
                            "{0} of {1} and matching step ''{2}'' requires ''{3}'' to be an instance column",
                            operClass, typeName, pName, cName), ctx);

            // Rejects entity columns whose origin is not one of those gathered by
            // locateInputColumns.
            NmeConfigUtil.assertTrue(
                    inputColumns.contains(nmeCol),
                    MessageFormat.format(
                            "{0} of {1} and matching step ''{2}'' requires ''{3}'' to be match source column",
                            this.getClass().getSimpleName(), typeName, pName, cName), ctx);

            // Example: a MATCH column the step requires but does not list among its match columns
            // passes without being an input column of the plan's input step.
            if (nmeCol.getOrigin() == InstanceColumnOrigin.MATCH && !mcs.containsKey(cName)) {
                //match column not present in plan as mdu:MatchColumn
                continue;
            }

            // Any other required column must appear in the name-to-type map built from the plan's
            // input step.
            NmeConfigUtil.assertNotNull(
                    inCols.get(cName),
                    MessageFormat.format(
                            "{0} of {1} and matching step ''{2}'' requires ''{3}'' to be an input column",
                            this.getClass().getSimpleName(), typeName, pName, cName), ctx);

        }
    }

    private void collectOnlineOutput(IPlanRunner runner, INmeInstanceAccessor acc, INmeMasterEntity masterType,
            INmeOnlineTransaction tran) throws NmeException {
        // Maps record id to record. Consumed entries are set to null, so a null value means
        // already written, and an absent key means not an input record.
        Map<Long, INmeMutableInstanceRecord> recs = new HashMap<Long, INmeMutableInstanceRecord>();
        for (INmeMutableInstanceRecord rec : acc.getTemporaryRecords()) {
            recs.put(rec.getId(), rec);
        }
        String masterIdColumn = masterType.getConsolidation().getGroupingColumn();
        StepDataRecord sdr;
        while ((sdr = runner.readOutputRecord()) != null) {
            // Both values are read before the membership test, so every output row, even one that
            // is skipped, must carry an id and a master id.
            Long id = PlanColumnHelper.getRequiredLong(sdr, "id");
            Long mid = PlanColumnHelper.getRequiredLong(sdr, masterIdColumn);
            // Example: inputs {1, 2} and output rows 1, 3, 1. Row 3 is skipped, and the second row
            // 1 finds null and throws a duplicate error.
            if (!recs.containsKey(id)) {
                continue; // skip records that are not among the input records
            }
            INmeMutableInstanceRecord rec = recs.get(id);
            if (rec == null) {
                throw new NmeExecutionException("Duplicate record {0} found in the output of {1}.", id, toString());
            }
            recs.put(id, null);
            // output columns
            for (INmeInstanceColumn col : planOutputColumns) {
                String colName = col.getName();
                // Each plan value is converted to the column's entity type before it is set.
                rec.setValue(colName, col.getType().fromObject(sdr.getValue(colName)));
            }
            // The master id is set after the output columns, so it wins if the grouping column is
            // also a plan output column.
            rec.setValue(masterIdColumn, mid);
        }
        // Any entry still non-null was never returned by the plan, and this throws.
        for (Map.Entry<Long, INmeMutableInstanceRecord> ent : recs.entrySet()) {
            if (ent.getValue() != null) {
                throw new NmeExecutionException("Record {0} not found in output of {1}.", ent.getKey().toString(), toString());
            }
        }
    }

    private void insertBatchRecords(IPlanRunner runner, INmeBatchInstanceAccessor acc, MduAccessor repoAcc,
            NmeMatchProposalProcessorProvider.INmeMatchProposalProcessor proposalProcessor, INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        try {
            // One pass over the holder feeds each record to the runner, the accessor and the
            // proposal processor; progress is marked finished even if a step throws.
            for (INmeBatchInstanceRecord rec : acc.getRecordHolder().openReader()) {
                runner.addInputRecord(createStepRecord(rec));
                repoAcc.addInstanceRecord(rec.getId(), rec);
                proposalProcessor.addInputRecord(rec);
            }
        } finally {
            progress.taskFinished();
        }
    }

    /**
     * Builds the plan input row: standard fields, explicit id, converted input values, old values
     * and one rematch flag per matching.
     */
    private StepDataRecord createStepRecord(INmeBatchInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        sdr.setId(rec.getId());
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        for (INmeInstanceColumn col : oldValueColumns) {
            // The old value is read under the column's own name and written under its old-value
            // column name.
            sdr.setValue(col.getOldValueColumn(), PlanColumnHelper.toDqcType(rec.getOldValue(col.getName())));
        }
        for (MduRematchFlagAssigner rematchFlagAssigner : rematchFlagAssigners) {
            rematchFlagAssigner.setRematchFlag(rec, sdr);
        }
        return sdr;
    }

    private StepDataRecord createStepRecord(INmeMutableInstanceRecord rec) {
        StepDataRecord sdr = new StepDataRecord();
        PlanColumnHelper.setStandardFields(rec, sdr);
        for (INmeInstanceColumn col : inputColumns) {
            String name = col.getName();
            sdr.setValue(name, PlanColumnHelper.toDqcType(rec.getValue(name)));
        }
        return sdr;
    }

    private void collectBatchOutput(IPlanRunner runner, INmeBatchInstanceAccessor acc, MduAccessor repoAcc,
            INmeProgressReporter progress) throws NmeException {
        progress.taskStarted();
        try {
            StepDataRecord rec;
            // Output rows are collected by id into the accessor; processUpdate then writes them
            // through a new writer on the holder only after all rows have been read.
            while ((rec = runner.readOutputRecord()) != null) {
                repoAcc.addOutputRecord(rec.getId(), rec.asMap());
            }

            repoAcc.processUpdate(acc.getRecordHolder().openWriter());
        } finally {
            progress.taskFinished();
        }
    }

    private List<MduOutputColumn> createMduOutputColumns() {
        List<MduOutputColumn> out = new ArrayList<>();
        // A plan output column may carry an override only if the entity lists its name among its
        // override columns.
        Set<String> overrideColumns = entity.getOverrideColumns().stream().map(el -> el.columnName).collect(Collectors.toSet());
        for (INmeInstanceColumn col : planOutputColumns) {
            boolean canHaveOverride = overrideColumns.contains(col.getName());
            out.add(new MduOutputColumn(col.getName(), col.getType(), canHaveOverride));
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getProvidedActions() {
        return Collections.singleton(entity.getName() + "." + InstanceColumnOrigin.MATCH);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getRequiredActions() {
        // Gathers the actions that create the non-MATCH input columns. MATCH columns are left out
        // because this action provides them, and null action ids are skipped.
        Set<String> ret = new HashSet<>();
        for (INmeInstanceColumn col : inputColumns) {
            if (col.getOrigin() != InstanceColumnOrigin.MATCH) {
                String actionId = NmeActionUtil.getColumnCreationAction(entity, col);
                if (actionId != null) {
                    ret.add(actionId);
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        // No entity is declared as read; only the matched entity is declared as written below.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.<INmeEntityBase> singletonList(entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Match(" + entity.getName() + ")";
    }

    /**
     * Derives, for one matching, the rematch flag sent to the plan for each batch record.
     */
    private static class MduRematchFlagAssigner {
        private final String rematchFlagColumn;
        private final int matchingIndex;
        private final String rematchColumnsIfChanged[];

        public MduRematchFlagAssigner(MduMatchingColumnsBean bean, int matchingIndex, INmeInstanceEntity type, INmeConfigContext ctx)
                throws NmeConfigException {
            super();
            rematchFlagColumn = bean.getRematchFlagColumn();
            this.matchingIndex = matchingIndex;
            // Every column named for change detection must exist on the entity, or configuration
            // fails.
            for (String columnName : bean.getRematchIfChangedColumns()) {
                INmeInstanceColumn col = type.getColumnByName(columnName);
                NmeConfigUtil.assertNotNull(col, "Unknown column " + columnName + " in " + type.toString(), ctx);
            }
            // The column names are copied, so later changes to the bean's array do not affect this
            // assigner.
            rematchColumnsIfChanged = Arrays.copyOf(bean.getRematchIfChangedColumns(), bean.getRematchIfChangedColumns().length);
        }

        public void setRematchFlag(INmeBatchInstanceRecord rec, StepDataRecord sdr) {
            // Starts from the record's stored flag for this matching; any listed column whose
            // value differs from its old value forces true. Example: stored false, column a with
            // value x and old value y gives true.
            boolean rematch = rec.getRematchFlags()[matchingIndex];
            for (String columnName : rematchColumnsIfChanged) {
                Object value = rec.getValue(columnName);
                Object oldValue = rec.getOldValue(columnName);
                if (!ObjectUtils.objectsEqual(value, oldValue)) {
                    rematch = true;
                    break;
                }
            }
            // The result is sent boxed under the matching's rematch flag column, so every record
            // carries an explicit true or false.
            sdr.setValue(rematchFlagColumn, Boolean.valueOf(rematch));
        }
    }

    /**
     * Holds the name, entity type and override permission of one MATCH output column; instances
     * are passed to MduAccessor.
     */
    static class MduOutputColumn {
        final String name;
        final EntityColumnType type;
        final boolean canHaveOverride;

        public MduOutputColumn(String name, EntityColumnType type, boolean canHaveOverride) {
            super();
            this.name = name;
            this.type = type;
            this.canHaveOverride = canHaveOverride;
        }

    }
}
