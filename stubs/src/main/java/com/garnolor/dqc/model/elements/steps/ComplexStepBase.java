// Stand-in for the host's ComplexStepBase: base of the running parts of complex steps.
package com.garnolor.dqc.model.elements.steps;

public abstract class ComplexStepBase implements IComplexStep {
}
