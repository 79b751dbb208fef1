// Stand-in for the host's ColumnValue: the expression tree node that reads one column of one source.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Reference to a column of a source; its value is the column's value in the source's record.
 */
public class ColumnValue implements IGeneralExpression {

    private final IObjectSource dataSource;
    private final int sourceIndex;
    private final String columnName;
    private final RuntimeDataType type;
    private final IObjectAttributeAccessor accessor;

    /**
     * @param dataSource  the source the column belongs to
     * @param sourceIndex position of the source's record among the records an expression is evaluated on
     * @param columnName  the column's name as its format spells it
     * @param type        the column's type
     */
    public ColumnValue(IObjectSource dataSource, int sourceIndex, String columnName, RuntimeDataType type) {
        this.dataSource = dataSource;
        this.sourceIndex = sourceIndex;
        this.columnName = columnName;
        this.type = type;
        this.accessor = dataSource.getRecordFormat().createBinding(columnName);
    }

    public IObjectSource getDataSource() {
        return dataSource;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Reads the column's value out of the records of an evaluation; a missing record reads as null.
     */
    public Object getValue(IObject[] data) {
        IObject rec = sourceIndex < data.length ? data[sourceIndex] : null;
        return rec == null ? null : accessor.get(rec);
    }

    @Override
    public RuntimeDataType getType() {
        return type;
    }

    @Override
    public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx) {
        return (data, evalCtx) -> getValue(data);
    }

    @Override
    public void acceptVisitor(IExpressionTreeVisitor visitor) {
        visitor.visitPreorder(this);
        visitor.visitPostorder(this);
    }
}
