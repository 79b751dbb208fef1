/*
 * Registers and runs the batch operations defined in a unified configuration file: plain loads,
 * history loads, exports and multi-loads combined on demand. The constructor builds each operation
 * from its processor config and indexes it by name and by type id; later add calls can register
 * more. Each invoke wraps its processor in a task runnable, checks access through the security
 * manager and hands the task to the executor. Exports keep a per-operation reference transaction
 * in a persistent registry table, read before each run and rewritten after it. Multi-loads run
 * several load processors over one shared batch transaction, in parallel when the transaction and
 * the parallel setting allow.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.threads.ThreadPool;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchExportProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchExportProcessorConfig.INmeBatchExportProcessor;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchLoadOperation;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.batch.INmeHistoryLoadProcessorConfig;
import com.garnolor.nme.core.batch.INmeHistoryLoadProcessorConfig.INmeHistoryLoadProcessor;
import com.garnolor.nme.core.batch.INmeMultiloadOperation;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;
import com.garnolor.nme.internal.engine.batch.load.BatchLoadTransactionWrapper;
import com.garnolor.nme.internal.engine.batch.load.NmeCheckPointAwareLoadFactory;
import com.garnolor.nme.internal.engine.batch.load.NmeCheckPointAwareLoadFactory.INmeBatchLoadDecorator;
import com.garnolor.nme.internal.engine.batch.multi.MultiLoadBatchTransaction;
import com.garnolor.nme.internal.engine.batch.multi.MultiLoadRestartRecordProcessorProvider;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Batch interface implementation managing batch load, export and history load operations.
 */
public class NmeBatchInterface implements INmeBatchInterface {

    /**
     * Number of pool threads for a multi-load delta; the parallel path is taken only when this is
     * above 1 and the transaction supports parallel access.
     */
    private static final int MULTILOAD_DELTA_PARALLEL = NmeRuntimeParameters.MULTILOAD_DELTA_PARALLEL;

    /**
     * Registry table holding one row per export run so far; its name column holds the export's
     * type id (for example "batchExport.sales"), not its plain name.
     */
    private static final String TAB_REG_EXPORT = "_export_reg";
    private static final String COL_REG_TREF = "tref";
    private static final String COL_REG_NAME = "name";

    /**
     * Plain loads and history loads share this name map, so a history load may not reuse the name
     * of a plain load; lookups ignore case.
     */
    private final CaseInsensitiveKeyMap<INmeBatchOperation> batchLoads = new CaseInsensitiveKeyMap<>();
    private final CaseInsensitiveKeyMap<INmeBatchExportOperation> batchExports = new CaseInsensitiveKeyMap<>();
    /**
     * Every registered operation by type id. Type ids carry a kind prefix, so a load and an export
     * with the same name do not collide here.
     */
    private final CaseInsensitiveKeyMap<INmeBatchOperation> batchOperations = new CaseInsensitiveKeyMap<>();
    private final INmeExecutor executor;
    private final INmeSimpleTable exportRegistryTable;
    private final INmeDataModel dataModel;
    private final INmeSecurity security;
    /** Service logger. */
    private final ILogger logger;
    
    /** The configuration context */
    private final INmeConfigContext configCtx;


