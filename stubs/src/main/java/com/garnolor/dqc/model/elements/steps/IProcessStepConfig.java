// Stand-in for the host's IProcessStepConfig: the configuration of one step of a plan, with its id.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.IModelElement;

public interface IProcessStepConfig extends IModelElement {

    void setId(String id);
}
