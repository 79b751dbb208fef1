// Stand-in for the host's IListValuesProvider: gives the values offered for a step property in the designer.
package com.garnolor.dqc.tasks.common.listValuesProviders;

import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;

import java.util.Collection;

public interface IListValuesProvider {

    @SuppressWarnings("rawtypes")
    Collection getValues(String parameter, IProcessStepConfig step, String propertyPath);
}