    /**
     * Creates a new instance of NmeBatchInterface
     *
     * @param fileName unified batch configuration file
     * @param dataModel data model that batch operates on
     * @param executor batch event executor
     * @param parentCtx context defining file imports
     * @param persistence persistence layer holding the reference transactions of batch export operations
     * @param security security manager controlling the execution
     * @throws NmeException if loading the batch interface fails
     */
    public NmeBatchInterface(String fileName, INmeDataModel dataModel, INmeExecutor executor, INmePersistenceLayer persistence, INmeSecurity security,
            INmeConfigContext parentCtx) throws NmeException {
        // The registry table is set up before the file is resolved, so the export tref store
        // exists even when no configuration file is found.
        super();
        this.dataModel = dataModel;
        this.executor = executor;
        this.security = security;
        this.exportRegistryTable = configurePersistence(persistence);
        final File f = parentCtx.resolveFile(fileName);
        // With no resolvable file, no operations are registered and the parent context is kept;
        // the add methods can still register operations later.
        if (f == null) {
            this.configCtx = parentCtx;
            logger = parentCtx.getLogger();
            return;
        }
        final INmeConfigContext ctx = parentCtx.createLocalContext(f);
        this.logger = ctx.getLogger();
        this.configCtx = ctx;
        final BatchOpBean bean = NmeConfigUtil.setUpBean(f, new BatchOpBean(), ctx);
        // Exports are registered first, then plain loads, then history loads; a history load that
        // shares a name with a plain load fails here.
        registerBatchExports(bean.getExportOperations(), ctx);
        for (final INmeBatchLoadProcessorConfig opBean : bean.getLoadOperations()) {
            final INmeBatchLoadProcessor proc = opBean.createProcessor(dataModel, ctx);
            final BatchLoadOperation op = new BatchLoadOperation(proc, dataModel);

            // The check runs before any put, so a duplicate name leaves both maps untouched before
            // the config error aborts construction.
            final Object old = getLoadOperationByName(op.getName());
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate batch load operation '" + op.getName() + "'");
            }
            this.batchLoads.put(op.getName(), op);
            this.batchOperations.put(op.getTypeId(), op);
        }
        registerBatchHistoryLoads(bean.getLoadHistoryOperations(), ctx);
    }

    private void registerBatchHistoryLoads(INmeHistoryLoadProcessorConfig[] opBeans, INmeConfigContext ctx)
            throws NmeException {
        for (final INmeHistoryLoadProcessorConfig opBean : opBeans) {
            final INmeHistoryLoadProcessor processor = opBean.createProcessor(this.dataModel, ctx);
            final INmeBatchOperation op = new BatchLoadHistoryOperation(processor, dataModel);
            // The put runs before the duplicate test; the replaced entry only serves to detect the
            // clash, and the thrown config error aborts construction.
            final Object old = this.batchLoads.put(op.getName(), op);
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate batch load history operation '" + op.getName() + "'");
            }
            this.batchOperations.put(op.getTypeId(), op);
        }
    }

    private void registerBatchExports(INmeBatchExportProcessorConfig[] processorConfigs, INmeConfigContext ctx)
            throws NmeException {
        for (final INmeBatchExportProcessorConfig opBean : processorConfigs) {
            final INmeBatchExportProcessor proc = opBean.createOperation(dataModel, ctx);
            final INmeBatchExportOperation op = new BatchExportOperation(proc, dataModel);
            // Same put-then-check as for history loads; the earlier export is replaced just before
            // the error is raised.
            final Object old = this.batchExports.put(op.getName(), op);
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate batch export operation '" + op.getName() + "'");
            }
            this.batchOperations.put(op.getTypeId(), op);
        }
    }

    private INmeSimpleTable configurePersistence(INmePersistenceLayer persistence) throws NmeException {
        final List<INmePersistentColumn> cols = new ArrayList<>();
        // The name column is the primary key, capped at 100 characters, and stores the export type
        // id; the tref column holds the serialized transaction reference.
        cols.add(new NmePersistentColumnImpl(COL_REG_NAME, EntityColumnType.STRING, 100));
        cols.add(new NmePersistentColumnImpl(COL_REG_TREF, EntityColumnType.STRING));
        return persistence.registerSimpleTable(TAB_REG_EXPORT, cols, COL_REG_NAME, Collections.emptyList());
    }

    /**
     * Parse user-supplied tref from a string.
     * 
     * @param opName
     *            name of the batch operation
     * @param suppliedValue
     *            user-supplied tref
     * @param storedReferenceTid
     *            tref stored in table
     * @return tref (user-specified or stored)
     * @throws NmeException
     *             tref in incorrect format
     */
    protected String getReferenceTid(String opName, String suppliedValue, String storedReferenceTid) throws NmeException {
        // Blank or whitespace-only input becomes null here and falls through to the stored
        // reference. A non-blank value is returned as the caller wrote it (trimmed) once
        // ExportHelper.parseTref accepts it; a NumberFormatException from parsing is turned into
        // an execution error quoting the value.
        suppliedValue = StringUtil.trimToNull(suppliedValue);
        if (suppliedValue != null) {
            try {
                ExportHelper.parseTref(suppliedValue);
                return suppliedValue;
            } catch (final NumberFormatException e) {
                throw new NmeExecutionException("\"{0}\" is not a valid reference transaction ID", new Object[] { suppliedValue });
            }
        } else {
            return storedReferenceTid;
        }
    }

    private String getStoredReferenceTref(String opName) throws NmeException {
        // Looked up by the export's type id, the key under which storeNewReferenceTref writes.
        final INmeTableRecord row = this.exportRegistryTable.findByPk(opName);
        if (row != null) {
            return (String) row.getValue(COL_REG_TREF);
        } else {
            // "-1" marks an export that has no stored reference yet; getExportedTrefs reports the
            // same -1 for such exports.
            return "-1";
        }
    }

    /**
     * Store current transaction id as tref for the batch operation
     *
     * @param trans From transaction
     * @param opName Operation name
     * @throws NmeException if storing the tref to the persistence fails
     */
    protected void storeNewReferenceTref(INmeBatchTransactionBase trans, String opName) throws NmeException {

        // Serializes the reference of the given batch transaction and upserts it: a new row when
        // the key is absent, otherwise only the tref column is updated. The export run calls this
        // after its processor and before commit.
        final Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(COL_REG_TREF, trans.getTransaction().getTransactionReference().serializeToString());
        final INmeTableRecord row = this.exportRegistryTable.findByPk(opName);
        if (row == null) {
            dataMap.put(COL_REG_NAME, opName);
            this.exportRegistryTable.insertRecord(dataMap);
        } else {
            this.exportRegistryTable.updateRecord(opName, dataMap);
        }
    }

    @Override
    public INmeBatchOperation getLoadOperationByName(String name) {
        return this.batchLoads.get(name);
    }

    @Override
    public Collection<? extends INmeBatchOperation> getLoadOperations() {
        // A fresh list is returned, so callers can change it without touching the registry.
        final Collection<INmeBatchOperation> ops = new ArrayList<>();
        ops.addAll(this.batchLoads.values());
        return ops;
    }

    @Override
    public INmeBatchExportOperation getExportOperationByName(String name) {
        return this.batchExports.get(name);
    }

    @Override
    public INmeBatchOperation getOperationById(String typeId) {
        // The prefix test ignores case, matching the case-insensitive maps, so "MULTILOAD.x" is
        // also treated as a multi-load id.
        if (typeId.toLowerCase().startsWith(DynamicMultiLoadBatchOperation.TYPE_ID_PREFIX.toLowerCase())) {
            return findMultiLoadOperation(typeId);
        } else {
            return this.batchOperations.get(typeId);
        }
    }

    private INmeBatchOperation findMultiLoadOperation(String typeId) {
        // Rebuilds a multi-load from its type id. Example: "multiLoad.batchLoad.a+batchLoad.b"
        // loses its prefix, splits on "+" into "batchLoad.a" and "batchLoad.b", and each part is
        // looked up again through getOperationById. If any part is unknown the whole lookup
        // returns null.
        typeId = typeId.substring(DynamicMultiLoadBatchOperation.TYPE_ID_PREFIX.length());
        final String[] opNames = typeId.split("\\+");
        final List<INmeBatchOperation> operations = new ArrayList<>();
        for (final String opName : opNames) {
            final INmeBatchOperation op = getOperationById(opName);
            if (op == null) {
                return null;
            }
            // The collected operations go to the DynamicMultiLoadBatchOperation constructor, which
            // throws IllegalStateException for anything that is not a plain batch load.
            operations.add((INmeBatchLoadOperation) op);
        }
        return new DynamicMultiLoadBatchOperation(operations);
    }

    @Override
    public Collection<INmeBatchExportOperation> getExportOperations() {
        return Collections.unmodifiableCollection(this.batchExports.values());
    }

    private void executeMultiLoadDelta(Collection<BatchLoadOperation> operations, Map<String, String> parameters, INmeProgressReporter progress,
            MultiLoadBatchTransaction trans) throws NmeException {

        final List<INmeBatchLoadProcessor> processors = new ArrayList<>();
        progress.taskStarted();
        // Runs each load processor of a multi-load against the shared multi-load transaction,
        // either on a thread pool or one after the other, reporting each as its own progress
        // subtask.
        if (trans.supportsParallelExecution() && MULTILOAD_DELTA_PARALLEL > 1) {
            progress.setDetail(MessageFormat.format("parallel = {0}", MULTILOAD_DELTA_PARALLEL));
            final ThreadPool pool = new ThreadPool(MULTILOAD_DELTA_PARALLEL, "MultiLoad", this.logger);
            pool.start();

            // A synchronized Vector, since worker threads append failures concurrently.
            final List<Throwable> errors = new Vector<>();

            for (final INmeBatchOperation op : operations) {
                final INmeProgressReporter subProgress = progress.createSubtask(op.getName());
                final INmeBatchLoadProcessor proc = ((BatchLoadOperation) op).proc;
                processors.add(proc);

                // Each worker takes its own parallel accessor from the shared transaction and
                // disposes it in finally, so the accessor is released whether or not the processor
                // throws; any Throwable is collected rather than lost on the pool thread.
                final Runnable t = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final INmePrivateBatchTransaction pTran = trans.createParallelAccessor();
                            try {
                                subProgress.taskStarted();
                                proc.execute(parameters, pTran, subProgress);
                                subProgress.taskFinished();
                            } finally {
                                pTran.dispose();
                            }
                        } catch (Throwable t) {
                            errors.add(t);
                        }
                    }
                };
                try {
                    pool.execute(t);
                } catch (InterruptedException e) {
                    errors.add(e);
                }
            }
            // Only the first collected failure is rethrown: NmeException as it is, anything else
            // as an unchecked throwable via ExceptionUtil; further failures are dropped.
            pool.stop(0);
            if (!errors.isEmpty()) {
                final Throwable t = errors.get(0);
                if (t instanceof NmeException) {
                    throw (NmeException) t;
                } else {
                    ExceptionUtil.throwUncheckedThrowable(t);
                }
            }

        } else {
            // Sequential path: all processors use the same transaction object, and a failing
            // processor stops the loop, so later operations do not run.
            for (final BatchLoadOperation op : operations) {
                final INmeProgressReporter subProgress = progress.createSubtask(op.getName());
                final INmeBatchLoadProcessor proc = op.proc;
                processors.add(proc);
                subProgress.taskStarted();
                proc.execute(parameters, trans, subProgress);
                subProgress.taskFinished();
                // Statistics are reset after each processor so every operation starts counting
                // from zero on the shared transaction.
                trans.resetStats();
            }
        }
        progress.taskFinished();
    }

    @Override
    public INmeTaskHandle invokeMultiLoad(Collection<? extends INmeBatchOperation> operations, Map<String, String> parameters,
            NmeTaskSource taskSource) throws NmeException {
        // The operations are wrapped in a dynamic multi-load; non-load operations make its
        // constructor throw before any task is queued.
        final DynamicMultiLoadBatchOperation multiloadBatchOperation = new DynamicMultiLoadBatchOperation(operations);
        return multiloadBatchOperation.invoke(parameters, taskSource);
    }

    private void setTaskProperties(INmeTaskExecutionContext ctx, Map<String, String> parameters) {
        // Copies every invocation parameter onto the task context as a property.
        for (final Map.Entry<String, String> ent : parameters.entrySet()) {
            ctx.setPropperty(ent.getKey(), ent.getValue());
        }
    }

    private void setTaskProperties(INmeTaskExecutionContext ctx, INmeBatchTransactionBase trans, Map<String, String> parameters,
            NmeBatchPersistenceAccessMode mode) {
        setTaskProperties(ctx, parameters);
        // The access mode is recorded when it differs from FULL_ACCESS or replaces the mode of an
        // earlier attempt of the task (a retry after a conflict).
        if (mode != NmeBatchPersistenceAccessMode.FULL_ACCESS || ctx.getProperties().containsKey("persistenceAccessMode")) {
            ctx.setPropperty("persistenceAccessMode", mode.name());
        }
    }

    private void setTaskProperties(INmeTaskExecutionContext ctx, INmeBatchTransaction trans, Map<String, String> parameters,
            NmeBatchPersistenceAccessMode mode, boolean noMatchMode, boolean preserveMetadataColumns) {
        setTaskProperties(ctx, trans, parameters, mode);
        // These flags are recorded only when true; a false value leaves any existing property as
        // it is.
        if (noMatchMode) {
            ctx.setPropperty("noMatchMode", Boolean.TRUE.toString());
        }
        if (preserveMetadataColumns) {
            ctx.setPropperty("preserveMetadataColumns", Boolean.TRUE.toString());
        }
    }

    /**
     * Plain batch load: runs one load processor inside a load task, with type id "batchLoad." plus
     * the processor name, for example "batchLoad.customers".
     */
    private class BatchLoadOperation implements INmeBatchLoadOperation {

        private final INmeBatchLoadProcessor proc;
        private final INmeDataModel dataModel;
        private final String typeId;

        public BatchLoadOperation(INmeBatchLoadProcessor proc, INmeDataModel dataModel) {
            this.proc = proc;
            this.dataModel = dataModel;
            // The type id is fixed at construction from the processor's name and is the key in
            // batchOperations and for active-task lookup.
            this.typeId = "batchLoad." + getName();
        }

        @Override
        public String getTypeId() {
            return this.typeId;
        }

        @Override
        public String getName() {
            return this.proc.getName();
        }

        /**
         * Source systems this load writes to; the multi-load uses them to reject two loads
         * touching the same system.
         */
        public Collection<INmeSourceSystem> getAffectedSourceSystems() {
            return this.proc.getAffectedSourceSystems();
        }

        @Override
        public INmeTaskHandle invoke(final Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            // The runnable base receives the processor's restart record provider, tying restart
            // handling to this load.
            final INmeTaskRunnable run = new NmeLoadTaskRunnableBase(this.dataModel, this.proc.getRestartRecordProcessorProvider()) {

                private INmeBatchLoadDecorator loadDecorator;

                @Override
                protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx)
                        throws NmeException {
                    // Task properties are written before the checkpoint restore, which takes the
                    // same context.
                    setTaskProperties(ctx, transaction, parameters, BatchLoadOperation.this.proc.getPersistenceAccessMode(transaction),
                        BatchLoadOperation.this.proc.isNoMatchMode(), BatchLoadOperation.this.proc.getPreserveMetadataColumns());
                    // The decorator restored here is also used by getConsolidationPlan, so prepare
                    // must run before the plan is asked for.
                    this.loadDecorator = NmeCheckPointAwareLoadFactory.restore(BatchLoadOperation.this.dataModel, transaction, ctx);
                    this.loadDecorator.decorateProcessorExecution(() -> {
                        // The processor sees the transaction only through this wrapper, which
                        // carries the preserve-metadata-columns setting.
                        final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction,
                                BatchLoadOperation.this.proc.getPreserveMetadataColumns());
                        BatchLoadOperation.this.proc.execute(parameters, bTran, progress);
                    });
                }

                @Override
                protected List<INmeConsolidationAction> getConsolidationPlan() {
                    return this.loadDecorator.decorateConsolidationPlan(BatchLoadOperation.this.dataModel);
                }

            };

            // Tasks are tagged with the type id, which getActiveTasks uses to find running
            // instances of this load.
            final NmeTaskMetadata md = new NmeTaskMetadata("Batch load \"" + getName() + "\"", this.typeId, NmeTaskMetadata.NmeTaskType.BATCH_LOAD, taskSource,
                    "CONSOLIDATION");
            // Check access rights.
            NmeBatchInterface.this.security.actionRunBatch(this, md);
            // Runs only after the security call returns, so a refused check keeps the task off the
            // executor.
            return executor.invokeAsync(md, run);
        }

        @Override
        public List<INmeTaskHandle> getActiveTasks() {
            return executor.getActiveTasksByType(this.typeId);
        }

    }

    /**
     * Ad hoc combination of plain loads run as one task over a shared transaction; its type id
     * lists the member type ids so getOperationById can rebuild it.
     */
    private class DynamicMultiLoadBatchOperation implements INmeMultiloadOperation {

        private static final String TYPE_ID_PREFIX = "multiLoad.";

        private final String name;

        private final String typeId;

        private final Collection<BatchLoadOperation> operations = new ArrayList<>();

        /**
         * Example: loads "a" and "b" give the name "Multi-load [a, b]" and the type id
         * "multiLoad.batchLoad.a+batchLoad.b". The name and id are built first, then every member
         * is checked to be a plain batch load.
         */
        public DynamicMultiLoadBatchOperation(Collection<? extends INmeBatchOperation> operations) {
            final List<String> opNames = new ArrayList<>();
            final StringBuilder typeId = new StringBuilder();
            for (final INmeBatchOperation op : operations) {
                opNames.add(op.getName());
                if (typeId.length() > 0) {
                    typeId.append("+");
                }
                typeId.append(op.getTypeId());
            }
            this.name = "Multi-load " + opNames;
            this.typeId = TYPE_ID_PREFIX + typeId.toString();

            for (final INmeBatchOperation op : operations) {
                if (!(op instanceof BatchLoadOperation)) {
                    throw new IllegalStateException(op + " is not a valid batch load operation for multiload!");
                } else {
                    this.operations.add((BatchLoadOperation) op);
                }
            }
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getTypeId() {
            return this.typeId;
        }

        @Override
        public Collection<? extends INmeBatchOperation> getOperations() {
            return Collections.unmodifiableCollection(this.operations);
        }

        @Override
        public INmeTaskHandle invoke(final Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            // Maps each affected source system to the first load that claimed it; a second claim
            // is a conflict and stops the invocation before any task is created. Example: if loads
            // a and b both affect system S, the error names a, b and S.
            final Map<INmeSourceSystem, BatchLoadOperation> sys2op = new HashMap<>();
            final List<INmeBatchLoadProcessor> processors = new ArrayList<>();
            for (final BatchLoadOperation op : this.operations) {
                for (final INmeSourceSystem sys : op.getAffectedSourceSystems()) {
                    final INmeBatchLoadOperation old = sys2op.put(sys, op);
                    if (old != null) {
                        throw new NmeExecutionException(
                                "Attempt to invoke conflicting loads in MultiLoad: Both {0} and {1} affect source system {2}",
                                new Object[] { old.getName(), op.getName(), sys.getName() });
                    }
                }
                processors.add(op.proc);
            }

            // Restart records are handled by one provider built from all member processors.
            final INmeTaskRunnable r = new NmeLoadTaskRunnableBase(NmeBatchInterface.this.dataModel, new MultiLoadRestartRecordProcessorProvider(processors)) {

                private INmeBatchLoadDecorator loadDecorator;

                @Override
                protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx)
                        throws NmeException {
                    // Settings are merged over all members: the access mode starts at NO_ACCESS
                    // and is widened by combineWith with each processor's mode, while
                    // preserveMetadataColumns and noMatchMode stay true only if every processor
                    // reports true (and stay true for an empty list).
                    NmeBatchPersistenceAccessMode paMode = NmeBatchPersistenceAccessMode.NO_ACCESS;
                    boolean preserveMetadataColumns = true;
                    boolean noMatchMode = true;
                    for (final BatchLoadOperation op : DynamicMultiLoadBatchOperation.this.operations) {
                        final INmeBatchLoadProcessor proc = op.proc;
                        paMode = paMode.combineWith(proc.getPersistenceAccessMode(transaction));
                        preserveMetadataColumns = preserveMetadataColumns && proc.getPreserveMetadataColumns();
                        noMatchMode = noMatchMode && proc.isNoMatchMode();
                    }
                    // An effectively final copy is needed because the lambda below captures it.
                    final boolean preserveMetadataColumnsFinal = preserveMetadataColumns;
                    setTaskProperties(ctx, transaction, parameters, paMode, noMatchMode, preserveMetadataColumns);
                    this.loadDecorator = NmeCheckPointAwareLoadFactory.restore(NmeBatchInterface.this.dataModel, transaction, ctx);
                    this.loadDecorator.decorateProcessorExecution(() -> {
                        // All members share one wrapped transaction, so the merged
                        // preserve-metadata setting applies to every processor.
                        final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction, preserveMetadataColumnsFinal);
                        final MultiLoadBatchTransaction mlbt = new MultiLoadBatchTransaction(bTran);
                        executeMultiLoadDelta(DynamicMultiLoadBatchOperation.this.operations, parameters, progress.createSubtask("Multi-load"), mlbt);
                        // Accessor output is flushed once, after every member has run, and still
                        // inside the decorated execution.
                        mlbt.flushAccessors();
                    });
                }

                @Override
                protected List<INmeConsolidationAction> getConsolidationPlan() {
                    return this.loadDecorator.decorateConsolidationPlan(NmeBatchInterface.this.dataModel);

                }
            };

            // Tagged with the combined type id, so active tasks are found per exact combination of
            // loads.
            final NmeTaskMetadata md = new NmeTaskMetadata(this.name, this.typeId, NmeTaskMetadata.NmeTaskType.BATCH_LOAD, taskSource, "CONSOLIDATION");
            // Check access rights.
            NmeBatchInterface.this.security.actionRunBatch(this, md);

            return NmeBatchInterface.this.executor.invokeAsync(md, r);
        }

        @Override
        public List<INmeTaskHandle> getActiveTasks() {
            return NmeBatchInterface.this.executor.getActiveTasksByType(this.typeId);
        }
    }

    /**
     * Batch export: runs one export processor in its own batch transaction and tracks a reference
     * transaction per export in the registry table.
     */
    private class BatchExportOperation implements INmeBatchExportOperation {

        public static final String TYPE_ID_PREFIX = "batchExport.";

        private final INmeBatchExportProcessor proc;
        private final INmeDataModel dataModel;
        private final String typeId;

        public BatchExportOperation(INmeBatchExportProcessor proc, INmeDataModel dataModel) {
            this.proc = proc;
            this.dataModel = dataModel;
            this.typeId = TYPE_ID_PREFIX + getName();
        }

        @Override
        public String getName() {
            return this.proc.getName();
        }

        @Override
        public String getTypeId() {
            return this.typeId;
        }

        @Override
        public boolean isIncremental() {
            return this.proc.isIncremental();
        }

        @Override
        public INmeTaskHandle invoke(final Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            final INmeTaskRunnable r = new INmeTaskRunnable() {
                @Override
                public void run(INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws Exception {
                    // A new batch transaction per run; it is committed on success and rolled back
                    // on any failure.
                    final INmeBatchTransaction trans = BatchExportOperation.this.dataModel.createBatchTransaction(true);
                    boolean ok = false;
                    try {
                        setTaskProperties(ctx, parameters);
                        // A copy of the parameters gets the effective reference, so the caller's
                        // map is left unchanged.
                        final Map<String, String> innerParameters = new HashMap<>(parameters);
                        // The stored reference is keyed by type id, and a user-supplied
                        // referenceTransactionId overrides it. Example: no parameter and no row
                        // gives "-1".
                        final String storedRefTid = getStoredReferenceTref(BatchExportOperation.this.typeId);
                        final String effRefTid = getReferenceTid(BatchExportOperation.this.typeId, parameters.get("referenceTransactionId"),
                            storedRefTid);
                        innerParameters.put("referenceTransactionId", effRefTid);
                        // Recorded on the task context as well, so the reference actually used is
                        // visible there.
                        ctx.setPropperty("referenceTransactionId", effRefTid);
                        BatchExportOperation.this.proc.execute(innerParameters, trans, progress, ctx);
                        // The new reference is taken from this run's transaction and written
                        // before commit.
                        storeNewReferenceTref(trans, BatchExportOperation.this.typeId);
                        final INmeProgressReporter comTask = progress.createSubtask("Committing");
                        trans.commit(comTask);

                        // Set only after commit returns; any earlier exception leaves it false and
                        // triggers the rollback below.
                        ok = true;
                    } finally {
                        if (!ok) {
                            try {
                                // A rollback failure is only logged, so the exception that caused
                                // it is the one that propagates.
                                trans.rollback();
                            } catch (Exception e) {
                                NmeLog.warn(BatchExportOperation.class, "Failed to rollback transaction", e);
                            }
                        }
                    }
                }
            };
            final NmeTaskMetadata md = new NmeTaskMetadata("Batch export \"" + getName() + "\"", this.typeId, NmeTaskMetadata.NmeTaskType.BATCH_EXPORT, taskSource,
                    "CONSOLIDATION");
            // Check access rights.
            NmeBatchInterface.this.security.actionRunBatch(this, md);
            return NmeBatchInterface.this.executor.invokeAsync(md, r);
        }

        @Override
        public List<INmeTaskHandle> getActiveTasks() {
            return NmeBatchInterface.this.executor.getActiveTasksByType(this.typeId);
        }
    }

    /**
     * History load: delegates to its processor with the raw parameters; no batch transaction is
     * created here and the task is typed as a batch load.
     */
    private class BatchLoadHistoryOperation implements INmeBatchOperation {

        public static final String TYPE_ID_PREFIX = "batchHistoryLoad.";

        private final INmeHistoryLoadProcessor proc;
        private final INmeDataModel dataModel;
        private final String typeId;

        public BatchLoadHistoryOperation(INmeHistoryLoadProcessor proc, INmeDataModel dataModel) {
            this.proc = proc;
            this.dataModel = dataModel;
            this.typeId = TYPE_ID_PREFIX + getName();
        }

        @Override
        public String getName() {
            return this.proc.getName();
        }

        @Override
        public String getTypeId() {
            return this.typeId;
        }

        @Override
        public INmeTaskHandle invoke(Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            // The processor gets the progress reporter and task context directly.
            final INmeTaskRunnable r = (progress, ctx) -> BatchLoadHistoryOperation.this.proc.execute(parameters, progress, ctx);
            final NmeTaskMetadata md = new NmeTaskMetadata("Batch load history \"" + getName() + "\"", this.typeId, NmeTaskMetadata.NmeTaskType.BATCH_LOAD, taskSource,
                    "CONSOLIDATION");
            // Check access rights.
            NmeBatchInterface.this.security.actionRunBatch(this, md);
            return NmeBatchInterface.this.executor.invokeAsync(md, r);
        }

        @Override
        public List<INmeTaskHandle> getActiveTasks() {
            return NmeBatchInterface.this.executor.getActiveTasksByType(this.typeId);
        }
    }

    /**
     * Registers a plain load after construction, using the stored configuration context; the
     * duplicate check runs before both maps are updated.
     */
    public void addBatchLoadOperation(INmeBatchLoadProcessorConfig batchLoadConfig) throws NmeException {
        final INmeBatchLoadProcessor proc = batchLoadConfig.createProcessor(this.dataModel, this.configCtx);
        final BatchLoadOperation op = new BatchLoadOperation(proc, this.dataModel);

        final Object old = getLoadOperationByName(op.getName());
        if (old != null) {
            throw new NmeConfigException(this.configCtx, "Duplicate batch load operation '" + op.getName() + "'");
        }
        this.batchLoads.put(op.getName(), op);
        this.batchOperations.put(op.getTypeId(), op);
    }

    /**
     * Runtime counterpart of registerBatchExports, but the duplicate check runs before the put, so
     * a clash leaves the existing export in place.
     */
    public void addBatchExportOperation(INmeBatchExportProcessorConfig batchExportConfig) throws NmeException {
        final INmeBatchExportProcessor processor = batchExportConfig.createOperation(this.dataModel, this.configCtx);
        final BatchExportOperation operation = new BatchExportOperation(processor, this.dataModel);

        final Object old = getExportOperationByName(operation.getName());
        if (old != null) {
            throw new NmeConfigException(this.configCtx, "Duplicate batch export operation '" + operation.getName() + "'");
        }
        this.batchExports.put(operation.getName(), operation);
        this.batchOperations.put(operation.getTypeId(), operation);
    }

    /**
     * Checked against the shared load name map, so a history load may not reuse the name of a
     * plain load, nor the reverse.
     */
    public void addBatchHistoryLoadOperation(INmeHistoryLoadProcessorConfig batchLoadConfig) throws NmeException {
        final INmeHistoryLoadProcessor processor = batchLoadConfig.createProcessor(this.dataModel, this.configCtx);
        final INmeBatchOperation operation = new BatchLoadHistoryOperation(processor, this.dataModel);

        final Object old = getLoadOperationByName(operation.getName());
        if (old != null) {
            throw new NmeConfigException(this.configCtx, "Duplicate batch history load operation '" + operation.getName() + "'");
        }
        this.batchLoads.put(operation.getName(), operation);
        this.batchOperations.put(operation.getTypeId(), operation);
    }

    @Override
    public Map<INmeBatchExportOperation, Long> getExportedTrefs() throws NmeException {
        final Map<INmeBatchExportOperation, Long> trefs = new HashMap<>();
        final INmeDisposableIterable<INmeTableRecord> records = this.exportRegistryTable.find(null, null);
        try {
            for (final INmeTableRecord record : records) {
                // Parsing happens per row; a parse failure ends the loop, but the finally block
                // still disposes the records.
                final NmeTransactionReference tref = ExportHelper.parseTref((String) record.getValue(COL_REG_TREF));
                final String typeIdName = (String) record.getValue(COL_REG_NAME);
                // Stored names are type ids, so the "batchExport." prefix is stripped to recover
                // the export name. Example: "batchExport.sales" becomes "sales".
                final String simpleName = typeIdName.substring(BatchExportOperation.TYPE_ID_PREFIX.length());
                trefs.put(getExportOperationByName(simpleName), tref.getMinUnseenTransactionId());
            }
        } finally {
            DisposableHolder.safeDispose(records);
        }

        // Exports without a registry row are added with -1, so every registered export appears in
        // the result.
        for (final INmeBatchExportOperation be : getExportOperations()) {
            if (!trefs.containsKey(be)) {
                trefs.put(be, Long.valueOf(-1));
            }
        }

        return trefs;
    }

}
