/*
 * Checks the configured plan file and grouping column against the given instance entity, then
 * builds a PlanAggregatingOperation from the plan file name, the entity, the column name and the
 * context. Both properties are filled through the bean setters before createAction is called. They
 * are checked in order, so the column name is confirmed present before it is looked up and the
 * column before its type is read.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.op.INmeAggregatingOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;

public class AggregatingPlan implements INmeAggregatingOperation {
    /**
     * Path of the plan file. Its presence and the file's existence are checked in createAction,
     * not in the setter.
     */
    private String planFileName;
    private String groupingColumn;

    @Override
    public INmeAggregationAction createAction(final INmeInstanceEntity entity, final INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
        NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);

        NmeConfigUtil.assertNotNull(groupingColumn, "groupingColumn property is missing", ctx);
        final INmeInstanceColumn gc = entity.getColumnByName(groupingColumn);
        NmeConfigUtil.assertNotNull(gc, "Grouping column '" + groupingColumn + "' not found on " + entity.getName(), ctx);
        final EntityColumnType gcType = gc.getType();
        // Only INTEGER, LONG_INT, LONG and STRING grouping columns pass. Any other type ends in
        // NmeClientErrorException, which names the entity, the column and the actual type.
        if (gcType != EntityColumnType.INTEGER && gcType != EntityColumnType.LONG_INT
            && gcType != EntityColumnType.LONG && gcType != EntityColumnType.STRING) {
            throw new NmeClientErrorException("Grouping column {0}.{1} should be of type LONG, not {2}",
                    entity.getName(), groupingColumn, gcType);
        }

        return new PlanAggregatingOperation(planFileName, entity, groupingColumn, ctx);
    }

    public String getPlanFileName() {
        return planFileName;
    }

    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }

    public String getGroupingColumn() {
        return groupingColumn;
    }

    public void setGroupingColumn(String groupingColumn) {
        this.groupingColumn = groupingColumn;
    }
}
