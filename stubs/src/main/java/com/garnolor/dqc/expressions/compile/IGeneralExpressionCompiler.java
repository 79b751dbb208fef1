// Stand-in for the host's IGeneralExpressionCompiler: compiles expression text over the columns of its sources.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Expression compiler bound to a set of sources.
 */
public interface IGeneralExpressionCompiler {

    /**
     * Compiles an expression whose type is inferred from its text.
     */
    IGeneralExpression compileWithException(String expression) throws ExpressionConfigException;

    /**
     * Compiles an expression yielding values of the given type.
     */
    IGeneralExpression compileWithException(String expression, DataTypeEnum resultType) throws ExpressionConfigException;
}
