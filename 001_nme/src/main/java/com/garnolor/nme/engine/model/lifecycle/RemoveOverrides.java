/*
 * Configures a lifecycle step that removes per-column overrides from a master record when a
 * column's condition holds. Either a list of column beans is given, each choosing ifSame,
 * ifChanged or a boolean expression, or the list is left null. In that case exactly one of the
 * allColumns flags must be set, and it expands into one bean per directly overrideable
 * master-origin column. create validates this configuration, createEvaluator turns each bean into
 * a column paired with a condition, and the private lifecycle applies those pairs to each record
 * with its update map.
 */
package com.garnolor.nme.engine.model.lifecycle;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.expressions.NmeExpression;
import com.garnolor.nme.util.expressions.NmeExpressionInstance;

import java.util.List;
import java.util.Map;

/**
 * Overrides removing based on given criterium
 */
public class RemoveOverrides implements INmeMasterLifeCycleConfig  {
    /**
     * Null means the beans are derived from the allColumns flags; create stores the derived beans
     * back into this field.
     */
    private ColumnBean[] columns;
    private boolean allColumnsIfSame;
    private boolean allColumnsIfChanged;

    public ColumnBean[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnBean[] columns) {
        this.columns = columns;
    }

    public boolean isAllColumnsIfSame() {
        return allColumnsIfSame;
    }

    public void setAllColumnsIfSame(boolean allColumnsIfSame) {
        this.allColumnsIfSame = allColumnsIfSame;
    }

    public boolean isAllColumnsIfChanged() {
        return allColumnsIfChanged;
    }

    public void setAllColumnsIfChanged(boolean allColumnsIfChanged) {
        this.allColumnsIfChanged = allColumnsIfChanged;
    }

