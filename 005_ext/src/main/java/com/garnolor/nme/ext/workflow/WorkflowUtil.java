package com.garnolor.nme.ext.workflow;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods used with EWF.
 */
public class WorkflowUtil {

    /**
     * Set task variables that are inited by NME into EWF.
     * @param ctx   Ewf context
     * @param t     NME task
     */
    public static void setTaskVariablesFromTaskHandle(IEwfTaskExecutionContext ctx, INmeTaskHandle t) {
        // Task id and transaction id are copied into workflow task variables; transactionId is
        // read from the task property of the same name.
        ctx.setTaskVariable("taskId", VarValue.ofLong(t.getId()));
        ctx.setTaskVariable("transactionId", new VarValue(t.getTaskProperty("transactionId")));
    }

    /**
     * Create source that would be connected to tasks executed by EWF.
     * @param ctx   EWF context
     * @return {@link NmeTaskSource} to be connected to NME task
     */
    public static NmeTaskSource createTaskSource(IEwfTaskExecutionContext ctx) {
        // Every task created through this source carries the identity below, which reports every
        // role as granted.
        NmeTaskSource taskSource = new NmeTaskSource("ewf_workflow", new NmeEwfIdentity());
        IEwfVariableSupport varSupport = (IEwfVariableSupport) ctx.getService(IEwfVariableSupport.class);
        // Without the variable service the source has no WORKFLOW_ID or WORKFLOW_NAME attributes;
        // the variable lookups themselves are not null-checked.
        if (varSupport != null) {
            taskSource.setAttribute("WORKFLOW_ID", varSupport.getVariableValue("ewf_execution_id").getStringValue(null));
            taskSource.setAttribute("WORKFLOW_NAME", varSupport.getVariableValue("ewf_workflow_id").getStringValue(null));
        }
        return taskSource;
    }

    /**
     * Evaluates task parameter definitions to be passed to NME.
     * @param params    parameter definitions including EWF semi-expressions
     * @param ctx       ewf context
     * @return parameter definitions with resolved EWF variables to be passed to NME task
     */
    public static Map<String, String> evaluateParams(ParameterDef[] params, IEwfTaskExecutionContext ctx) {
        Map<String, String> paramMap = new HashMap<>();
        for (ParameterDef def : params) {
            String name = def.getName();
            // Each value is resolved against the current workflow variables. A duplicate parameter
            // name keeps the last definition.
            String value = ctx.evaluateEwfSemiExpressionToString(def.getValue(), false);
            paramMap.put(name, value);
        }

        return paramMap;
    }

    /**
     * Identity under which workflow-started tasks run; hasRole always returns true for any role
     * name.
     */
    private static class NmeEwfIdentity extends BaseIdentity {
        public NmeEwfIdentity() {
            super("NmeEwfIdentity");
        }

        @Override
        public boolean hasRole(String string) {
            return true;
        }
    }
}
