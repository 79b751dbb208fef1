/*
 * Builds a lifecycle condition that holds only when every chosen master column of the current
 * record equals the matching value in an update map. create either takes the configured column
 * names, checking that each exists and has MASTER origin, or, when none are configured, uses all
 * output columns of MASTER origin. The resolved names go to a private evaluator that compares them
 * one by one.
 */
package com.garnolor.nme.engine.model.lifecycle;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeLifeCycleConditionConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * Condition true if and only if all specified or all columns equal to state in external source.
 */
public class ColumnsEqualCondition implements INmeLifeCycleConditionConfig {
    private String[] columns;

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    /**
     * Creates executable condition based on configuration
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Condition implementation
     * @throws NmeConfigException Error in context.
     */
    public INmeLifeCycleConditionConfig.INmeLifeCycleCondition create(INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        // A null list means all master-origin output columns. The resolved names are stored back
        // into the field, so later calls to create take the configured-list branch and validate
        // them instead of recomputing them.
        if (columns == null) {
            List<INmeMasterColumn> columnsMerge = NmeModelUtil.locateOutputColumns(entity, MasterColumnOrigin.MASTER);
            columns = columnsMerge.stream().map(IMdmFilterColumn::getName).toArray(String[]::new);
        } else {
            for (String columnName : columns) {
                INmeMasterColumn column = entity.getColumnByName(columnName);
                NmeConfigUtil.assertNotNull(column, "Column '" + columnName + "' does not exist on entity  " + entity, ctx);
                NmeConfigUtil.assertTrue(column.getOrigin() == MasterColumnOrigin.MASTER,
                        "Column '" + column + "' has not origin " + MasterColumnOrigin.MASTER, ctx);
            }
        }
        return new NmeColumnsEqualCondition(columns);
    }

    /**
     * Implementation of executable condition.
     */
    private static class NmeColumnsEqualCondition implements INmeLifeCycleConditionConfig.INmeLifeCycleCondition {
        private final String[] columnNames;

        /**
         * Creates condition
         * @param columnNames Columns to check
         */
        public NmeColumnsEqualCondition(String[] columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public boolean evaluate(INmeBatchMasterRecord current, Map<String, Object> update) {
            for (String columnName : columnNames) {
                Object currentValue = current.getValue(columnName);
                Object newValue = update.get(columnName);
                // Null-safe equality: a column missing from the update map reads as null. For
                // example, current value A with no key in the update fails, and the loop stops at
                // the first mismatch.
                if (!ObjectUtils.equals(currentValue, newValue)) {
                    return false;
                }
            }
            // Reached when all columns match, including when the resolved list is empty.
            return true;
        }
    }
}
