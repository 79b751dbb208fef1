/*
 * All tests share one ServicesTestServer, one WorkflowEngine and one temporary home, created once
 * and torn down once, so engine state carries from test to test. The two @Order tests run first,
 * batch tasks before the listener test; the tests without @Order get JUnit's default order value
 * and run after them. The run helper executes a task the way a workflow does, then finds the
 * engine task through the taskId variable and checks its status and transactionId. The
 * awaitInvocation helper polls the workflow engine's invocation list, because tasks started by the
 * listener report back on another thread.
 */
package com.garnolor.nme.ext;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.pme.engine.PmeEngine;
import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.runtime.EwfTaskExecutionContext;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowEngine;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.ext.pme.NmeCall;
import com.garnolor.nme.ext.workflow.RunNmeBatchExport;
import com.garnolor.nme.ext.workflow.RunNmeBatchLoad;
import com.garnolor.nme.ext.workflow.RunNmeMultiLoad;
import com.garnolor.nme.ext.workflow.WorkflowTaskListener;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of 005_ext on the example engine (behind the licence check): the batch workflow tasks run by the
 * workflow engine, the workflow task listener on the engine's executor, and the PME call of an engine service.
 * The initial loads run first: a source system's initial load wants no records of it yet.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtJobsTest {

    @TempDir
    static Path home;
    static ServicesTestServer server;
    static WorkflowEngine workflows;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        // The workflow engine uses the server's service registry, which is how the tasks it runs
        // reach the engine.
        workflows = new WorkflowEngine(server.getServerConfig().getServiceRegistry());
    }

    @AfterAll
    static void stop() {
        // The workflow engine is shut down before the server whose services it uses is closed.
        workflows.shutdown();
        server.close();
    }

    /** Runs the task as a workflow would and returns the engine's task it started. */
    static INmeTaskHandle run(IEwfTaskExecutableConfig task, Map<String, VarValue> variables) {
        EwfTaskExecutionContext ctx = workflows.createContext("wf", variables);
        TaskResult result = workflows.execute(task, ctx);
        // The result is the failure message, so a failed run shows what the task reported.
        assertTrue(result.isOk(), String.valueOf(result));
        Map<String, VarValue> vars = ctx.getTaskVariables();
        // The task writes its engine task id into the context as a Long; it is looked up on the
        // engine's task executor.
        INmeTaskHandle h = server.getEngine().getTaskExecutor().getTaskById((Long) vars.get("taskId").getValue());
        // There is no waiting here, so the test expects execute to return only after the engine
        // task has ended.
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, h.getStatus());
        assertEquals(h.getTaskProperty("transactionId"), vars.get("transactionId").getValue());
        return h;
    }

    @Test
    @Order(1)
    void batchTasksRunTheirOperations() throws Exception {
        RunNmeBatchLoad load = new RunNmeBatchLoad();
        // The name is an expression: with source = "crm" it resolves to "initial_crm", as the task
        // name checked below shows.
        load.setOperationName("initial_${source}");
        INmeTaskHandle h = run(load, Collections.singletonMap("source", new VarValue("crm")));
        assertTrue(h.getTaskProperty("transactionId") != null);
        assertEquals("Batch load \"initial_crm\"", h.getName());

        RunNmeMultiLoad multi = new RunNmeMultiLoad();
        // The list has padding and an empty item between the commas; the test expects it to run
        // full_crm and initial_erp without error.
        multi.setOperationNames(" full_crm, ,initial_erp ");
        run(multi, Collections.emptyMap());

        RunNmeBatchExport export = new RunNmeBatchExport();
        export.setOperationName("export_party");
        run(export, Collections.emptyMap());
    }

    @Test
    void unknownOperationsAreReported() throws Exception {
        RunNmeBatchLoad load = new RunNmeBatchLoad();
        load.setOperationName("initial_xyz");
        // These are validation messages, not run errors; "initial_crm" names a load, so it is
        // unknown as an export operation.
        assertEquals("nme.ext.BatchLoad.operationName_not_found", workflows.validate(load).getMessages().get(0).getKey());
        RunNmeBatchExport export = new RunNmeBatchExport();
        export.setOperationName("initial_crm");
        assertEquals("nme.ext.BatchExport.operationName_not_found", workflows.validate(export).getMessages().get(0).getKey());

        // one unknown name stops a multi-load before anything starts
        int tasks = server.getEngine().getTaskExecutor().getTasks(0, 1000).size();
        RunNmeMultiLoad multi = new RunNmeMultiLoad();
        multi.setOperationNames("full_crm,full_xyz");
        TaskResult result = workflows.execute(multi, workflows.createContext("wf", Collections.emptyMap()));
        // The first unknown name is reported even though a known name comes before it.
        assertEquals("There is no such batch operation: 'full_xyz'", result.getException().getMessage());
        // An unchanged task count shows that full_crm was not started before the check failed.
        assertEquals(tasks, server.getEngine().getTaskExecutor().getTasks(0, 1000).size());
    }

    @Test
    @Order(2)
    void finishedTaskStartsConfiguredWorkflow() throws Exception {
        RunNmeBatchExport export = new RunNmeBatchExport();
        export.setOperationName("export_party");
        // Defines the workflow the listener starts on success. Registering the workflow engine as
        // IWorkflowInvocationService gives the listener something to start workflows through.
        workflows.defineWorkflow("export_after_load", export);
        server.getServerConfig().getServiceRegistry().registerService(IWorkflowInvocationService.class, workflows);

        WorkflowTaskListener listener = new WorkflowTaskListener();
        WorkflowTaskListener.WorkflowConfig whenSucceeded = new WorkflowTaskListener.WorkflowConfig();
        whenSucceeded.setWorkflowName("export_after_load");
        whenSucceeded.setParams(new WorkflowTaskListener.WorkflowParam[] { param("loaded", " ${TASK_NAME} #${TASK_ID} "), param("tx", "${TP_transactionId}") });
        listener.setWhenSucceeded(whenSucceeded);
        WorkflowTaskListener.WorkflowConfig whenFailed = new WorkflowTaskListener.WorkflowConfig();
        // No workflow named report_failure is ever defined, so this invocation is rejected.
        whenFailed.setWorkflowName("report_failure");
        whenFailed.setParams(new WorkflowTaskListener.WorkflowParam[] { param("error", "${ERROR_MESSAGE}") });
        listener.setWhenFailed(whenFailed);
        // The listener is removed in the finally block, so the tests that run later do not start
        // workflows.
        server.getEngine().getTaskExecutor().addListener(listener);
        try {
            INmeTaskHandle h = load("full_crm");
            // Index 0 is the first invocation this engine records; the invocation service is
            // registered only in this test.
            WorkflowInvocationInfo info = awaitInvocation(0);
            assertEquals(WorkflowInvocationInfo.WorkflowInvocationState.STARTED, info.getState());
            assertEquals(h.getName() + " #" + h.getId(), info.getVariables().get("loaded").getValue());
            assertEquals(h.getTaskProperty("transactionId"), info.getVariables().get("tx").getValue());
            // Waits for the started export workflow to end and checks that it succeeded.
            TaskResult result = workflows.waitFor(info.getExecutionId());
            assertTrue(result.isOk(), String.valueOf(result));

            // a failed task passes its error on; the workflow asked for is not defined, which the listener only logs
            load("initial_crm");
            // The second invocation is the failure handler's, started for the failed initial load.
            info = awaitInvocation(1);
            assertEquals(WorkflowInvocationInfo.WorkflowInvocationState.REJECTED, info.getState());
            // The initial load of crm fails because the batch test already loaded crm; the error
            // text is passed through the ERROR_MESSAGE parameter.
            assertTrue(info.getVariables().get("error").getStringValue("").contains("InitialLoad for crm"), info.toString());
        } finally {
            server.getEngine().getTaskExecutor().removeListener(listener);
        }
    }

    static INmeTaskHandle load(String name) throws Exception {
        return server.load(name);
    }

    static WorkflowInvocationInfo awaitInvocation(int index) throws InterruptedException {
        // Polls every 20 ms for up to 30 s; if no invocation arrives, the get below throws an
        // index exception.
        long end = System.currentTimeMillis() + 30000;
        while (workflows.getInvocations().size() <= index && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return workflows.getInvocations().get(index);
    }

    static WorkflowTaskListener.WorkflowParam param(String name, String expression) {
        WorkflowTaskListener.WorkflowParam p = new WorkflowTaskListener.WorkflowParam();
        p.setName(name);
        p.setExpression(expression);
        return p;
    }

    @Test
    void pmeCallRunsEngineService() throws Exception {
        NmeCall call = new NmeCall();
        call.setServiceName("getReadWriteMode");
        // The engine's service registry is what lets configure find the NME executor; NmeCallTest
        // shows the failure on an empty registry.
        PmeEngine pme = new PmeEngine(server.getServerConfig().getServiceRegistry());
        IPmeCall.IPmeCallExecutor executor = pme.configure(call);
        // The request is a document with a single element named after the service, sent under an
        // admin identity.
        Element response = pme.call(executor, XmlDomUtil.createSingleElementDocument("getReadWriteMode"), new BaseIdentity("admin", "admin"));
        assertEquals("getReadWriteModeResponse", response.getNodeName());
        // The server runs read-write here, so the service answers "RW" in a response element named
        // after the service plus "Response".
        assertEquals("RW", response.getTextContent().trim());
    }
}
