// Stand-in for the host's IExpression: an expression of a step compiled over its record formats.
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;

public interface IExpression {

    RuntimeDataType getType();

    IExpressionInstance createInstance(IProcessContext ctx);

    IExpressionInstance createInstance(IAlgorithmContext ctx);

    /** Evaluator of an expression, for one thread. */
    interface IExpressionInstance {

        /** The value over the records, one per source of the compiler, in order. */
        Object evaluate(IRecord[] records);
    }
}
