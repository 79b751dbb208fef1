// Stand-in for the host's IStepReference: a step of a plan model.
package com.garnolor.dqc.model.elements.steps.refs;

import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;

public interface IStepReference {

    IProcessStepConfig getStep();
}
