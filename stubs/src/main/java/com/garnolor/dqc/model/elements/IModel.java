// Stand-in for the host's IModel: a plan loaded by the plan engine stand-in, its steps and the context it
// was built in.
package com.garnolor.dqc.model.elements;

import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.util.List;

public interface IModel {

    /** Validates the plan: its joins and every step's own checks. */
    ModelMessages validate();

    List<IStepReference> getSteps();

    IModelContext getModelContext();
}