    /**
     * Creates executable lifecycle based on configuration
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Lifecycle implementation
     * @throws NmeConfigException Error in context.
     */
    public INmeMasterLifeCycleConfig.INmeMasterLifeCycle create(INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        if (columns == null) {
            // XOR demands exactly one flag. Both false gives false ^ false = false, and both true
            // gives true ^ true = false, so only a single true flag passes.
            NmeConfigUtil.assertTrue(allColumnsIfSame ^ allColumnsIfChanged,
                    "When there are no column configured, exactly one of allColumnsIfChanged, allColumnsIfSame must be true", ctx);
            List<INmeMasterColumn> columnsMerge = NmeModelUtil.locateOutputColumns(entity, MasterColumnOrigin.MASTER);
            // Columns that cannot be overridden directly are dropped. Each bean copies the two
            // flags, so exactly one of ifSame and ifChanged is true, as createEvaluator later
            // requires.
            columns = columnsMerge.stream()
                    .filter(column -> entity.isColumnDirectlyOverrideable(column.getName()))
                    .map(column -> new ColumnBean(column.getName(), allColumnsIfSame, allColumnsIfChanged))
                    .toArray(ColumnBean[]::new);
        } else {
            // With an explicit list, conditions come only from each bean, so neither global flag
            // may be set.
            NmeConfigUtil.assertTrue(allColumnsIfSame == false && allColumnsIfChanged == false,
                    "If columns are configured, nor allColumnsIfChanged nor allColumnsIfSame can be true", ctx);
            for (ColumnBean columnBean : columns) {
                INmeMasterColumn column = entity.getColumnByName(columnBean.getName());
                NmeConfigUtil.assertNotNull(column, "Column '" + columnBean + "' does not exist on entity  " + entity, ctx);
                // Each listed column must exist, be directly overrideable and have MASTER origin,
                // matching the filter used for derived columns.
                NmeConfigUtil.assertTrue(entity.isColumnDirectlyOverrideable(columnBean.name),
                        "Column '" + columnBean.name + "' is not directly overridable  " + entity, ctx);
                NmeConfigUtil.assertTrue(column.getOrigin() == MasterColumnOrigin.MASTER,
                        "Column '" + column + "' has not origin " + MasterColumnOrigin.MASTER, ctx);
            }
        }
        // Evaluators keep the bean order, and each expression is compiled here once rather than
        // per record.
        ColumnWithCondition[] conditions = new ColumnWithCondition[columns.length];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = createEvaluator(columns[i], entity, ctx);
        }
        return new NmeRemoveOverrides(conditions);
    }

    /**
     * Removes the override when the overriding value already equals the new value, for example
     * override 10 with new value 10.
     */
    private static final Condition IF_SAME = (override, newValue, current, update) -> ObjectUtils.objectsEqual(override.getOverrideValue(), newValue);
    /**
     * Removes the override when the new value differs from the value the override replaced. For
     * example, original 5 with new value 7 removes it, while new value 5 keeps it.
     */
    private static final Condition IF_CHANGED = (override, newValue, current, update) -> !ObjectUtils.objectsEqual(override.getOriginalValue(), newValue);

    /**
     * Condition to remove override of given column. Gets the override, the new value, the current record and the update.
     */
    @FunctionalInterface
    private interface Condition {
        /**
         * All four arguments are passed so that the fixed comparisons and expression conditions
         * share one shape; each uses only part of them.
         */
        boolean evaluate(NmeOverrideValue override, Object newValue, INmeBatchMasterRecord current, Map<String, Object> update);
    }


    /**
     * Pairs a column name with the condition that decides whether its override is removed. The
     * lifecycle reads both fields directly.
     */
    private static class ColumnWithCondition {

        private final String columnName;
        private final Condition condition;

        /**
         * Creates column with condition to check.
         * @param columnName Column to check.
         * @param condition Condition to check.
         */
        public ColumnWithCondition(String columnName, Condition condition) {
            this.columnName = columnName;
            this.condition = condition;
        }
    }

    /**
     * Creates condition to check column override
     * @param bean Configuration bean
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Conditional checker for appropriate column
     * @throws NmeConfigException Error in configuration context.
     */
    private ColumnWithCondition createEvaluator(ColumnBean bean, INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        // An expression takes precedence over the flags, and both flags must then be false.
        if (bean.getExpression() != null) {
            NmeConfigUtil.assertTrue(!bean.isIfChanged() && !bean.isIfSame(), "If expression is defined, nor ifChanged nor ifSame can be true", ctx);
            return new ColumnWithCondition(bean.getName(), createExpression(bean.getExpression(), entity, ctx));
        } else {
            // Without an expression, exactly one flag must be true, as in the beans that create
            // derives.
            NmeConfigUtil.assertTrue(bean.isIfChanged() ^ bean.isIfSame(), "Exactly one of ifChanged, ifSame must be true", ctx);
            if (bean.isIfChanged()) {
                return new ColumnWithCondition(bean.getName(), IF_CHANGED);
            } else if (bean.isIfSame()) {
                return new ColumnWithCondition(bean.getName(), IF_SAME);
            }
        }
        // Reached only when both flags are false and the assertion above did not end the method.
        throw new NmeConfigException(ctx, "Cannot create column condition for " + entity + " column " + bean.getName());
    }

    /**
     * Compiles the expression once, with current and new bound to the record and the update map.
     * The override and new-value arguments are ignored, and a null result means the override is
     * kept.
     */
    private static Condition createExpression(String expression, INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        NmeExpression nmeExpr = new NmeExpression(expression, new INmeEntityBase[]{entity, entity}, new String[]{"current", "new"},
                EntityColumnType.BOOLEAN, ctx);
        NmeExpressionInstance expressionInstance = nmeExpr.createInstance();
        return (override, newValue, current, update) -> {
            Boolean result = (Boolean) expressionInstance.evaluate(new Object[]{current, update});
            return result != null && result;
        };
    }


    private static class NmeRemoveOverrides implements INmeMasterLifeCycleConfig.INmeMasterLifeCycle {
        private final ColumnWithCondition[] conditions;

        /**
         * Creates lifecycle phase with given conditions.
         * @param columns List of columns with the condition to check for removing their override
         */
        public NmeRemoveOverrides(ColumnWithCondition[] columns) {
            this.conditions = columns;
        }

        @Override
        public void update(INmeBatchMasterRecord current, Map<String, Object> update) {
            // Records without overrides skip every column check.
            if (current.hasOverride()) {
                for (ColumnWithCondition condition : conditions) {
                    NmeOverrideValue override = current.getOverride(condition.columnName);
                    // Columns with no override are skipped. A column missing from the update map
                    // gives a null new value.
                    if (override != null) {
                        Object newValue = update.get(condition.columnName);
                        if (condition.condition.evaluate(override, newValue, current, update)) {
                            // Each column is decided and removed on its own, so one record can
                            // lose some overrides and keep others.
                            current.removeOverride(condition.columnName);
                        }
                    }
                }
            }
        }
    }

    /**
    * Specification of conditions to check for removing overrides
     */
    public static class ColumnBean {
        private String name;
        private boolean ifSame;
        private boolean ifChanged;
        /**
         * When set, createEvaluator uses this expression and requires both flags to be false.
         */
        private String expression;

        /**
         * Leaves the name and expression null and both flags false until setters fill them.
         */
        public ColumnBean() {
        }

        /**
         * Creates bean of column with given type of overrides to remove
         * @param name Column name
         * @param ifSame If override same as new value
         * @param ifChanged If new value different from original value
         */
        public ColumnBean(String name, boolean ifSame, boolean ifChanged) {
            // Used by create for derived columns; no expression is set, so createEvaluator chooses
            // by the flags.
            this.name = name;
            this.ifSame = ifSame;
            this.ifChanged = ifChanged;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isIfSame() {
            return ifSame;
        }

        public void setIfSame(boolean ifSame) {
            this.ifSame = ifSame;
        }

        public boolean isIfChanged() {
            return ifChanged;
        }

        public void setIfChanged(boolean ifChanged) {
            this.ifChanged = ifChanged;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }
    }

}
