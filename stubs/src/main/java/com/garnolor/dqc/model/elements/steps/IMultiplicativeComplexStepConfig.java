// Stand-in for the host's IMultiplicativeComplexStepConfig: marks a step that may emit several records per input record.
package com.garnolor.dqc.model.elements.steps;

public interface IMultiplicativeComplexStepConfig {
}
