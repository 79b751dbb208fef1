// Stand-in for the host's IExpressionEvaluationContext: the context an expression is evaluated in.
package com.garnolor.dqc.expressions.model.util;

/**
 * Context of expression evaluation.
 */
public interface IExpressionEvaluationContext {

    /** Context without variables. */
    IExpressionEvaluationContext EMPTY = new IExpressionEvaluationContext() {
    };
}
