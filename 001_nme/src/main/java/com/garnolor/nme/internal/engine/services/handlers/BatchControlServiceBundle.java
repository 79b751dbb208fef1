/*
 * Exposes five XML services that start batch load, export and multi-load operations and report on
 * the tasks those operations create. Each service reads its request DOM element, calls the
 * engine's batch interface or task executor, and writes result elements into the response element.
 * Its createRequestSchema and createResponseSchema methods describe that same element layout for
 * the generated WSDL, so the code that reads and writes the XML and the schema code must be
 * changed together. The invoke services return only a task id; a client then passes that id to
 * getTaskStatus, or pages through tasks with getTasks, to follow progress. The static
 * decodeParameters turns an optional parameters element into a name-to-value map for both kinds of
 * invoke service.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Builds the service instances; each one holds the engine found in the config context, and every
 * later call on a service reads executors and batch interfaces from that engine at request time.
 */
public class BatchControlServiceBundle implements INmeServiceCreator {

    @Override
    public Collection<INmeService> createServices(INmeModels inmeModels, INmeExecutor inmeExecutor, INmeSecurity inmeSecurity, INmeAccessControlHandlerConfig.INmeAccessControlHandler inmeAccessControlHandler, INmeConfigContext ctx) {

        // The engine is looked up once here and the same reference is passed to all five services.
        INmeEngine engine = ctx.getComponentService(INmeEngine.class);
        Collection<INmeService> ret = new ArrayList<INmeService>();
        ret.add(new InvokeLoadOperationImpl(engine));
        ret.add(new InvokeExportOperationImpl(engine));
        ret.add(new InvokeMultiLoadOperationImpl(engine));
        ret.add(new GetTaskStatusImpl(engine));
        ret.add(new GetTasksImpl(engine));
        return ret;
    }

    /**
     * Reports one task by id: its id, type and status, plus any event handler tasks recorded for
     * it in the data model's event handler monitoring.
     */
    public static class GetTaskStatusImpl extends SpecialServiceBase implements INmeService {

        private final INmeEngine engine;

        public GetTaskStatusImpl(INmeEngine engine) {
            this.engine = engine;
        }

        @Override
        public String getName() {
            return "getTaskStatus";
        }

