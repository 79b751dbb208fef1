// Stand-in for the host's WorkflowInvocationInfo: what became of a request to start a workflow (its state and,
// unless it started, why), with the workflow's name, variables and execution id.
package com.garnolor.adt.runtime;

import com.garnolor.adt.variables.VarValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowInvocationInfo {

    public enum WorkflowInvocationState {
        STARTED,
        DEFERRED,
        REJECTED
    }

    private final String workflowName;
    private final Map<String, VarValue> variables;
    private final long executionId;
    private final WorkflowInvocationState state;
    private final String explanation;

    public WorkflowInvocationInfo(String workflowName, Map<String, VarValue> variables, long executionId,
                                  WorkflowInvocationState state, String explanation) {
        this.workflowName = workflowName;
        this.variables = Collections.unmodifiableMap(new LinkedHashMap<>(variables));
        this.executionId = executionId;
        this.state = state;
        this.explanation = explanation;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public Map<String, VarValue> getVariables() {
        return variables;
    }

    public long getExecutionId() {
        return executionId;
    }

    public WorkflowInvocationState getState() {
        return state;
    }

    public String getExplanation() {
        return explanation;
    }

    @Override
    public String toString() {
        return workflowName + "#" + executionId + " " + state + (explanation == null ? "" : " (" + explanation + ")") + " " + variables;
    }
}
