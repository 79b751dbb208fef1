// Stand-in for the host's IExpressionCompiler: compiles the expressions of a step's properties.
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.expressions.util.IExpression;

public interface IExpressionCompiler {

    /** Compiles the text to a value of the given type (null: inferred); fails with IllegalArgumentException. */
    IExpression compile(String text, DataTypeEnum returnType);
}
