// Stand-in for the host's IWorkflowInvocationService: starts a workflow by name with the given variables.
package com.garnolor.adt.runtime;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Map;

public interface IWorkflowInvocationService {

    /**
     * Starts the workflow; identity is whom it runs for (null: the server itself). The returned info tells
     * whether it started.
     */
    WorkflowInvocationInfo runWorkflow(String workflowName, Map<String, VarValue> variables, IIdentity identity);
}
