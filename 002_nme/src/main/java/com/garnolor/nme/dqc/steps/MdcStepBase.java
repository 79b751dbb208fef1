/*
 * Configuration base for steps that pair plan records with master data from an NME model: it holds
 * the model config file, master view, entity and requested output columns, and derives the out
 * endpoint's record format from the in format. Changes to properties or to the input format both
 * run refreshFormat, which copies the input columns, lets the subclass add its own, appends
 * requested entity columns and publishes the result only if it differs. onPropertiesChanged
 * reloads the model config before refreshing. Nested runtime classes open one secured transaction
 * through the request context's shared data, guard it with a lock, and copy NME record values into
 * output rows through Assigner bindings.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DynamicValueList;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.annotations.FillColumn;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IUpdateableRowFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IRequestContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelColumn;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelEntity;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelLayer;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MdcStepBase extends ComplexStepConfigBase
{
    /**
     * Input endpoint; any change to its record format reaches out through the listener registered
     * in the constructor.
     */
    protected final EndPoint in = new EndPoint(this, "in", true, false, 1);
    /**
     * Output endpoint whose format is rebuilt by refreshFormat from the input format and the
     * selected output columns.
     */
    protected final EndPoint out = new EndPoint(this, "out", false, false, 1);

    /** Configuration of model. */
    private String modelConfigFile;

    /** Name of NME view used to get master data. */
    protected String masterView;

    /** Entity name. */
    protected String entity;

    /** Output configuration. */
    protected OutputColumn[] outputColumns = OutputColumn.EMPTY;

    /** disable authorization on the service */
    private boolean bypassIdentity = false;

    /**
     * Set by loadModel when the config file resolves to an existing file, and reset to null when
     * no model or file name is set or loading throws.
     */
    protected NmeModelConfigProvider modelConfigProvider = null;
    /**
     * Compiler whose sources are the selected entity's columns; getCompilerFor hands it out for
     * the output column name path. It stays null when getModelEntity returned null at load time.
     */
    protected IExpressionCompiler modelEntityCompiler = null;

    protected MdcStepBase(String moduleNames)
    {
        super(moduleNames);

        // Keeps out in step with in: each new input format, including null, rebuilds the output
        // format.
        in.addRecordFormatListener((oldFormat, newFormat) -> refreshFormat(newFormat));
    }

    @Override
    public EndPoint[] getEndpoints()
    {
        return new EndPoint[] {in, out};
    }

    abstract ModelLayer getLayer();

    @Required
    @DisplayPriority(priority = 10)
    @FileName(existing = true, extension = "xml")
    public String getModelConfigFile()
    {
        return modelConfigFile;
    }

    public void setModelConfigFile(String modelConfigFile)
    {
        this.modelConfigFile = modelConfigFile;
    }

    @DisplayPriority(priority = 30)
    @DynamicValueList(parameter = "master_views", source = "com.garnolor.nme.dqc.steps.NmeModelValuesProvider")
    public String getMasterView()
    {
        return masterView;
    }

    public void setMasterView(String masterView)
    {
        this.masterView = masterView;
    }

    @Required
    @DisplayPriority(priority = 40)
    @DynamicValueList(parameter = "entities", source = "com.garnolor.nme.dqc.steps.NmeModelValuesProvider")
    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }


    @Expanded
    @DisplayPriority(priority = 100)
    @PropertyTab(value = "propertyCategory.mdc.outputColumns", priority = 105)
    public OutputColumn[] getOutputColumns()
    {
        return outputColumns;
    }

    public void setOutputColumns(OutputColumn[] outputColumns)
    {
        this.outputColumns = outputColumns;
    }

    @DisplayName("tasks.mdc.label.bypassIdentity")
    @PropertyTab(value = "propertyTab.advanced", priority = 200)
    public boolean isBypassIdentity()
    {
        return bypassIdentity;
    }

    public void setBypassIdentity(boolean bypassIdentity)
    {
        this.bypassIdentity = bypassIdentity;
    }

    @Override
    public void onPropertiesChanged()
    {
        super.onPropertiesChanged();

        // The model is reloaded first, then the output format is rebuilt against the current input
        // format, so both run against the property values just set.
        loadModel();
        refreshFormat(in.getRecordFormat());
    }

    @Override
    public IExpressionCompiler getCompilerFor(String propertyPath) {
        // Only the exact path of the first output column's name uses the entity compiler; any
        // other path, including other indexes, goes to the inherited compiler.
        if (this.modelEntityCompiler != null && "/outputColumns[0]/name".equals(propertyPath)) {
            return modelEntityCompiler;
        }
        return super.getCompilerFor(propertyPath);
    }

    /**
     * Builds the output format from a copy of the input format, or an empty standard format when
     * there is none, plus subclass columns, plus each named output column that is still missing
     * and exists in the entity. Example: input columns a and b, output columns [city, a, unknown];
     * a is already present and unknown has no entity column, so only city is appended at the end,
     * typed by its entity type mapped to DQC.
     */
    private void refreshFormat(IRecordFormat fmt)
    {
        IRecordFormat outFmt;
        if (fmt != null)
        {
            // The input format must be an IUpdateableRowFormat; working on a copy leaves the
            // input's own format untouched while columns are added.
            outFmt = ((IUpdateableRowFormat)fmt).createCopy(true);
        }
        else
        {
            outFmt = new StandardRecordFormat();
        }

        addOutputColumns((IUpdateableRowFormat) outFmt);

        ModelEntity modelEntity = getModelEntity();
        // Without a resolved entity the method returns here, before locking and publishing, so out
        // keeps its previous format.
        if (modelEntity == null) return;

        for (OutputColumn column : outputColumns) {
            if(column.getName() == null) continue;
            // Names already in the format, from input or from addOutputColumns, are not added
            // again.
            if (((IUpdateableRowFormat) outFmt).getColumnByName(column.getName()) == null) {
                ModelColumn nmeColumn = modelEntity.getColumnByName(column.getName());
                if (nmeColumn == null) continue;
                //TODO would be nice: set description
                ((IUpdateableRowFormat) outFmt).addColumn(((IUpdateableRowFormat) outFmt).getColumnCount(), new ColumnInfo(
                        nmeColumn.getType().toDqcColumnType(),
                        nmeColumn.getName(),
                        AccessMode.RW));
            }
        }

        ((IUpdateableRowFormat)outFmt).lock();

        // Publishing only on a real change leaves the out endpoint untouched when the rebuilt
        // format equals the current one.
        IRecordFormat oldFmt = out.getRecordFormat();
        if (oldFmt != null)
        {
            if (((IUpdateableRowFormat)outFmt).equalsFmt(oldFmt)) {
                return;
            }
        }

        out.setRecordFormat(outFmt);
    }

    /**
     * Add catalog defined output columns to record format, with respect to the implemented MDC operation.
     * @param outFmt updatable output record format
     */
    protected abstract void addOutputColumns(final IUpdateableRowFormat outFmt);

    /**
     * Returns current model entity
     * @return current selected entity stored in this step
     */
    protected abstract ModelEntity getModelEntity();

    /**
     * Resolves the configured file through the model's file system and, when it is an existing
     * file, parses it into a new provider and builds the entity compiler. When no model or file
     * name is set, or path resolution or reading fails, the provider is cleared.
     */
    private void loadModel()
    {
        if (getModel() != null && getModelConfigFile() != null)
        {
            //TODO set some messages in case any problem is encountered

            try
            {

                IResource configResource = getModel().getModelContext().getFileSystem().getResource(
                        new Path(getModelConfigFile()));
                if (configResource != null && configResource.exists() && configResource.isFile())
                {
                    // The resource must adapt to ILocalResource because the provider is built from
                    // a java.io.File.
                    File configFile = ((ILocalResource)configResource.adaptTo(ILocalResource.class)).getFile();
                    modelConfigProvider = new NmeModelConfigProvider(configFile);
                    // Built after the provider is assigned; it is null when getModelEntity returns
                    // null.
                    modelEntityCompiler = createModelEntityCompiler();
                }
            }
            catch (ResourcePathException | IOException e)
            {
                modelConfigProvider = null;
            }
        }
        else
        {
            modelConfigProvider = null;
        }

    }

    /**
     * Wraps the entity's columns in a ModelEntityRecordFormat so expressions can refer to entity
     * columns by name and get their mapped DQC types.
     */
    private IExpressionCompiler createModelEntityCompiler() {
        ModelEntity modelEntity = getModelEntity();
        if (modelEntity == null) {
            return null;
        }
        ModelEntityRecordFormat format = new ModelEntityRecordFormat(modelEntity);
        IDotSourceProvider dsp = DotSourceProvider.getDSPForFormat(format);
        return new ExpressionCompiler(dsp);
    }

    /**
     * Package-level accessor to the provider from the last load; null when none is loaded.
     */
    NmeModelConfigProvider obtainModelConfigProvider() {
        return modelConfigProvider;
    }

    /**
     * Reports an error for each named column missing from the entity and for each whose type in
     * out differs from the entity type mapped to DQC. Missing and type errors point at the
     * column's index; duplicate errors point at the outputColumns property. Example: names [city,
     * zip, city] give a duplicate error when the entry at index 2 fails to enter the set.
     */
    protected void validateOutputColumns(ModelEntity modelEntity, OutputColumn[] outputColumns, IValidationContext ctx, PathContext path) {
        int index = 0;
        Set<String> columnNames = new HashSet<>();

        for (OutputColumn column : outputColumns) {
            if(column.getName() != null) {
                ModelColumn nmeColumn = modelEntity.getColumnByName(column.getName());
                if (nmeColumn == null) {
                    ctx.addMessage(Severity.ERROR, "tasks.mdc.outputColumn.missing", new Object[]{column.getName()}, path.addIndex(index).getPath());
                } else {
                    // Reads the type from the current output format, so this relies on
                    // refreshFormat having added the column.
                    RuntimeDataType planType = out.getRecordFormat().getColumnByName(column.getName()).getType();
                    EntityColumnType nmeType = nmeColumn.getType();
                    if (!planType.equals(nmeType.toDqcColumnType())) {
                        ctx.addMessage(Severity.ERROR, "tasks.mdc.outputColumn.incompatibleFormat", new Object[] {planType, nmeType}, path.addIndex(index).getPath());
                    }
                }
            }

            // Unnamed columns enter the set as null, so two unnamed entries also count as
            // duplicates.
            if (!columnNames.add(column.getName())) {
                ctx.addMessage(Severity.ERROR, "tasks.mdc.outputColumn.duplicate", new Object[] {column.getName()}, path.addProperty("outputColumns"));
            }

            index++;
        }
    }

    /**
     * Checks that a compiled expression yields exactly the column's mapped DQC type; when compile
     * returns null no message is added here.
     */
    protected void validateExpression(ExpressionWrapper expression, ModelColumn column, IValidationContext ctx, PathContext path)
    {
        IExpression compiledExpression = expression.compile();
        if (compiledExpression != null) {
            RuntimeDataType expressionType = compiledExpression.getType();
            if (!expressionType.equals(column.getType().toDqcColumnType())) {
                ctx.addMessage(Severity.ERROR, "tasks.mdc.expression.typeMismatch", new Object[]{column.getType().toDqcColumnType(), expressionType}, path.getPath());
            }
        }
    }

    /**
     * Bean for one requested output column; the display expression shows its name.
     */
    @DisplayExpression("${name}")
    public static class OutputColumn {
        /**
         * Shared zero-length array used as the default so outputColumns starts non-null.
         */
        public static final OutputColumn[] EMPTY = new OutputColumn[0];

        private String name;

        public OutputColumn(){}

        public OutputColumn(String name) {
            this.name = name;
        }

        @Required
        @FillColumn
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Runtime base for the steps; identityGod is handed to NmeStepRequestInfo, where true replaces
     * the user's identity with one that has every role.
     */
    abstract static class MdcStepRuntimeBase extends ComplexStepBase {
        protected final IProcessContext pc;
        protected final INmeEngine engine;
        private final boolean identityGod;

        public MdcStepRuntimeBase(IProcessContext pc, INmeEngine engine, boolean identityGod) {
            this.pc = pc;
            this.engine = engine;
            this.identityGod = identityGod;
        }

        /**
         * Builds one Assigner per output column, in array order. Each name must exist in outFmt,
         * else requireNonNull throws with entity and column in the message. The NME column is
         * looked up among entity columns first, then engine columns, and its mapped type must
         * equal the plan column type, else IllegalStateException.
         */
        protected List<Assigner> createAssigners(OutputColumn[] outputColumns, INmeEntityBase nmeEntity, IRecordFormat outFmt) {
            List<Assigner> result = new ArrayList<>();
            for (OutputColumn column : outputColumns) {
                ColumnInfo colInfo = Objects.requireNonNull(outFmt.getColumnByName(column.getName()),
                        "Column is not present in output: " + nmeEntity.getName() + "." + column);
                INmeColumnBase nmeColumn = nmeEntity.getColumnByName(colInfo.getName());
                if (nmeColumn == null) {
                    nmeColumn = nmeEntity.getEngineColumn(colInfo.getName());
                }
                if (nmeColumn.getType().toDqcColumnType().equals(colInfo.getType())) {
                    Binding binding = outFmt.createBinding(column.getName(), AccessMode.WRITE);
                    result.add(new Assigner(nmeColumn.getName(), binding));
                } else {
                    throw new IllegalStateException("Incompatible types of plan column " + colInfo + " and " + nmeColumn);
                }
            }

            return result;
        }

        /**
         * Returns the transaction kept in the request context's shared data. The creator reports
         * the same id, the INmeOnlineTransaction class, and empty parameters for every caller;
         * createData opens a transaction from the data model, secures it with this step's request
         * info and wraps it for locking, and dispose closes it.
         */
        protected NmeSynchronizedOnlineTransaction getTransaction() throws Exception {
            IDataHandle dh = pc.getRequestContext().getSharedData(new ISharedDataCreator()  {
                @Override
                public Map<String, Object> getParameters() {
                    return Collections.emptyMap();
                }

                @Override
                public Object getId() {
                    return INmeOnlineTransaction.class;
                }

                @Override
                public void dispose(ISharedDataCreatorObject data) {
                    NmeSynchronizedOnlineTransaction trans = (NmeSynchronizedOnlineTransaction) data.getData();
                    trans.close();
                }

                @Override
                public ISharedDataCreatorObject createData() throws Exception {
                    return new ISharedDataCreatorObject() {

                        // As a field initializer it opens the transaction as soon as createData
                        // builds this holder, and a failure propagates out of createData.
                        private final NmeSynchronizedOnlineTransaction data = createTransaction();

                        private NmeSynchronizedOnlineTransaction createTransaction() throws NmeException {
                            INmeOnlineTransaction trans = engine.getModels().getDataModel().createTransaction();
                            INmeOnlineTransaction securedTrans = engine.getSecurity().secureTransaction(
                                    trans,
                                    new NmeStepRequestInfo(pc.getRequestContext(), identityGod));
                            return new NmeSynchronizedOnlineTransaction(securedTrans);
                        }

                        @Override
                        public Object getData() {
                            return data;
                        }
                    };
                }

            });

            return (NmeSynchronizedOnlineTransaction) dh.getData();
        }
    }


    /**
     * Lock-guarded handle on a shared transaction. Callers must pair acquireTransaction with
     * releaseTransaction on the same thread; ReentrantLock.unlock throws
     * IllegalMonitorStateException when the caller does not hold the lock.
     */
    protected static class NmeSynchronizedOnlineTransaction {
        private final INmeOnlineTransaction transaction;
        private final ReentrantLock lock = new ReentrantLock();

        NmeSynchronizedOnlineTransaction(INmeOnlineTransaction transaction) {
            this.transaction = transaction;
        }

        INmeOnlineTransaction acquireTransaction() {
            lock.lock();
            return transaction;
        }

        void releaseTransaction() {
            lock.unlock();
        }

        /**
         * Failures on close are logged as warnings rather than thrown, so disposing the shared
         * data does not fail.
         */
        void close() {
            try {
                transaction.close();
            } catch (Throwable t) {
                NmeLog.warn(MdcStepBase.class, "Failed to close transaction", t);
            }
        }
    }

    /**
     * Copies one NME record value into one bound output column.
     */
    protected static class Assigner {
        private final String outColumnName;
        private final Binding binding;

        Assigner(String outColumnName, Binding binding) {
            this.outColumnName = outColumnName;
            this.binding = binding;
        }

        void assign(INmeRecordBase nmeRecord, IRecord record) {
            Object value = null;

            // Two names read record properties instead of values: id takes the record id, and
            // eng_origin takes the origin's name and requires the record to be an
            // INmeInstanceRecord. Any other name is read with getValue.
            switch (outColumnName) {
                case "id":
                    value = nmeRecord.getId();
                    break;
                case "eng_origin":
                    value = ((INmeInstanceRecord) nmeRecord).getOriginId().getName();
                    break;
                default:
                    value = nmeRecord.getValue(outColumnName);
            }

            // The value is converted to its DQC form before being written through the binding.
            binding.set(record, PlanColumnHelper.toDqcType(value));
        }
    }

    /**
     * Request info passed to security when the shared transaction is secured.
     */
    protected static class NmeStepRequestInfo implements INmeServiceRequestInfo {
        /**
         * Identity for bypass mode; hasRole answers true for any role name.
         */
        private static final IIdentity BYPASS_IDENTITY = new BaseIdentity("MdcStepIdentity") {
            @Override
            public boolean hasRole(String roleName) {
                return true;
            }
        };

        private final IRequestContext requestCtx;
        private final boolean bypassIdentity;

        public NmeStepRequestInfo(IRequestContext requestCtx, boolean bypassIdentity) {
            this.requestCtx = requestCtx;
            this.bypassIdentity = bypassIdentity;
        }

        @Override
        public IIdentity getIdentity() {
            if (bypassIdentity) {
                return BYPASS_IDENTITY;
            } else {
                return requestCtx.getUserIdentity();
            }
        }

        @Override
        public String getHeader(String name) {
            // Header values come from the request context's http parameter handler.
            return requestCtx.getParameterHandler("http").getValue(name);
        }

        @Override
        public Long getCorrelationId() {
            return requestCtx.getCorrelationId();
        }
    }
}
