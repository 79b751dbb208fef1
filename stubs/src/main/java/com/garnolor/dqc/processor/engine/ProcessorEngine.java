// Stand-in for the host's ProcessorEngine, the plan engine. It loads a plan file in the small stand-in
// format below and runs it, one step after the other, in the order of their joins.
//
// <plan>
//   <step id="in" kind="input">                               record-cache input (IRecordCacheInputStep, found
//     <column name="id" type="LONG"/> ...                     by id): the caller adds records, the run sends them
//   </step>                                                   on; its columns are declared (types: DataTypeEnum)
//   <step id="read" kind="csvReader" file="data.csv"          CSV reader: a header line, then rows; declared
//         separator=",">                                      columns are read by header name and typed, without
//     <column name="name" type="STRING"/> ...                 declared columns every header column is a STRING
//   </step>
//   <step id="calc" kind="assign" from="in">                  sets columns from expressions over the input record
//     <assign column="full" type="STRING"                     (expression stand-in, columns are the variables);
//             expression="first + ' ' + last"/>               a new column is appended, an existing one replaced
//   </step>
//   <step id="merge" kind="group" from="calc" by="master_id">  one record per group of equal "by" columns, with
//     <value column="name" from="full" function="first"/>    first/last/min/max/count/concat of input columns
//   </step>                                                   (each="true": every record with its group's values)
//   <step id="json" kind="jsonParser" from="in"              JSON parser: columns set from the JSON document in
//         column="message">                                   the text column, each at its JSON pointer path
//     <column name="name" type="STRING" path="/data/Name"/>   (missing: null); appended like assign's columns
//   </step>
//   <step id="match" kind="matching" from="calc" name="m1"    matching engine (com.garnolor.mdu): the same master id
//         masterIdColumn="master_id">                         for records whose match columns are equal; endpoint
//     <matchColumn name="full"/>                              "out" (records), "proposals" (match proposals of
//     <proposalColumn name="last"/>                           records with equal proposal columns in other groups)
//   </step>
//   <step id="out" kind="output" from="match"/>               record-cache output (IRecordCacheOutputStep)
//   <step id="props" kind="output" from="match.proposals"/>
//   <step id="file" kind="csvWriter" from="calc" file="o.csv" separator=";"/>   CSV writer: header and rows
//   <step id="mdc" class="com.example.SomeComplexStep" from="in">   a complex step (ComplexStepConfigBase): the
//     <someText>value</someText>                              bean is set up from attributes and child elements
//     <someArray><item name="a"/><item name="b"/></someArray> (arrays: one child per item; items are beans of
//   </step>                                                   the array's type; ExpressionWrapper from text)
// </plan>
//
// "from" names the step read, as "id" (its endpoint "out", or its first one) or "id.endpoint". Attribute
// values have ${name} replaced by the plan parameter of that name. A file attribute starting with ${var}
// resolves through the path variables of the file system the plan is built with, a relative path against
// the plan file's folder. Each run sends what the inputs got, runs every step to its end, and keeps what
// reached the outputs until it is taken; a failing step stops the run and is reported as an ERROR.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.error.IErrorProcessingSupport;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.RecordQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IRequestContext;
import com.garnolor.dqc.model.environment.SecurityParamHandler;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.usersteps.ColumnAssignStep;
import com.garnolor.dqc.tasks.common.usersteps.GroupStep;
import com.garnolor.dqc.tasks.common.usersteps.io.CsvReaderStep;
import com.garnolor.dqc.tasks.common.usersteps.io.CsvWriterStep;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.JsonParserStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.mdu.MduMatchingStep;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

public class ProcessorEngine {

    public static final ProcessorEngine INSTANCE = new ProcessorEngine();

    private static final Map<String, Supplier<SimpleStepConfig>> KINDS = new HashMap<>();
    private static final AtomicLong CORRELATION = new AtomicLong();

    static {
        KINDS.put("input", InputStep::new);
        KINDS.put("output", OutputStep::new);
        KINDS.put("csvReader", CsvReaderStep::new);
        KINDS.put("csvWriter", CsvWriterStep::new);
        KINDS.put("assign", ColumnAssignStep::new);
        KINDS.put("group", GroupStep::new);
        KINDS.put("jsonParser", JsonParserStep::new);
        KINDS.put("matching", MduMatchingStep::new);
    }

