/*
 * Carries a precompiled SQL condition string together with its bound values, and exposes those
 * values as condition columns. getSqlConditionColumns wraps each stored value in an inner column
 * object. That object asks the constructor-supplied columnProvider for its filter column every
 * time getName is called, so the caller decides how a value maps to a column.
 */
package com.garnolor.nme.core.mda.api.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class MdmSqlCondition implements IMdmEntityFilter.IMdmSqlCondition {
    private final String compiledSqlCondition;
    private final Collection<MdmSqlConditionValue> sqlConditionValues;
    private final Function<MdmSqlConditionValue, IMdmFilterColumn> columnProvider;

    public MdmSqlCondition(String compiledSqlCondition,
                           Collection<MdmSqlConditionValue> sqlConditionValues,
                           Function<MdmSqlConditionValue, IMdmFilterColumn> columnProvider) {
        this.compiledSqlCondition = compiledSqlCondition;
        this.sqlConditionValues = sqlConditionValues;
        this.columnProvider = columnProvider;
    }

    @Override
    public String getCompiledSqlCondition() {
        return this.compiledSqlCondition;
    }

    @Override
    public List<IMdmEntityFilter.IMdmSqlConditionColumn> getSqlConditionColumns() {
        ArrayList<IMdmEntityFilter.IMdmSqlConditionColumn> sqlConditionColumns = new ArrayList<>();
        // Order follows the iteration order of the stored collection. The list is built anew on
        // each call, so changing it leaves this condition's values untouched.
        this.sqlConditionValues.stream().map(MdmSqlConditionColumn::new).forEach(sqlConditionColumns::add);
        return sqlConditionColumns;
    }

    private class MdmSqlConditionColumn implements IMdmEntityFilter.IMdmSqlConditionColumn {

        /**
         * The value being wrapped; getValue reads it directly and getName passes it to the outer
         * columnProvider.
         */
        private final MdmSqlConditionValue sqlConditionValue;

        @Override
        public Object getValue() {
            return this.sqlConditionValue.getValue();
        }

        @Override
        public IMdmFilterColumn getName() {
            return MdmSqlCondition.this.columnProvider.apply(this.sqlConditionValue);
        }

        public MdmSqlConditionColumn(MdmSqlConditionValue sqlConditionValue) {
            this.sqlConditionValue = sqlConditionValue;
        }
    }
}
