// Stand-in for the host's workflow task execution context: services come from the server's service registry (the
// workflow's own variables answer IEwfVariableSupport), semi-expressions are evaluated through the expression
// stand-in (GeneralExpressionCompiler, on commons-jexl3) with the workflow variables as its variables, and the task
// variables the task sets are kept for the workflow.
package com.garnolor.adt.runtime;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.SemiExpressionDescriptor;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectFormat;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EwfTaskExecutionContext implements IEwfTaskExecutionContext, IEwfVariableSupport {

    private final ServiceRegistry services;
    private final Map<String, VarValue> variables;
    private final Map<String, VarValue> taskVariables = Collections.synchronizedMap(new LinkedHashMap<>());

    public EwfTaskExecutionContext(ServiceRegistry services, Map<String, VarValue> variables) {
        this.services = services;
        this.variables = new LinkedHashMap<>(variables);
    }

    @Override
    public Object getService(Class<?> serviceClass) {
        if (serviceClass == IEwfVariableSupport.class) {
            return this;
        }
        return services.findService(serviceClass);
    }

    @Override
    public VarValue getVariableValue(String name) {
        return variables.get(name);
    }

    @Override
    public String evaluateEwfSemiExpressionToString(String semiExpression, boolean nullable) {
        if (semiExpression == null) {
            return null;
        }
        SemiExpressionDescriptor desc = SemiExpressionDescriptor.parse(semiExpression);
        if (!desc.isValid()) {
            throw new IllegalArgumentException("Invalid semi-expression '" + semiExpression + "': " + desc.getError());
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < desc.getParts().size(); i++) {
            String part = desc.getParts().get(i);
            if (desc.isExpression(i)) {
                Object value = evaluate(part);
                sb.append(value == null ? "" : value);
            } else {
                sb.append(part);
            }
        }
        return sb.length() == 0 && nullable ? null : sb.toString();
    }

    /**
     * Evaluates one expression over a record holding the workflow variables (Long values as LONG, others as
     * STRING).
     */
    private Object evaluate(String expression) {
        List<ObjectAttributeInfo> columns = new ArrayList<>();
        for (Map.Entry<String, VarValue> e : variables.entrySet()) {
            boolean number = e.getValue() != null && e.getValue().getValue() instanceof Long;
            columns.add(new ObjectAttributeInfo(e.getKey(), RuntimeDataType.valueOf(number ? DataTypeEnum.LONG : DataTypeEnum.STRING)));
        }
        SimpleObjectFormat format = new SimpleObjectFormat(columns.toArray(new ObjectAttributeInfo[0]));
        IObject record = format.createNewObject();
        for (Map.Entry<String, VarValue> e : variables.entrySet()) {
            format.createBinding(e.getKey()).set(record, e.getValue() == null ? null : e.getValue().getValue());
        }
        try {
            return GeneralExpressionCompiler
                    .createCompiler(new SimpleObjectSourceProvider(new IObjectSource[] { new SimpleObjectSource(format, null) }))
                    .compileWithException(expression, DataTypeEnum.STRING)
                    .createInstance(new SimpleExpressionExecutionContext())
                    .evaluate(new IObject[] { record }, IExpressionEvaluationContext.EMPTY);
        } catch (ExpressionConfigException e) {
            throw new IllegalArgumentException("Expression '" + expression + "': " + e.getMessage(), e);
        }
    }

    @Override
    public void setTaskVariable(String name, VarValue value) {
        taskVariables.put(name, value);
    }

    /**
     * The task variables set so far, by name.
     */
    public Map<String, VarValue> getTaskVariables() {
        return new LinkedHashMap<>(taskVariables);
    }
}
