// Stand-in for the host's IEwfTaskExecutableConfig: the configuration bean of a workflow task, which validates
// itself and creates the task's run in an execution context.
package com.garnolor.adt.core;

import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public interface IEwfTaskExecutableConfig {

    void validate(IValidationContext context, PathContext path);

    IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx);
}
