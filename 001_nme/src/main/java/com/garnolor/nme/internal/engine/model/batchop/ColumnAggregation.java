/*
 * Resolves and validates the configuration of one aggregated target column: the target column, the
 * aggregation, a value source that is either a source column or an expression, and an optional
 * boolean filter. The constructor checks each part against the source and target entities and
 * throws a configuration exception at the first problem. The accumulator and the copy action in
 * this package read the resulting fields directly.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.INmeValueAggregationConfig;
import com.garnolor.nme.internal.engine.model.beans.AbstractColumnBean;
import com.garnolor.nme.internal.engine.model.beans.ValueSourceBean;
import com.garnolor.nme.util.expressions.NmeExpression;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * An instance containing aggregation parameters for one column. Holds direct references to objects in target and
 * source model and also pre-created aggregation parameters. Some of the aggregations use a simple column as source,
 * others use expressions.
 */
final class ColumnAggregation {

    /**
     * Null when an expression supplies the value; after a successful construction, exactly one of
     * this field and the expression is set.
     */
    final INmeColumnBase sourceColumn;
    final INmeColumnBase targetColumn;
    final INmeValueAggregationConfig aggregator;
    final NmeExpression filterExpression;
    final NmeExpression expression;

    /**
     * The three predicates classify the value source. A column name with no expression matches
     * only the first predicate. When both are set, or neither is, the value source matches neither
     * of the first two, so the third predicate is true.
     */
    private final transient Predicate<ValueSourceBean> columnNamePresent = vs -> vs.getColumnName() != null &&
                                                                                vs.getExpression() == null;
    private final transient Predicate<ValueSourceBean> expressionPresent = vs -> vs.getColumnName() == null &&
                                                                                vs.getExpression() != null;
    private final transient Predicate<ValueSourceBean> notColumnNameXORExpression =
                                                                        vs -> columnNamePresent.or(expressionPresent)
                                                                                               .negate()
                                                                                               .test(vs);


    public ColumnAggregation(AbstractColumnBean bean, INmeConfigContext ctx, INmeEntityBase sourceType,
                             INmeEntityBase targetType) throws NmeConfigException {
        ValueSourceBean valueSource = bean.getValueSource();
        // Checked first, so a missing aggregation is reported before any column lookup.
        NmeConfigUtil.assertNotNull(valueSource.getAggregation(), "Aggregation is missing on a value source", ctx);

        // Resolved before the expression is built, because the expression takes its result type
        // from this column.
        this.targetColumn = getColumnByName(ctx, targetType, bean.getName());

        this.aggregator = valueSource.getAggregation();

        // Rejects value sources that set both a column name and an expression, or neither of them.
        if (notColumnNameXORExpression.test(valueSource)) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(),
                                         "Either column name or expression must be filled.");
        }

        // Compiled against the source entity only, with the target column's type as its result
        // type.
        this.expression = expressionPresent.test(valueSource)
                          ? new NmeExpression(valueSource.getExpression(), sourceType, targetColumn.getType(), ctx)
                          : null;

        this.sourceColumn = columnNamePresent.test(valueSource) ? getColumnByName(ctx, sourceType,
                                                                                  valueSource.getColumnName()) : null;

        // The aggregation checks the column pair itself; sourceColumn is null here when an
        // expression supplies the value.
        aggregator.validate(sourceColumn, targetColumn, ctx);

        // The filter may reference both entities through the aliases "source" and "target", and it
        // must evaluate to BOOLEAN.
        this.filterExpression = valueSource.getFilterExpression() != null
                ? new NmeExpression(valueSource.getFilterExpression(),
                                    new INmeEntityBase[] { sourceType, targetType },
                                    new String[] { "source", "target" },
                                    EntityColumnType.BOOLEAN, ctx)
                : null;
    }

    /**
     * Returns the named column or fails with a configuration error naming both the column and the
     * entity, so it never returns null.
     */
    public INmeColumnBase getColumnByName(INmeConfigContext ctx, INmeEntityBase entity, String columnName) throws
                                                                                                            NmeConfigException {
        INmeColumnBase column = entity.getColumnByName(columnName);
        NmeConfigUtil.assertNotNull(column, "Column '" + columnName + "' not found on " + entity.getName(), ctx);
        return column;
    }

    /**
     * Equality and the hash code use the same eight fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnAggregation that = (ColumnAggregation) o;
        return Objects.equals(sourceColumn, that.sourceColumn) &&
                Objects.equals(targetColumn, that.targetColumn) &&
                Objects.equals(aggregator, that.aggregator) &&
                Objects.equals(filterExpression, that.filterExpression) &&
                Objects.equals(expression, that.expression) &&
                Objects.equals(columnNamePresent, that.columnNamePresent) &&
                Objects.equals(expressionPresent, that.expressionPresent) &&
                Objects.equals(notColumnNameXORExpression, that.notColumnNameXORExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceColumn, targetColumn, aggregator, filterExpression, expression, columnNamePresent,
                            expressionPresent, notColumnNameXORExpression);
    }
}