    /**
     * Loads the plan file.
     *
     * @param params plan parameters for ${name} in attribute values (may be null)
     */
    public IModel createModel(File planFile, IFileSystem fs, IDatabaseSupport dbSupport,
            IContributedSupportRegistry contributedSupport, Map<String, String> params)
            throws InvalidLicenseException, InvalidConfigException, InvalidPluginConfigurationException {
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(planFile);
            root = doc.getDocumentElement();
        } catch (Exception e) {
            throw new InvalidConfigException("Plan file '" + planFile + "' cannot be read: " + e.getMessage(), e);
        }
        if (!"plan".equals(root.getTagName())) {
            throw new InvalidConfigException("Plan file '" + planFile + "' must have the root element <plan>");
        }
        Map<String, String> p = params == null ? Collections.<String, String>emptyMap() : params;
        File planDir = planFile.getAbsoluteFile().getParentFile();
        PlanModel model = new PlanModel(planFile, new PlanContext(new PlanFileSystem(fs, planDir), dbSupport, contributedSupport, p));
        PlanElement rootEl = new PlanElement(root, planDir, fs, p);
        for (PlanElement stepEl : rootEl.children("step")) {
            model.add(stepEl);
        }
        model.build();
        return model;
    }

    /**
     * Makes a runner of the model; each runner has its own record-cache steps.
     */
    public Runner createRunner(IModel model, int parallelism, ILogger logger, IObjectStorageContext objectStorage)
            throws InvalidConfigException {
        PlanModel pm = (PlanModel) model;
        if (pm.validate().isFatal()) {
            throw new InvalidConfigException("Plan '" + pm.planFile + "' is not valid: " + pm.validate());
        }
        List<RunNode> nodes = new ArrayList<>();
        for (Node n : pm.ordered) {
            Object stepObject;
            IRuntimeStep runtime;
            try {
                if (n.config instanceof SimpleStepConfig) {
                    runtime = ((SimpleStepConfig) n.config).createRuntime(n.inputFormat, n.outputFormats);
                    stepObject = runtime;
                } else {
                    runtime = new ComplexRuntime((ComplexStepConfigBase) n.config);
                    stepObject = n.config;
                }
            } catch (Exception e) {
                throw new InvalidConfigException("Step '" + n.id + "' cannot be created: " + e, e);
            }
            nodes.add(new RunNode(n, runtime, stepObject));
        }
        return new Runner(pm, nodes, logger);
    }

    /** A runnable plan. */
    public static class Runner {

        private final PlanModel model;
        private final List<RunNode> nodes;
        private final ILogger logger;
        private final RuntimeModel runtimeModel;
        private volatile boolean stopped;

        Runner(PlanModel model, List<RunNode> nodes, ILogger logger) {
            this.model = model;
            this.nodes = nodes;
            this.logger = logger;
            ProcessStepMessenger[] msgs = new ProcessStepMessenger[nodes.size()];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = new ProcessStepMessenger(nodes.get(i).node.id, nodes.get(i).stepObject);
            }
            runtimeModel = new RuntimeModel(msgs);
        }

        public RuntimeModel getRuntimeModel() {
            return runtimeModel;
        }

        public void stop() {
            stopped = true;
        }

        /**
         * Runs the plan once. Errors are reported to the reporter, not thrown.
         *
         * @param attrs    attributes of the run (may be null)
         * @param handlers parameter handlers of the run (may be null)
         */
        public void run(Map<String, Object> attrs, IParameterHandler[] handlers, IProcessorEngineReporter reporter) {
            if (stopped) {
                reporter.log(IProcessorEngineReporter.ReportLevel.ERROR, new String[0], "Plan runner was stopped", null);
                return;
            }
            RequestContext rc = new RequestContext(handlers);
            AlgorithmContext ac = new AlgorithmContext(new ProcessContext(model.context, rc));
            Map<Node, RecordQueue> inputs = new HashMap<>();
            for (RunNode rn : nodes) {
                if (rn.node.from != null) {
                    RecordQueue q = new RecordQueue();
                    inputs.put(rn.node, q);
                }
            }
            try {
                for (RunNode rn : nodes) {
                    Map<String, IQueueInputEndpoint> outs = new LinkedHashMap<>();
                    for (String ep : rn.node.outputFormats.keySet()) {
                        List<RecordQueue> targets = new ArrayList<>();
                        for (RunNode other : nodes) {
                            if (other.node.from == rn.node && ep.equals(other.node.fromEndpoint)) {
                                targets.add(inputs.get(other.node));
                            }
                        }
                        outs.put(ep, new FanOut(targets));
                    }
                    try {
                        rn.runtime.run(inputs.get(rn.node), outs, ac);
                    } catch (Throwable t) {
                        reporter.log(IProcessorEngineReporter.ReportLevel.ERROR, new String[] {rn.node.id},
                                "Step '" + rn.node.id + "' failed: " + t, t);
                        if (logger != null) {
                            logger.warn("Step '" + rn.node.id + "' of plan '" + model.planFile + "' failed", t);
                        }
                        return;
                    } finally {
                        for (IQueueInputEndpoint q : outs.values()) {
                            q.close();
                        }
                    }
                }
            } finally {
                rc.dispose();
            }
        }
    }

    /** The nodes of a runner. */
    public static class RuntimeModel {

        private final ProcessStepMessenger[] nodes;

        RuntimeModel(ProcessStepMessenger[] nodes) {
            this.nodes = nodes;
        }

        /** The step nodes, in run order. */
        public ProcessStepMessenger[] getNodes(boolean includeHidden) {
            return nodes.clone();
        }
    }

    /** Sends every batch to each consumer's queue. */
    private static class FanOut implements IQueueInputEndpoint {
        private final List<RecordQueue> targets;

        FanOut(List<RecordQueue> targets) {
            this.targets = targets;
        }

        @Override
        public void addBatch(IRecord[] batch) {
            for (RecordQueue q : targets) {
                q.addBatch(batch);
            }
        }

        @Override
        public void close() {
            for (RecordQueue q : targets) {
                q.close();
            }
        }
    }

    /** Runs a complex step: creates its running part with the run's queues and runs it. */
    private static class ComplexRuntime implements IRuntimeStep {
        private final ComplexStepConfigBase config;

        ComplexRuntime(ComplexStepConfigBase config) {
            this.config = config;
        }

        @Override
        public void run(IQueueOutputEndpoint in, Map<String, IQueueInputEndpoint> outs, IAlgorithmContext ctx) throws Exception {
            List<EndPointMapping> epm = new ArrayList<>();
            for (EndPoint ep : config.getEndpoints()) {
                if (ep.isInput()) {
                    epm.add(new EndPointMapping(ep.getName(), in, null));
                } else {
                    epm.add(new EndPointMapping(ep.getName(), null, outs.get(ep.getName())));
                }
            }
            config.createComplexStep(epm.toArray(new EndPointMapping[0]), ctx).run();
        }
    }

    private static class RunNode {
        final Node node;
        final IRuntimeStep runtime;
        final Object stepObject;

        RunNode(Node node, IRuntimeStep runtime, Object stepObject) {
            this.node = node;
            this.runtime = runtime;
            this.stepObject = stepObject;
        }
    }

    /** A step of a loaded plan. */
    static class Node implements IStepReference {
        final String id;
        final PlanElement element;
        final IProcessStepConfig config;
        final String fromText;
        Node from;
        String fromEndpoint;
        IRecordFormat inputFormat;
        Map<String, IRecordFormat> outputFormats = new LinkedHashMap<>();

        Node(String id, PlanElement element, IProcessStepConfig config, String fromText) {
            this.id = id;
            this.element = element;
            this.config = config;
            this.fromText = fromText;
        }

        @Override
        public IProcessStepConfig getStep() {
            return config;
        }
    }

    /** A loaded plan. */
    static class PlanModel implements IModel {
        final File planFile;
        final PlanContext context;
        final List<Node> steps = new ArrayList<>();
        final List<Node> ordered = new ArrayList<>();
        final ModelMessages buildMessages = new ModelMessages();

        PlanModel(File planFile, PlanContext context) {
            this.planFile = planFile;
            this.context = context;
        }

        void add(PlanElement el) throws InvalidConfigException {
            String id = el.required("id");
            for (Node n : steps) {
                if (n.id.equals(id)) {
                    throw new InvalidConfigException("Plan '" + planFile + "' has two steps '" + id + "'");
                }
            }
            IProcessStepConfig config;
            String kind = el.attr("kind");
            String cls = el.attr("class");
            if (kind != null) {
                Supplier<SimpleStepConfig> s = KINDS.get(kind);
                if (s == null) {
                    throw new InvalidConfigException("Step '" + id + "' has the unknown kind '" + kind + "'");
                }
                SimpleStepConfig sc = s.get();
                sc.setId(id);
                sc.configure(el);
                config = sc;
            } else if (cls != null) {
                try {
                    config = (IProcessStepConfig) Class.forName(cls).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new InvalidConfigException("Step '" + id + "': class '" + cls + "' cannot be created: " + e, e);
                }
                config.setId(id);
            } else {
                throw new InvalidConfigException("Step '" + id + "' has neither kind nor class");
            }
            steps.add(new Node(id, el, config, el.attr("from")));
        }

        void build() throws InvalidConfigException {
            for (Node n : steps) {
                if (n.fromText != null) {
                    int dot = n.fromText.lastIndexOf('.');
                    for (Node m : steps) {
                        if (m.id.equals(n.fromText)) {
                            dot = -1;
                        }
                    }
                    String fromId = dot < 0 ? n.fromText : n.fromText.substring(0, dot);
                    for (Node m : steps) {
                        if (m.id.equals(fromId)) {
                            n.from = m;
                        }
                    }
                    n.fromEndpoint = dot < 0 ? null : n.fromText.substring(dot + 1);
                    if (n.from == null) {
                        buildMessages.addMessage(Severity.ERROR, "plan.step.from.unknown", new Object[] {n.fromText}, n.id);
                    }
                } else if (n.config instanceof SimpleStepConfig && ((SimpleStepConfig) n.config).hasInput()) {
                    buildMessages.addMessage(Severity.ERROR, "plan.step.from.missing", new Object[0], n.id);
                }
            }
            List<Node> left = new ArrayList<>(steps);
            while (!left.isEmpty()) {
                Node next = null;
                for (Node n : left) {
                    if (n.from == null || ordered.contains(n.from)) {
                        next = n;
                        break;
                    }
                }
                if (next == null) {
                    throw new InvalidConfigException("Plan '" + planFile + "' has a cycle of steps " + ids(left));
                }
                left.remove(next);
                ordered.add(next);
                setUp(next);
            }
        }

        private void setUp(Node n) throws InvalidConfigException {
            if (n.from != null) {
                if (n.fromEndpoint == null) {
                    n.fromEndpoint = n.from.outputFormats.containsKey("out") || n.from.outputFormats.isEmpty()
                            ? "out" : n.from.outputFormats.keySet().iterator().next();
                }
                n.inputFormat = n.from.outputFormats.get(n.fromEndpoint);
                if (n.inputFormat == null) {
                    buildMessages.addMessage(Severity.ERROR, "plan.step.from.endpoint", new Object[] {n.fromText}, n.id);
                }
            }
            if (n.config instanceof SimpleStepConfig) {
                n.outputFormats = new LinkedHashMap<>(((SimpleStepConfig) n.config).getOutputFormats(n.inputFormat));
            } else {
                ComplexStepConfigBase c = (ComplexStepConfigBase) n.config;
                c.setModel(this);
                setProperties(c, n.element, c, "", true);
                for (EndPoint ep : c.getEndpoints()) {
                    if (ep.isInput()) {
                        ep.setRecordFormat(n.inputFormat);
                    }
                }
                c.onPropertiesChanged();
                for (EndPoint ep : c.getEndpoints()) {
                    if (!ep.isInput()) {
                        n.outputFormats.put(ep.getName(), ep.getRecordFormat());
                    }
                }
            }
        }

        @Override
        public ModelMessages validate() {
            final ModelMessages mm = new ModelMessages();
            mm.addMessages(buildMessages);
            for (Node n : ordered) {
                if (n.config instanceof SimpleStepConfig) {
                    ((SimpleStepConfig) n.config).validate(n.inputFormat, mm);
                } else if (n.config instanceof IValidatedConfigElement) {
                    ((IValidatedConfigElement) n.config).validate(new IValidationContext() {
                        @Override
                        public ModelMessages getMessages() {
                            return mm;
                        }

                        @Override
                        public void addMessage(Severity severity, String key, Object[] params, String path) {
                            mm.addMessage(severity, key, params, path);
                        }
                    }, new PathContext("/" + n.id));
                }
            }
            return mm;
        }

        @Override
        public List<IStepReference> getSteps() {
            return new ArrayList<IStepReference>(ordered.isEmpty() ? steps : ordered);
        }

        @Override
        public IModelContext getModelContext() {
            return context;
        }
    }

    private static String ids(List<Node> nodes) {
        List<String> ret = new ArrayList<>();
        for (Node n : nodes) {
            ret.add(n.id);
        }
        return ret.toString();
    }

    /** Sets bean properties from the attributes (except id, kind, class, from) and child elements. */
    private static void setProperties(Object bean, PlanElement el, ComplexStepConfigBase root, String path, boolean step)
            throws InvalidConfigException {
        try {
            Map<String, PropertyDescriptor> props = new HashMap<>();
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                props.put(pd.getName(), pd);
            }
            NamedNodeMap attrs = el.getElement().getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String name = ((Attr) attrs.item(i)).getName();
                if (step && ("id".equals(name) || "kind".equals(name) || "class".equals(name) || "from".equals(name))) {
                    continue;
                }
                PropertyDescriptor pd = property(props, bean, name);
                pd.getWriteMethod().invoke(bean, convertText(pd.getPropertyType(), el.attr(name), root, path + "/" + name));
            }
            for (PlanElement child : el.children(null)) {
                PropertyDescriptor pd = property(props, bean, child.getName());
                Class<?> type = pd.getPropertyType();
                String childPath = path + "/" + child.getName();
                Object value;
                if (type.isArray()) {
                    List<PlanElement> items = child.children(null);
                    value = Array.newInstance(type.getComponentType(), items.size());
                    for (int i = 0; i < items.size(); i++) {
                        Array.set(value, i, createValue(type.getComponentType(), items.get(i), root, childPath + "[" + i + "]"));
                    }
                } else {
                    value = createValue(type, child, root, childPath);
                }
                pd.getWriteMethod().invoke(bean, value);
            }
        } catch (InvalidConfigException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidConfigException("Step '" + root.getId() + "': property " + path + " cannot be set: " + e, e);
        }
    }

    private static PropertyDescriptor property(Map<String, PropertyDescriptor> props, Object bean, String name)
            throws InvalidConfigException {
        PropertyDescriptor pd = props.get(name);
        if (pd == null || pd.getWriteMethod() == null) {
            throw new InvalidConfigException(bean.getClass().getName() + " has no property '" + name + "'");
        }
        return pd;
    }

    private static Object createValue(Class<?> type, PlanElement el, ComplexStepConfigBase root, String path) throws Exception {
        if (isSimple(type)) {
            return convertText(type, el.text(), root, path);
        }
        Object item = type.getDeclaredConstructor().newInstance();
        setProperties(item, el, root, path, false);
        return item;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type.isEnum() || type == ExpressionWrapper.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertText(Class<?> type, String text, ComplexStepConfigBase root, String path) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, text.trim());
        } else if (type == ExpressionWrapper.class) {
            return new ExpressionWrapper(text, root::getCompilerFor, path);
        }
        throw new IllegalArgumentException("Property type " + type.getName() + " cannot be given as text");
    }

    /** The model context of a plan. */
    static class PlanContext implements IModelContext {
        private final IFileSystem fs;
        private final IDatabaseSupport db;
        private final IContributedSupportRegistry registry;
        private final Map<String, String> params;

        PlanContext(IFileSystem fs, IDatabaseSupport db, IContributedSupportRegistry registry, Map<String, String> params) {
            this.fs = fs;
            this.db = db;
            this.registry = registry;
            this.params = params;
        }

        @Override
        public IFileSystem getFileSystem() {
            return fs;
        }

        @Override
        public IDatabaseSupport getDatabaseSupport() {
            return db;
        }

        @Override
        public IContributedSupportRegistry getContributedSupportRegistry() {
            return registry;
        }

        @Override
        public <T> T getContributedSupport(Class<T> type) {
            return registry == null ? null : registry.getSupport(type);
        }

        @Override
        public Map<String, String> getParameters() {
            return params;
        }
    }

    /** Files of a plan: ${var} paths and absolute ones through the given file system, others below the plan's folder. */
    private static class PlanFileSystem implements IFileSystem {
        private final IFileSystem fs;
        private final File planDir;

        PlanFileSystem(IFileSystem fs, File planDir) {
            this.fs = fs;
            this.planDir = planDir;
        }

        @Override
        public File getFile(String path) throws PathException {
            if (fs != null && (path.startsWith("${") || new File(path).isAbsolute())) {
                return fs.getFile(path);
            }
            File f = new File(path);
            return f.isAbsolute() ? f : new File(planDir, path);
        }
    }

    private static class ProcessContext implements IProcessContext {
        private final IModelContext mc;
        private final IRequestContext rc;

        ProcessContext(IModelContext mc, IRequestContext rc) {
            this.mc = mc;
            this.rc = rc;
        }

        @Override
        public IModelContext getModelContext() {
            return mc;
        }

        @Override
        public IRequestContext getRequestContext() {
            return rc;
        }
    }

    private static class AlgorithmContext implements IAlgorithmContext, IErrorProcessingSupport {
        private final IProcessContext pc;

        AlgorithmContext(IProcessContext pc) {
            this.pc = pc;
        }

        @Override
        public IProcessContext getProcessContext() {
            return pc;
        }

        @Override
        public IErrorProcessingSupport getErrorProcessingSupport() {
            return this;
        }

        @Override
        public void abortExecution(com.garnolor.dqc.commons.error.RuntimeErrorSeverity severity, String key, Throwable cause, Object... params) {
            throw new IllegalStateException("Execution aborted (" + severity + "): " + key, cause);
        }
    }

    /** One run: its parameter handlers, identity and shared data. */
    private static class RequestContext implements IRequestContext {
        private final IParameterHandler[] handlers;
        private final Long correlationId = CORRELATION.incrementAndGet();
        private final Map<Object, Object[]> shared = new LinkedHashMap<>();

        RequestContext(IParameterHandler[] handlers) {
            this.handlers = handlers == null ? new IParameterHandler[0] : handlers;
        }

        @Override
        public synchronized IDataHandle getSharedData(ISharedDataCreator creator) throws Exception {
            List<Object> key = new ArrayList<>();
            key.add(creator.getId());
            key.add(creator.getParameters());
            Object[] entry = shared.get(key);
            if (entry == null) {
                entry = new Object[] {creator, creator.createData()};
                shared.put(key, entry);
            }
            final ISharedDataCreator.ISharedDataCreatorObject data = (ISharedDataCreator.ISharedDataCreatorObject) entry[1];
            return data::getData;
        }

        @Override
        public IIdentity getUserIdentity() {
            for (IParameterHandler h : handlers) {
                if (h instanceof SecurityParamHandler) {
                    return ((SecurityParamHandler) h).getIdentity();
                }
            }
            return null;
        }

        @Override
        public IParameterHandler getParameterHandler(final String prefix) {
            for (IParameterHandler h : handlers) {
                if (prefix.equals(h.getPrefix())) {
                    return h;
                }
            }
            return new IParameterHandler() {
                @Override
                public String getPrefix() {
                    return prefix;
                }

                @Override
                public String getValue(String key) {
                    return null;
                }
            };
        }

        @Override
        public Long getCorrelationId() {
            return correlationId;
        }

        synchronized void dispose() {
            for (Object[] entry : shared.values()) {
                ((ISharedDataCreator) entry[0]).dispose((ISharedDataCreator.ISharedDataCreatorObject) entry[1]);
            }
            shared.clear();
        }
    }
}
