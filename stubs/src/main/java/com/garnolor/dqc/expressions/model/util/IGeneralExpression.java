// Stand-in for the host's IGeneralExpression: a compiled expression of a known result type; its instances evaluate it over records.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.IObject;

/**
 * A compiled expression.
 */
public interface IGeneralExpression {

    /**
     * Type of the values the expression yields.
     */
    RuntimeDataType getType();

    /**
     * Creates an evaluator of the expression, for use by one thread.
     */
    IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx);

    /**
     * Walks the expression tree.
     */
    void acceptVisitor(IExpressionTreeVisitor visitor);

    /**
     * Evaluator of a compiled expression.
     */
    interface IGeneralExpressionInstance {

        /**
         * Evaluates the expression; {@code data[i]} is the record of the i-th source of the compiler.
         */
        Object evaluate(IObject[] data, IExpressionEvaluationContext ctx);
    }
}
