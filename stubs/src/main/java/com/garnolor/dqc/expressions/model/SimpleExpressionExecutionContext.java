// Stand-in for the host's SimpleExpressionExecutionContext: the execution context expression instances are created in (no global variables).
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

/**
 * Execution context without global variables.
 */
public class SimpleExpressionExecutionContext implements IExpressionExecutionContext {
}
