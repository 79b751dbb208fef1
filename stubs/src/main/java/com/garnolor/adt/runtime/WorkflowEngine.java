// Stand-in for the host's workflow engine: a workflow here is one task (a configured IEwfTaskExecutableConfig)
// defined under a name. The engine validates a task with the server's services as validation adapters, runs one
// task's run in an EwfTaskExecutionContext whose services come from the server's service registry, and, as the
// IWorkflowInvocationService, starts defined workflows on a thread of its own with the given variables, keeping
// every invocation asked of it (an unknown workflow is REJECTED). Each run gets the workflow variables
// ewf_execution_id and ewf_workflow_id (the workflow's name) besides those given.
package com.garnolor.adt.runtime;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.model.validation.WorkflowValidationContext;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class WorkflowEngine implements IWorkflowInvocationService {

    private final ServiceRegistry services;
    private final Map<String, IEwfTaskExecutableConfig> workflows = new ConcurrentHashMap<>();
    private final List<WorkflowInvocationInfo> invocations = new CopyOnWriteArrayList<>();
    private final Map<Long, Future<TaskResult>> runs = new ConcurrentHashMap<>();
    private final AtomicLong executionIds = new AtomicLong();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "workflow");
        t.setDaemon(true);
        return t;
    });

    public WorkflowEngine(ServiceRegistry services) {
        this.services = services;
    }

    /**
     * Defines (or replaces) the workflow of the given name as the given task.
     */
    public void defineWorkflow(String workflowName, IEwfTaskExecutableConfig task) {
        workflows.put(workflowName, task);
    }

    /**
     * Validates the task's configuration; the messages' paths start with /task.
     */
    public ModelMessages validate(IEwfTaskExecutableConfig task) {
        WorkflowValidationContext ctx = new WorkflowValidationContext(services);
        task.validate(ctx, new PathContext("/task"));
        return ctx.getMessages();
    }

    /**
     * A context for one run of a task of the named workflow, with the given variables and the run's own.
     */
    public EwfTaskExecutionContext createContext(String workflowName, Map<String, VarValue> variables) {
        Map<String, VarValue> vars = new LinkedHashMap<>(variables);
        vars.put("ewf_execution_id", new VarValue(String.valueOf(executionIds.incrementAndGet())));
        vars.put("ewf_workflow_id", new VarValue(workflowName));
        return new EwfTaskExecutionContext(services, vars);
    }

    /**
     * Runs the task in the context and returns its result; an exception thrown by the task is a failed result.
     */
    public TaskResult execute(IEwfTaskExecutableConfig task, EwfTaskExecutionContext ctx) {
        try {
            return task.createInstance(ctx).run();
        } catch (Exception e) {
            return new TaskResult(e);
        }
    }

    @Override
    public WorkflowInvocationInfo runWorkflow(String workflowName, Map<String, VarValue> variables, IIdentity identity) {
        Map<String, VarValue> vars = variables == null ? new LinkedHashMap<>() : variables;
        IEwfTaskExecutableConfig task = workflowName == null ? null : workflows.get(workflowName);
        WorkflowInvocationInfo info;
        if (task == null) {
            info = new WorkflowInvocationInfo(workflowName, vars, 0, WorkflowInvocationInfo.WorkflowInvocationState.REJECTED,
                    "workflow '" + workflowName + "' is not defined");
        } else {
            EwfTaskExecutionContext ctx = createContext(workflowName, vars);
            long id = Long.parseLong(ctx.getVariableValue("ewf_execution_id").getStringValue(null));
            runs.put(id, executor.submit(() -> execute(task, ctx)));
            info = new WorkflowInvocationInfo(workflowName, vars, id, WorkflowInvocationInfo.WorkflowInvocationState.STARTED, null);
        }
        invocations.add(info);
        return info;
    }

    /**
     * Every invocation asked of the engine, in order.
     */
    public List<WorkflowInvocationInfo> getInvocations() {
        return new ArrayList<>(invocations);
    }

    /**
     * Waits for the started run of the given execution id and returns its result.
     */
    public TaskResult waitFor(long executionId) throws Exception {
        Future<TaskResult> run = runs.get(executionId);
        if (run == null) {
            throw new IllegalArgumentException("No workflow run #" + executionId);
        }
        return run.get();
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
