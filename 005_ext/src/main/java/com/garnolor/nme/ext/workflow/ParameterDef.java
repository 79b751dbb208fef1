/*
 * Holds one named workflow parameter: a required name and a required value that the annotations
 * mark as a semi-expression. RunNmeMultiLoad evaluates that value to a string before passing the
 * name and value pair to the NME batch call.
 */
package com.garnolor.nme.ext.workflow;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

@DisplayExpression("${name}")
public class ParameterDef {
    private String name;
    private String value;

    @Required @DisplayPriority(priority=100)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Required @DisplayPriority(priority=10) @WorkflowExpression(semiExpression=true)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
