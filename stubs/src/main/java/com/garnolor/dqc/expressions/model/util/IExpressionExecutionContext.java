// Stand-in for the host's IExpressionExecutionContext: the context an expression is evaluated in.
package com.garnolor.dqc.expressions.model.util;

/**
 * Context of expression evaluation.
 */
public interface IExpressionExecutionContext {
}
