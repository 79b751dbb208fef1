// Stand-in for the host's IEwfTaskExecutionContext: what a running workflow task sees of its workflow: the
// server's services, its semi-expressions evaluated over the workflow variables, and the task variables it sets.
package com.garnolor.adt.core;

import com.garnolor.adt.variables.VarValue;

public interface IEwfTaskExecutionContext {

    /**
     * The service registered for the class, null when there is none.
     */
    Object getService(Class<?> serviceClass);

    /**
     * Evaluates a semi-expression (see SemiExpressionDescriptor) over the workflow variables; an empty result is
     * null when nullable, else the empty string; a null text gives null.
     */
    String evaluateEwfSemiExpressionToString(String semiExpression, boolean nullable);

    void setTaskVariable(String name, VarValue value);
}
