// Stand-in for the host's IValidatedConfigElement: a step configuration that validates itself.
package com.garnolor.dqc.model.validation;

public interface IValidatedConfigElement {

    void validate(IValidationContext context, PathContext path);
}
