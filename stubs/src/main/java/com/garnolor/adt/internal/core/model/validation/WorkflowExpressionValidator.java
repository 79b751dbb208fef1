// Stand-in for the host's WorkflowExpressionValidator: checks the syntax of a semi-expression (see
// SemiExpressionDescriptor) and reports an invalid one, or an empty one that is not nullable, as an error.
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.variables.SemiExpressionDescriptor;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public class WorkflowExpressionValidator {

    public static SemiExpressionDescriptor validateSemiExpression(String text, boolean nullable, IValidationContext context, PathContext path) {
        SemiExpressionDescriptor desc = SemiExpressionDescriptor.parse(text);
        if (!desc.isValid()) {
            context.addMessage(Severity.ERROR, "wf.validation.invalidSemiExpression", new Object[] { text, desc.getError() }, path);
        } else if (!nullable && text.isEmpty()) {
            context.addMessage(Severity.ERROR, "validation.required", null, path);
        }
        return desc;
    }
}
