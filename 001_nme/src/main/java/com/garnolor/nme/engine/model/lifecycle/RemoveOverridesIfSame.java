/*
 * Configures a lifecycle step that removes a column's override when the override equals the new
 * value from the update. create first records a deprecation notice in the configuration context,
 * then resolves the columns. A null list becomes all master-origin output columns, and a given
 * list is checked for existence and MASTER origin. Unlike RemoveOverrides, derived columns are not
 * filtered by whether they are directly overrideable. The resolved names feed a private lifecycle
 * that checks each column on its own.
 */
package com.garnolor.nme.engine.model.lifecycle;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.List;
import java.util.Map;

/**
 * Removing overrides, which are directly equals to new value. All master columns are used when none are configured.
 * @deprecated Use {@link RemoveOverrides}
 */
@Deprecated
public class RemoveOverridesIfSame implements INmeMasterLifeCycleConfig  {
    private String[] columns;

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    /**
     * Creates executable lifecycle based on configuration
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Lifecycle implementation
     * @throws NmeConfigException Error in context.
     */
    @Override
    public INmeMasterLifeCycleConfig.INmeMasterLifeCycle create(INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        // Recorded on every call to create, before any validation, so the notice appears even when
        // the configuration is otherwise valid.
        ctx.addConfigProblem(getClass() + " is deprecated. Use " + RemoveOverrides.class.getName());
        if (columns == null) {
            List<INmeMasterColumn> columnsMerge = NmeModelUtil.locateOutputColumns(entity, MasterColumnOrigin.MASTER);
            // The resolved names are stored back into the field, so a later create call validates
            // them as a configured list.
            columns = columnsMerge.stream().map(IMdmFilterColumn::getName).toArray(String[]::new);
        } else {
            for (String columnName : columns) {
                INmeMasterColumn column = entity.getColumnByName(columnName);
                NmeConfigUtil.assertNotNull(column, "Column '" + columnName + "' does not exist on entity  " + entity, ctx);
                NmeConfigUtil.assertTrue(column.getOrigin() == MasterColumnOrigin.MASTER,
                        "Column '" + column + "' has not origin " + MasterColumnOrigin.MASTER, ctx);
            }
        }
        return new NmeRemoveOverridesIfSame(columns);
    }

    /**
     * Implementation of executable lifecycle.
     */
    private static class NmeRemoveOverridesIfSame implements INmeMasterLifeCycleConfig.INmeMasterLifeCycle {
        private final String[] columnNames;

        /**
         * Creates lifecycle.
         * @param columnNames Columns to check, each on its own.
         */
        public NmeRemoveOverridesIfSame(String[] columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public void update(INmeBatchMasterRecord current, Map<String, Object> update) {
            // Records without overrides are skipped entirely.
            if (current.hasOverride()) {
                for (String columnName : columnNames) {
                    NmeOverrideValue override = current.getOverride(columnName);
                    Object newValue = update.get(columnName);
                    // Removal needs an existing override whose value equals the new one. For
                    // example, override 10 with new value 10 removes it, while new value 12 keeps
                    // it.
                    if (override != null && ObjectUtils.objectsEqual(override.getOverrideValue(), newValue)) {
                        // Later columns are still checked after a removal, since each column is
                        // decided independently.
                        current.removeOverride(columnName);
                    }
                }
            }
        }
    }
}
