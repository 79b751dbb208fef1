package com.garnolor.nme.core.model.op;

/**
 * Provides capability to evaluate an instantiated expression.
 */
public interface INmeExpressionInstance {

  /**
   * Evaluate the expression instance for given input values.
   *
   * @param values input values
   * @return value
   */
  Object evaluate(Object... values);

}
