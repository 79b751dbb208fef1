// Stand-in for the host's ExpressionCompiler: compiles step expressions through the expression stand-in
// (GeneralExpressionCompiler, on commons-jexl3); the columns of the source formats are the variables.
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;

public class ExpressionCompiler implements IExpressionCompiler {

    private final IDotSourceProvider dsp;

    public ExpressionCompiler(IDotSourceProvider dsp) {
        this.dsp = dsp;
    }

    @Override
    public IExpression compile(String text, DataTypeEnum returnType) {
        IObjectSource[] sources = new IObjectSource[dsp.getFormats().length];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new SimpleObjectSource(dsp.getFormats()[i], dsp.getNames()[i]);
        }
        final IGeneralExpression ge;
        try {
            ge = GeneralExpressionCompiler.createCompiler(new SimpleObjectSourceProvider(sources))
                    .compileWithException(text, returnType);
        } catch (ExpressionConfigException e) {
            throw new IllegalArgumentException("Expression '" + text + "': " + e.getMessage(), e);
        }
        return new IExpression() {
            @Override
            public RuntimeDataType getType() {
                return ge.getType();
            }

            @Override
            public IExpressionInstance createInstance(IProcessContext ctx) {
                final IGeneralExpression.IGeneralExpressionInstance inst = ge.createInstance(new SimpleExpressionExecutionContext());
                return records -> {
                    IObject[] data = new IObject[records.length];
                    for (int i = 0; i < records.length; i++) {
                        data[i] = (IObject) records[i];
                    }
                    return inst.evaluate(data, IExpressionEvaluationContext.EMPTY);
                };
            }

            @Override
            public IExpressionInstance createInstance(IAlgorithmContext ctx) {
                return createInstance(ctx == null ? null : ctx.getProcessContext());
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
