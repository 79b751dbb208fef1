// Stand-in for the host's column assignment step (kind "assign"): each <assign column type expression/> sets
// a column from an expression over the input record (compiled by the expression stand-in; the input columns
// are its variables). A new column is appended to the input columns, an existing one keeps its place.
package com.garnolor.dqc.tasks.common.usersteps;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumnAssignStep extends SimpleStepConfig {

    private final List<String[]> assigns = new ArrayList<>();

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        for (PlanElement a : element.children("assign")) {
            PlanElement.type(a.attr("type", "STRING"));
            assigns.add(new String[] {a.required("column"), a.attr("type", "STRING").toUpperCase(), a.required("expression")});
        }
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) throws InvalidConfigException {
        return appendColumns(inputFormat, assigns);
    }

    /** Every expression must compile over the input columns to its column's type. */
    @Override
    public void validate(IRecordFormat inputFormat, ModelMessages messages) {
        if (inputFormat == null) {
            return;
        }
        for (String[] a : assigns) {
            try {
                compile(inputFormat, a);
            } catch (IllegalArgumentException e) {
                messages.addMessage(Severity.ERROR, "plan.assign.expression", new Object[] {a[2], e.getMessage()}, getId());
            }
        }
    }

    private IExpression compile(IRecordFormat inputFormat, String[] a) {
        return new ExpressionCompiler(DotSourceProvider.getDSPForFormat(inputFormat)).compile(a[2], DataTypeEnum.valueOf(a[1]));
    }

    @Override
    public IRuntimeStep createRuntime(final IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        final IRecordFormat outFmt = outputFormats.get("out");
        final List<IExpression> expressions = new ArrayList<>();
        final List<Binding> bindings = new ArrayList<>();
        for (String[] a : assigns) {
            expressions.add(compile(inputFormat, a));
            bindings.add(outFmt.createBinding(a[0], AccessMode.WRITE));
        }
        final IRecordFormat.IOneWayRecordConverter conv = inputFormat.createConverter(outFmt);
        return (in, outs, ctx) -> {
            List<IExpression.IExpressionInstance> inst = new ArrayList<>();
            for (IExpression e : expressions) {
                inst.add(e.createInstance(ctx));
            }
            QueueBatcher out = new QueueBatcher(outs.get("out"), 100);
            IRecord[] batch;
            while ((batch = in.getBatch()) != null) {
                for (IRecord rec : batch) {
                    IRecord o = conv.convert(rec);
                    for (int i = 0; i < inst.size(); i++) {
                        bindings.get(i).set(o, inst.get(i).evaluate(new IRecord[] {rec}));
                    }
                    out.addRecord(o);
                }
            }
            out.flush();
        };
    }
}
