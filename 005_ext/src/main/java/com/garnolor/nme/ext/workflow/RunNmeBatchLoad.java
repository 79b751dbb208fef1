/*
 * Configures and runs a workflow task that starts one named NME batch load operation and waits for
 * its outcome. validate needs an NME engine and requires the operation name to be present and a
 * valid semi-expression. For constant text, it also confirms that a load operation with that name
 * exists. createInstance passes the configured name and parameters to TheInstance. At run time,
 * TheInstance evaluates the name in the workflow context, resolves the load operation and invokes
 * it with the evaluated parameters and a task source. It then waits for the handle, copies task
 * variables from it and turns the result code into a TaskResult.
 */
package com.garnolor.nme.ext.workflow;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.model.validation.WorkflowExpressionValidator;
import com.garnolor.adt.variables.SemiExpressionDescriptor;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.validators.RequiredValidator;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskResult;

@WorkflowTask(largeIcon = "icons/RunNmeBatchLoad.large.png", category = @WorkflowTaskCategory("wf.category.common"), needsServer = true)
@DisplayName("nme.ext.wf.label.RunNmeBatchLoad")
public class RunNmeBatchLoad implements IEwfTaskExecutableConfig {
    private String operationName;
    /**
     * Kept non-null because setParameters replaces a null argument with an empty array.
     */
    private ParameterDef[] parameters = new ParameterDef[0];


    @Override
    public void validate(IValidationContext context, PathContext path) {
        INmeEngine eng = (INmeEngine) context.getAdapter(INmeEngine.class);
        // With no engine, the name cannot be checked against load operations, so validation ends
        // after this one error.
        if (eng == null) {
            context.addMessage(Severity.ERROR, "nme.ext.engineNotFound", null, path);
            return;
        }

        RequiredValidator.validate(operationName, context, path.addProperty("operationName"));
        // The required check above has already flagged a null name, so the expression check is
        // skipped for it.
        if (operationName == null) {
            return;
        }
        SemiExpressionDescriptor expDesc =
            WorkflowExpressionValidator.validateSemiExpression(operationName, false, context, path.addProperty("operationName"));
        // The lookup runs only for constant text. A name containing an expression is checked by
        // run after evaluation, where an unknown result throws IllegalStateException.
        if (expDesc.isValid() && expDesc.isConstantText()) {
            if (eng.getBatchInterface().getLoadOperationByName(operationName) == null) {
                context.addMessage(Severity.ERROR, "nme.ext.BatchLoad.operationName_not_found", new Object[] { operationName }, path.addProperty("operationName"));
                return;
            }
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new TheInstance(ctx, operationName, parameters);
    }

    @Required @DisplayPriority(priority=10) @WorkflowExpression(semiExpression=true) @DoNotValidate
    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    @Expanded @DisplayPriority(priority=100)
    public ParameterDef[] getParameters() {
        return parameters;
    }

    public void setParameters(ParameterDef[] parameters) {
        if (parameters == null) {
            parameters =new ParameterDef[0];
        }
        this.parameters = parameters;
    }

    
    /**
     * Holds the name and parameter array reference given by createInstance, so replacing them on
     * the configuration afterwards leaves this instance unchanged.
     */
    public class TheInstance implements IEwfTaskExecutable {
        private final INmeEngine engine;
        private final String operationName;
        private final IEwfTaskExecutionContext ctx;
        private final ParameterDef[] params;
        
        public TheInstance(IEwfTaskExecutionContext ctx, String operationName, ParameterDef[] params) {
            this.ctx = ctx;
            this.params = params;
            // The engine is taken from the execution context's services, separate from the adapter
            // that validate used.
            this.engine = (INmeEngine)ctx.getService(INmeEngine.class);
            this.operationName = operationName;
        }

        @Override
        public TaskResult run() throws Exception {
            String evaluateOpName = ctx.evaluateEwfSemiExpressionToString(operationName, false);
            INmeBatchOperation targetOp = engine.getBatchInterface().getLoadOperationByName(evaluateOpName);
            // Reached when the evaluated name matches no load operation, for example an expression
            // whose value validate could not know.
            if (targetOp == null) {
                throw new IllegalStateException("There is no such batch operation: '"+evaluateOpName+"'");
            }
            INmeTaskHandle taskHandle = targetOp.invoke(WorkflowUtil.evaluateParams(params, ctx), WorkflowUtil.createTaskSource(ctx));
            NmeTaskResult result = taskHandle.waitFor();
            // Copying happens after waitFor and before the switch, so task variables are set
            // whatever code the result carries.
            WorkflowUtil.setTaskVariablesFromTaskHandle(ctx, taskHandle);
            // OK returns the shared OK_RESULT. ABORTED wraps a new NmeExecutionException, FAILURE
            // passes on the task's own exception, and any other code throws.
            switch (result.getResultCode()) {
                case ABORTED:
                    return new TaskResult(new NmeExecutionException("Execution aborted.", new Object[0]));
                case OK:
                    return TaskResult.OK_RESULT;
                case FAILURE:
                    return new TaskResult(result.getException());
               default:
                   throw new IllegalStateException("Unknown result code: "+result.getResultCode());
            }
        }
    }

}
