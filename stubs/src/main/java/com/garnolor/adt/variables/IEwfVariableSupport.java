// Stand-in for the host's IEwfVariableSupport: the variables of the running workflow, found by name.
package com.garnolor.adt.variables;

public interface IEwfVariableSupport {

    /**
     * The variable of the given name, null when the workflow has none.
     */
    VarValue getVariableValue(String name);
}