        @Override
        public void execute(Element input, Element response, INmeServiceRequestInfo rqInfo) throws NmeException {
            Element el = XmlDomUtil.getSingleChild(input, "taskId", true);
            // Long.parseLong throws the unchecked NumberFormatException for empty or non-numeric
            // text, so such input does not surface as an NmeException.
            long id = Long.parseLong(XmlDomUtil.getTextFromChilds(el));
            INmeExecutor exec = engine.getTaskExecutor();
            INmeTaskHandle task = exec.getTaskById(id);
            // A null handle means the executor knows no task with this id; the response then holds
            // only status NOT_FOUND, which is why id and typeId are optional in the response
            // schema.
            if (task == null) {
                el = XmlDomUtil.appendNewElement(response, "status");
                XmlDomUtil.appendText(el, "NOT_FOUND");
            } else {
                ServiceUtil.appendTextElement(response, "id", Long.toString(task.getId()));
                ServiceUtil.appendTextElement(response, "typeId", task.getTypeId());
                ServiceUtil.appendTextElement(response, "status", task.getStatus().name());
                // Event handler tasks are matched by the executor task's id, so one executor task
                // can list several handler tasks, each with its own id and state.
                List<INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask> ehTasks = engine.getDataModel().getEventHandlerMonitoring().getTasksByTaskId(task.getId());
                // The eventHandlerTasks wrapper is written only when at least one handler task
                // exists, matching its minOccurs of 0 in the response schema.
                if (ehTasks.size() > 0) {
                    Element ehTasksEl = XmlDomUtil.appendNewElement(response, "eventHandlerTasks");
                    for (INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask ehTask : ehTasks) {
                        Element ehTaskEl = XmlDomUtil.appendNewElement(ehTasksEl, "task");
                        ServiceUtil.appendTextElement(ehTaskEl, "name", ehTask.getEventHandlerName());
                        ServiceUtil.appendTextElement(ehTaskEl, "id", Long.toString(ehTask.getId()));
                        ServiceUtil.appendTextElement(ehTaskEl, "state", ehTask.getState());
                    }
                }
            }
        }

        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_LONG, 1, 1));
        }

        /**
         * Response fields are written in the same order as this sequence: id, typeId, status, then
         * the optional eventHandlerTasks wrapper.
         */
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 0, 1));
            sequence.getItems().add(WsdlBuilder.createSchemaElement("typeId", Constants.XSD_STRING, 0, 1));
            sequence.getItems().add(WsdlBuilder.createSchemaElement("status", Constants.XSD_STRING, 1, 1));

            // Two named complex types are registered in the shared schema: eventHandlerTaskType
            // for one entry and eventHandlerTasksType wrapping zero or more task elements of that
            // type.
            XmlSchemaSequence ehTaksSeq = new XmlSchemaSequence();
            XmlSchemaComplexType eventHandlerTaskType = WsdlBuilder.createSchemaComplexType(schema, "eventHandlerTaskType", ehTaksSeq);
            ehTaksSeq.getItems().add(WsdlBuilder.createSchemaElement("name", Constants.XSD_STRING, 1, 1));
            ehTaksSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 1, 1));
            ehTaksSeq.getItems().add(WsdlBuilder.createSchemaElement("state", Constants.XSD_STRING, 1, 1));
            XmlSchemaSequence ehTasksWrapSeq = new XmlSchemaSequence();
            XmlSchemaComplexType eventHandlerTasksType = WsdlBuilder.createSchemaComplexType(schema, "eventHandlerTasksType", ehTasksWrapSeq);
            ehTasksWrapSeq.getItems().add(WsdlBuilder.createSchemaElement("task", eventHandlerTaskType, 0, Long.MAX_VALUE));
            sequence.getItems().add(WsdlBuilder.createSchemaElement("eventHandlerTasks", eventHandlerTasksType, 0, 1));
        }
    }


    /**
     * Lists a page of tasks with id, type and status; an optional status of "active" switches from
     * the executor's general task list to its active tasks.
     */
    public static class GetTasksImpl extends SpecialServiceBase implements INmeService {

        private final INmeEngine engine;

        public GetTasksImpl(INmeEngine engine) {
            this.engine = engine;
        }

        @Override
        public String getName() {
            return "getTasks";
        }

        @Override
        public void execute(Element input, Element response, INmeServiceRequestInfo rqInfo) {
            // Defaults when the optional request elements are absent: no status filter, offset 0
            // and at most 50 tasks.
            String status = null;
            int offset = 0;
            int count = 50;

            Element elStatus = XmlDomUtil.getSingleChild(input, "status", false);
            if (elStatus != null) {
                status = XmlDomUtil.getTextFromChilds(elStatus);
            }

            Element elOffset = XmlDomUtil.getSingleChild(input, "offset", false);
            if (elOffset != null) {
                // Offset and count are parsed with Integer.parseInt, although the request schema
                // declares them as long.
                offset = Integer.parseInt(XmlDomUtil.getTextFromChilds(elOffset));
            }

            Element elCount = XmlDomUtil.getSingleChild(input, "count", false);
            if (elCount != null) {
                count = Integer.parseInt(XmlDomUtil.getTextFromChilds(elCount));
            }

            INmeExecutor exec = engine.getTaskExecutor();
            List<INmeTaskHandle> tasks;
            // equalsIgnoreCase returns false for a null status, so a request without status, or
            // with any value other than "active" in any letter case, takes the getTasks branch and
            // is not filtered by status.
            if ("active".equalsIgnoreCase(status)) {
                // get all active tasks and apply skip and limit
                tasks = (List) exec.getActiveTasks().stream()
                        .skip(offset)
                        .limit(count)
                        .collect(Collectors.toList());
            } else {
                // get tasks starting at offset, at most count of them
                tasks = exec.getTasks(offset, count);
            }

            // The tasks wrapper is always written, even when the page is empty, because the
            // response schema marks it minOccurs 1.
            Element tasksEl = XmlDomUtil.appendNewElement(response, "tasks");
            for (INmeTaskHandle task : tasks) {
                Element taskEl = XmlDomUtil.appendNewElement(tasksEl, "task");
                ServiceUtil.appendTextElement(taskEl, "id", Long.toString(task.getId()));
                ServiceUtil.appendTextElement(taskEl, "typeId", task.getTypeId());
                ServiceUtil.appendTextElement(taskEl, "status", task.getStatus().name());
            }
        }

        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("status", Constants.XSD_STRING, 0, 1));
            sequence.getItems().add(WsdlBuilder.createSchemaElement("offset", Constants.XSD_LONG, 0, 1));
            sequence.getItems().add(WsdlBuilder.createSchemaElement("count", Constants.XSD_LONG, 0, 1));
        }

        /**
         * The response is a required tasks element of the named type tasksType, holding zero or
         * more task elements of the named type taskType.
         */
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            XmlSchemaSequence tasksSeq = new XmlSchemaSequence();
            XmlSchemaComplexType tasksType = WsdlBuilder.createSchemaComplexType(schema, "tasksType", tasksSeq);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("tasks", tasksType, 1, 1));
            XmlSchemaSequence taskSeq = new XmlSchemaSequence();
            XmlSchemaComplexType taskType = WsdlBuilder.createSchemaComplexType(schema, "taskType", taskSeq);
            tasksSeq.getItems().add(WsdlBuilder.createSchemaElement("task", taskType, 0, Long.MAX_VALUE));
            taskSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 0, 1));
            taskSeq.getItems().add(WsdlBuilder.createSchemaElement("typeId", Constants.XSD_STRING, 0, 1));
            taskSeq.getItems().add(WsdlBuilder.createSchemaElement("status", Constants.XSD_STRING, 1, 1));
        }
    }

    /**
     * Common base that places every service in this bundle under the "Special services" group and
     * marks none of them as data services.
     */
    protected static abstract class SpecialServiceBase implements INmeService {
        @Override
        public String getGroup() {
            return "Special services";
        }

        @Override
        public boolean isDataService() {
            return false;
        }
    }

    /**
     * Shared request handling for services that start one named batch operation; subclasses only
     * decide which kind of operation the name is looked up as.
     */
    protected static abstract class InvokeOperationBase extends SpecialServiceBase implements INmeService {
        private final INmeEngine engine;

        public InvokeOperationBase(INmeEngine engine) {
            this.engine = engine;
        }

        @Override
        public void execute(Element input, Element response, INmeServiceRequestInfo rqInfo) throws NmeException {
            // The operation name is read as required; the parameters element is optional and may
            // be null.
            Element el = XmlDomUtil.getSingleChild(input, "name", true);
            String name = XmlDomUtil.getTextFromChilds(el);
            el = XmlDomUtil.getSingleChild(input, "parameters", false);
            INmeBatchInterface batch = engine.getBatchInterface();
            // The task source records that a service call started the task, with the caller's
            // request info and, under SERVICE_NAME, the concrete subclass's service name.
            NmeTaskSource taskSource = new NmeTaskSource("service_call", rqInfo);
            taskSource.setAttribute("SERVICE_NAME", getName());
            // decodeParameters returns an empty map when the parameters element is absent, so
            // operations always receive a non-null map.
            INmeTaskHandle task = invokeOperation(batch, name, decodeParameters(el), taskSource);
            // Only the new task's id is returned; status and results have to be fetched later, for
            // example with getTaskStatus.
            el = XmlDomUtil.appendNewElement(response, "taskId");
            XmlDomUtil.appendText(el, Long.toString(task.getId()));
        }

        /**
         * Implementations must either return the started task's handle or throw; the handle is
         * dereferenced without a null check in execute.
         */
        protected abstract INmeTaskHandle invokeOperation(INmeBatchInterface batch, String name, Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException;


        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);

            sequence.getItems().add(WsdlBuilder.createSchemaElement("name", Constants.XSD_STRING, 1, 1));
            // createParamSchemaType registers the named types OperationParameterType and
            // OperationParametersType; InvokeMultiLoadOperationImpl builds types under the same
            // two names, so the two layouts must stay identical.
            XmlSchemaComplexType paramSchemaType = createParamSchemaType(schema);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("parameters", paramSchemaType.getQName(), 0, 1));
        }

        /**
         * Builds a parameter type carrying required name and value attributes, and a wrapper type
         * holding zero or more parameter elements of it; the wrapper is returned for the request's
         * parameters element.
         */
        private XmlSchemaComplexType createParamSchemaType(XmlSchema schema) {
            XmlSchemaSequence seq = new XmlSchemaSequence();
            XmlSchemaComplexType paramType = WsdlBuilder.createSchemaComplexType(schema, "OperationParameterType", seq);
            paramType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            paramType.getAttributes().add(WsdlBuilder.createSchemaAttribute("value", Constants.XSD_STRING, true));
            seq = new XmlSchemaSequence();
            XmlSchemaComplexType paramsType = WsdlBuilder.createSchemaComplexType(schema, "OperationParametersType", seq);
            seq.getItems().add(WsdlBuilder.createSchemaElement("parameter", paramType.getQName(), 0, Long.MAX_VALUE));
            return paramsType;
        }

        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_LONG, 1, 1));
        }
    }

    /**
     * A service to invoke a load operation.
     */
    private static class InvokeLoadOperationImpl extends InvokeOperationBase {

        public InvokeLoadOperationImpl(INmeEngine engine) {
            super(engine);
        }

        @Override
        public String getName() {
            return "invokeLoadOperation";
        }

        @Override
        protected INmeTaskHandle invokeOperation(INmeBatchInterface batch, String name, Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            // Only load operations are searched; an unknown name becomes a client error with the
            // name filled into the message placeholder.
            INmeBatchOperation op = batch.getLoadOperationByName(name);
            if (op == null) {
                throw new NmeClientErrorException("Load operation \"{0}\" not found.", name);
            }
            return op.invoke(parameters, taskSource);
        }
    }


    /**
     * A service to invoke an export operation.
     */
    private static class InvokeExportOperationImpl extends InvokeOperationBase {
        public InvokeExportOperationImpl(INmeEngine engine) {
            super(engine);
        }

        @Override
        public String getName() {
            return "invokeExportOperation";
        }

        @Override
        protected INmeTaskHandle invokeOperation(INmeBatchInterface batch, String name, Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException {
            // Only export operations are searched, so a load operation's name is reported here as
            // not found.
            INmeBatchExportOperation op = batch.getExportOperationByName(name);
            if (op == null) {
                throw new NmeClientErrorException("Export operation \"{0}\" not found.", name);
            }
            return op.invoke(parameters, taskSource);
        }
    }


    /**
     * Starts several load operations, named in the request, as a single task that shares one
     * parameter map.
     */
    private static class InvokeMultiLoadOperationImpl extends SpecialServiceBase implements INmeService {

        private final INmeEngine engine;

        public InvokeMultiLoadOperationImpl(INmeEngine engine) {
            this.engine = engine;
        }

        @Override
        public String getName() {
            return "invokeMultiLoadOperation";
        }

        @Override
        public void execute(Element input, Element response, INmeServiceRequestInfo rqInfo) throws NmeException {
            // The operations element is fetched as optional so that decodeOperations can reject
            // its absence with a client error of its own.
            Element el = XmlDomUtil.getSingleChild(input, "operations", false);
            Element parEl = XmlDomUtil.getSingleChild(input, "parameters", false);
            INmeBatchInterface batchInterface = engine.getBatchInterface();
            // Operations are resolved before parameters are decoded, so a bad operation name is
            // reported ahead of a bad parameter.
            List<INmeBatchOperation> operations = decodeOperations(el, batchInterface);
            HashMap<String, String> params = decodeParameters(parEl);
            NmeTaskSource taskSource = new NmeTaskSource("service_call", rqInfo);
            taskSource.setAttribute("SERVICE_NAME", getName());
            // The operations list keeps the order of the request's child elements.
            INmeTaskHandle task = batchInterface.invokeMultiLoad(operations, params, taskSource);
            el = XmlDomUtil.appendNewElement(response, "taskId");
            XmlDomUtil.appendText(el, Long.toString(task.getId()));
        }

        /**
         * Each child element's text is taken as a load operation name, whatever the child element
         * is called. Example: children A, B, A resolve A and B, then the second A fails as a
         * duplicate; a name with no load operation fails at once.
         */
        private List<INmeBatchOperation> decodeOperations(Element operationEl, INmeBatchInterface batchInterface) throws NmeClientErrorException {
            if (operationEl == null) {
                throw new NmeClientErrorException("No operations - missing operations element");
            }
            List<INmeBatchOperation> operations = new ArrayList<INmeBatchOperation>();
            Set<String> names = new HashSet<String>();
            for (Element el : XmlDomUtil.getChildElements(operationEl)) {

                String name = XmlDomUtil.getTextFromChilds(el);
                // The duplicate check comes before the lookup, and a name is added to the set only
                // after a successful lookup.
                if (names.contains(name)) {
                    throw new NmeClientErrorException("Duplicate operation name {0}", name);
                }
                INmeBatchOperation targetOp = batchInterface.getLoadOperationByName(name);
                if (targetOp == null) {
                    throw new NmeClientErrorException("There is no such batch operation: {0}", name);
                }
                names.add(name);

                operations.add(targetOp);
            }
            // Catches an operations element that is present but has no child elements.
            if (operations.isEmpty()) {
                throw new NmeClientErrorException("No operations - no operation element");
            }

            return operations;
        }


        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);

            XmlSchemaComplexType nameSchemaType = createNameSchemaType(schema);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("operations", nameSchemaType.getQName(), 1, 1));
            XmlSchemaComplexType paramSchemaType = createParamSchemaType(schema);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("parameters", paramSchemaType.getQName(), 0, 1));
        }


        /**
         * Declares the operations element type: one or more string operation elements, matching
         * decodeOperations' rejection of an empty list.
         */
        private XmlSchemaComplexType createNameSchemaType(XmlSchema schema) {
            XmlSchemaSequence seq = new XmlSchemaSequence();
            XmlSchemaComplexType namesType = WsdlBuilder.createSchemaComplexType(schema, "OperationNamesType", seq);
            seq.getItems().add(WsdlBuilder.createSchemaElement("operation", Constants.XSD_STRING,
                    1, Long.MAX_VALUE));
            return namesType;
        }

        /**
         * Must produce the same layout as InvokeOperationBase.createParamSchemaType, since both
         * register types under the same names in the schema.
         */
        private XmlSchemaComplexType createParamSchemaType(XmlSchema schema) {
            XmlSchemaSequence seq = new XmlSchemaSequence();
            XmlSchemaComplexType paramType = WsdlBuilder.createSchemaComplexType(schema, "OperationParameterType", seq);
            paramType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            paramType.getAttributes().add(WsdlBuilder.createSchemaAttribute("value", Constants.XSD_STRING, true));
            seq = new XmlSchemaSequence();
            XmlSchemaComplexType paramsType = WsdlBuilder.createSchemaComplexType(schema, "OperationParametersType", seq);
            seq.getItems().add(WsdlBuilder.createSchemaElement("parameter", paramType.getQName(), 0, Long.MAX_VALUE));
            return paramsType;
        }

        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_LONG, 1, 1));
        }
    }

    /**
     * Decodes parameter element.
     *
     * @param el parameter XML element
     * @return decoded parameters
     * @throws NmeClientErrorException client error
     */
    private static HashMap<String, String> decodeParameters(Element el) throws NmeClientErrorException {
        HashMap<String, String> ret = new HashMap<String, String>();
        // A missing parameters element is not an error; an empty map is returned.
        if (el == null) {
            return ret;
        }
        for (Element el2 : XmlDomUtil.getChildElements(el)) {
            String name = el2.getAttribute("name");
            String value = el2.getAttribute("value");
            // Both attributes must be non-blank after trimming, else a client error is thrown; the
            // untrimmed attribute strings are what gets stored.
            if (StringUtil.trimToNull(name) == null) {
                throw new NmeClientErrorException("Missing name of parameter");
            }
            if (StringUtil.trimToNull(value) == null) {
                throw new NmeClientErrorException("Missing value of parameter {0}", name);
            }
            // When a name repeats, HashMap.put keeps the later value, so the last parameter
            // element with that name wins.
            ret.put(name, value);
        }
        return ret;
    }
}
