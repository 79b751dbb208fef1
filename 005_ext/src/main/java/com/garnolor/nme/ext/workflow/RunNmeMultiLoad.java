/*
 * Runs several NME batch load operations together as one multi-load workflow task. validate checks
 * only that an NME engine is available, so operation names are first looked up in run. run
 * evaluates the operationNames semi-expression to a comma-separated list and resolves each
 * non-blank entry to a load operation. It then hands the list, the evaluated parameter map and a
 * task source to invokeMultiLoad. After waiting for the handle, it copies task variables from it
 * and maps its result code to a TaskResult.
 */
package com.garnolor.nme.ext.workflow;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@WorkflowTask(largeIcon = "icons/RunNmeMultiLoad.large.png", category = @WorkflowTaskCategory("wf.category.common"), needsServer = true)
@DisplayName("nme.ext.wf.label.RunNmeMultiLoad")
public class RunNmeMultiLoad implements IEwfTaskExecutableConfig {
    private String operationNames;
    /**
     * Never null, since setParameters turns null into an empty array, and evaluateParameters
     * iterates it directly.
     */
    private ParameterDef[] parameters = new ParameterDef[0];


    @Override
    public void validate(IValidationContext context, PathContext path) {
        INmeEngine eng = (INmeEngine) context.getAdapter(INmeEngine.class);
        if (eng == null) {
            context.addMessage(Severity.ERROR, "nme.ext.engineNotFound", null, path);
            return;
        }

        //TODO: split on list delimiter and validate all names
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // The instance receives the raw operationNames text, and splitting into names waits until
        // run has evaluated it.
        return new TheInstance(ctx, operationNames, parameters);
    }

    @Required @DisplayPriority(priority=10) @WorkflowExpression(semiExpression=true)
    public String getOperationNames() {
        return operationNames;
    }

    public void setOperationNames(String operationNames) {
        this.operationNames = operationNames;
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

    
    public class TheInstance implements IEwfTaskExecutable {
        private final INmeEngine engine;
        private final String operationNames;
        private final IEwfTaskExecutionContext ctx;
        private final ParameterDef[] params;
        
        public TheInstance(IEwfTaskExecutionContext ctx, String operationNames, ParameterDef[] params) {
            this.ctx = ctx;
            this.params = params;
            this.engine = (INmeEngine)ctx.getService(INmeEngine.class);
            this.operationNames = operationNames;
        }

        @Override
        public TaskResult run() throws Exception {
            String opNames = ctx.evaluateEwfSemiExpressionToString(operationNames, false);
            INmeBatchInterface iface = engine.getBatchInterface();
            List<INmeBatchOperation> ops = new ArrayList<INmeBatchOperation>();
            // Entries are trimmed and blank ones skipped. With pieces "a", " " and "b", ops ends
            // up holding the operations for a and b, in list order.
            for (String opName : StringUtil.split(opNames, ',')) {
                opName = opName.trim();
                if (opName.length() == 0) {
                    continue;
                }
                INmeBatchOperation targetOp = iface.getLoadOperationByName(opName);
                // One unknown name throws before invokeMultiLoad, so no operation in the list is
                // started.
                if (targetOp == null) {
                    throw new IllegalStateException("There is no such batch operation: '"+opName+"'");
                }
                ops.add(targetOp);
            }
            // If every entry was blank, ops is empty and is still passed on unchanged.
            INmeTaskHandle taskHandle = iface.invokeMultiLoad(ops, evaluateParameters(), WorkflowUtil.createTaskSource(ctx));
            NmeTaskResult result = taskHandle.waitFor();
            // Variables are read from the handle after waitFor and before the result code decides
            // the outcome, so every outcome sets them.
            WorkflowUtil.setTaskVariablesFromTaskHandle(ctx, taskHandle);
            // Only OK returns the shared OK_RESULT. ABORTED becomes a new NmeExecutionException,
            // and FAILURE carries the exception the task reported.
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
        
        /**
         * Builds the map from parameter name to evaluated value. A name repeated in params keeps
         * the value of its last occurrence, since HashMap.put replaces earlier entries.
         */
        private HashMap<String,String> evaluateParameters() {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            for (ParameterDef def : params) {
                String name = def.getName();
                // Each value is a semi-expression, so it is evaluated in the workflow context at
                // run time rather than passed on as configured text.
                String value = ctx.evaluateEwfSemiExpressionToString(def.getValue(), false);
                paramMap.put(name, value);
            }
            return paramMap;
        }
    }

}
