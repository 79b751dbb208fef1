// Stand-in for the host's RequiredValidator: reports a required value that is missing (null, or blank text).
package com.garnolor.dqc.model.validation.validators;

import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public class RequiredValidator {

    public static void validate(Object value, IValidationContext context, PathContext path) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            context.addMessage(Severity.ERROR, "validation.required", null, path);
        }
    }
}
