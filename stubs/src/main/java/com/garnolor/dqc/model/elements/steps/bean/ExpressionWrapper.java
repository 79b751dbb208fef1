// Stand-in for the host's ExpressionWrapper: the text of an expression property of a step, compiled with the
// compiler the step gives for the property's path (the step's input columns by default).
package com.garnolor.dqc.model.elements.steps.bean;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.function.Function;

public class ExpressionWrapper {

    private final String text;
    private final Function<String, IExpressionCompiler> compilers;
    private final String propertyPath;

    /**
     * @param text         the expression
     * @param compilers    gives the compiler for a property path (the owning step's getCompilerFor)
     * @param propertyPath the path of the property, e.g. /search[0]/expression
     */
    public ExpressionWrapper(String text, Function<String, IExpressionCompiler> compilers, String propertyPath) {
        this.text = text;
        this.compilers = compilers;
        this.propertyPath = propertyPath;
    }

    /** Compiles with the inferred type; null when the text does not compile. */
    public IExpression compile() {
        try {
            return compile(null);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    /** Compiles to the given type; a text that does not compile fails with IllegalArgumentException. */
    public IExpression compile(DataTypeEnum type) {
        IExpressionCompiler compiler = compilers.apply(propertyPath);
        if (compiler == null) {
            throw new IllegalStateException("No expression compiler for " + propertyPath);
        }
        return compiler.compile(text, type);
    }

    @Override
    public String toString() {
        return text;
    }
}
