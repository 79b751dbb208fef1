/*
 * Starts a configured workflow through the workflow invocation service when a task reaches one of
 * five lifecycle events: enqueued, started, succeeded, failed or aborted. Each event has its own
 * optional WorkflowConfig. init looks up the service, creates the sub-logger and compiles the
 * parameter templates of every non-null config, so it must run before any event callback. On an
 * event, exec gathers task data into one map, evaluates each parameter template against that map
 * and passes the results to the workflow as variables. Errors raised while doing so are caught and
 * logged, not propagated.
 */
package com.garnolor.nme.ext.workflow;

import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.templates.TemplateEvaluator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowTaskListener implements INmeTaskListener {
    /**
     * Each event's config is optional: a null field makes whenInit skip it and makes exec return
     * at once, so that event starts no workflow.
     */
    private WorkflowConfig whenEnqueued;
    private WorkflowConfig whenStarted;
    private WorkflowConfig whenSucceeded;
    private WorkflowConfig whenFailed;
    private WorkflowConfig whenAborted;

    private ILogger logger;
    private IWorkflowInvocationService workflowService;

    @Override
    public void init(INmeConfigContext ctx, ILogger logger) throws NmeConfigException {
        workflowService = ctx.getComponentService(IWorkflowInvocationService.class);
        NmeConfigUtil.assertNotNull(workflowService, "WorkflowServerComponent not found.", ctx);
        this.logger = logger.createSubLogger(getClass().getSimpleName());

        // Compiling the templates here is what makes WorkflowParam.getValue usable later. A
        // parameter with a blank expression is therefore rejected at configuration time rather
        // than when the event fires.
        whenInit(whenEnqueued, ctx);
        whenInit(whenStarted, ctx);
        whenInit(whenSucceeded, ctx);
        whenInit(whenFailed, ctx);
        whenInit(whenAborted, ctx);
    }

    private void whenInit(WorkflowConfig when, INmeConfigContext ctx) throws NmeConfigException {
        if (when != null) {
            when.init(ctx);
        }
    }

    @Override
    public void taskAborted(INmeTaskHandle handle) {
        exec(whenAborted, handle);
    }

    @Override
    public void taskEnqueued(INmeTaskHandle handle) {
        exec(whenEnqueued, handle);
    }

    @Override
    public void taskFailed(INmeTaskHandle handle) {
        exec(whenFailed, handle);
    }

    @Override
    public void taskStarted(INmeTaskHandle handle) {
        exec(whenStarted, handle);
    }

    @Override
    public void taskSucceeded(INmeTaskHandle handle) {
        exec(whenSucceeded, handle);
    }

    /**
     * Builds the template input map from the handle, resolves every configured parameter, then
     * starts the workflow and logs any outcome other than STARTED.
     */
    private void exec(WorkflowConfig workflow, INmeTaskHandle handle) {
        if (workflow == null) {
            return;
        }

        try {
            Map<String, Object> values = new HashMap<>();
            values.put("TASK_ID", handle.getId());
            values.put("TASK_TYPE_ID", handle.getTypeId());
            values.put("TASK_NAME", handle.getName());

            // The property names are copied into a new list before the loop, so the loop works on
            // a snapshot of them. Each property is stored under "TP_" plus its name; for example,
            // property "region" becomes key "TP_region".
            List<String> propNames = new ArrayList<>(handle.getTaskPropertyNames());

            for (String propName : propNames) {
                values.put("TP_" + propName, handle.getTaskProperty(propName));
            }

            // ERROR_MESSAGE is set on both branches. It holds the collected stack trace when the
            // result carries an exception, so a template that references it always finds the key.
            if (handle.getResult() != null && handle.getResult().getException() != null) {
                String error = ExceptionUtil.collectStackTrace(handle.getResult().getException());
                values.put("ERROR_MESSAGE", error);
            } else {
                values.put("ERROR_MESSAGE", "");
            }

            // Variables are keyed by parameter name, so when two parameters share a name, only the
            // later one's value is kept.
            Map<String, VarValue> variables = new HashMap<>(workflow.getParams().length);

            for (WorkflowParam param : workflow.getParams()) {
                variables.put(param.getName(), new VarValue(param.getValue(values)));
            }

            WorkflowInvocationInfo info = workflowService.runWorkflow(workflow.getWorkflowName(), variables, null);
            // The second check also fires for DEFERRED, because only STARTED counts as a
            // successful start. A deferred run is therefore logged at info and then again at
            // fatal.
            if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.DEFERRED) {
                logger.info(MessageFormat.format("execution deffered for #{0}", handle.getId()));
            }
            if (info.getState() != WorkflowInvocationInfo.WorkflowInvocationState.STARTED) {
                // The explanation is included only when it holds non-whitespace text; otherwise
                // only the state is logged.
                if (StringUtil.trimToNull(info.getExplanation()) != null) {
                    logger.fatal(MessageFormat.format("execution failed for #{0} because of {1}, {2}", handle.getId(), info.getState(), info.getExplanation()));
                } else {
                    logger.fatal(MessageFormat.format("execution failed for #{0} because of {1}", handle.getId(), info.getState()));
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers template evaluation errors and failures from the
            // workflow service, so the listener callback returns normally after logging them with
            // the task id.
            logger.fatal(MessageFormat.format("execution failed for #{0}", handle.getId()), e);
        }
    }

    public static class WorkflowConfig {
        private String workflowName;
        private WorkflowParam[] params;

        public String getWorkflowName() {
            return workflowName;
        }

        public void setWorkflowName(String workflowName) {
            this.workflowName = workflowName;
        }

        public WorkflowParam[] getParams() {
            return params;
        }

        public void setParams(WorkflowParam[] params) {
            this.params = params;
        }

        public void init(INmeConfigContext ctx) throws NmeConfigException {
            // Requires params to be set. Each parameter validates and compiles its own template
            // here.
            for (WorkflowParam p : params) {
                p.init(ctx);
            }
        }
    }

    public static class WorkflowParam {
        private String name;
        private String expression;

        private TemplateEvaluator template = null;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

        public void init(INmeConfigContext ctx) throws NmeConfigException {
            // Rejects an expression that is null or only whitespace, naming the parameter in the
            // message. The trimmed expression is then compiled once and reused by getValue for
            // every event.
            NmeConfigUtil.assertNotNull(StringUtil.trimToNull(expression), MessageFormat.format("WorkflowTaskListener workflow parameter {0} is empty", name), ctx);
            template = new TemplateEvaluator(expression.trim(), ctx);
        }

        /**
         * Works only after init, because the template stays null until then. Placeholders are
         * resolved against the map that exec builds (TASK_ID, TASK_NAME, TP_ keys, ERROR_MESSAGE
         * and so on).
         */
        public String getValue(Map<String, Object> values) throws NmeExecutionException {
            return template.evaluate(values);
        }
    }

    public WorkflowConfig getWhenEnqueued() {
        return whenEnqueued;
    }

    public void setWhenEnqueued(WorkflowConfig whenEnqueued) {
        this.whenEnqueued = whenEnqueued;
    }

    public WorkflowConfig getWhenStarted() {
        return whenStarted;
    }

    public void setWhenStarted(WorkflowConfig whenStarted) {
        this.whenStarted = whenStarted;
    }

    public WorkflowConfig getWhenSucceeded() {
        return whenSucceeded;
    }

    public void setWhenSucceeded(WorkflowConfig whenSucceeded) {
        this.whenSucceeded = whenSucceeded;
    }

    public WorkflowConfig getWhenFailed() {
        return whenFailed;
    }

    public void setWhenFailed(WorkflowConfig whenFailed) {
        this.whenFailed = whenFailed;
    }

    public WorkflowConfig getWhenAborted() {
        return whenAborted;
    }

    public void setWhenAborted(WorkflowConfig whenAborted) {
        this.whenAborted = whenAborted;
    }
}
