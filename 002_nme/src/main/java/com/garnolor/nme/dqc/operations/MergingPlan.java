/*
 * Checks a merging plan for a master entity and builds a PlanMergingOperation. Unlike
 * AggregatingPlan, the grouping column comes from the consolidation rather than from a property,
 * and it is checked on the consolidation's corresponding instance entity. The plan file name, the
 * customActivityTracking flag and the optional recordFilterExpression pass through unchanged,
 * together with both entities and the context.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;

/**
 * Standard merging plan handler. The {@link #createAction(INmeMasterEntity, INmeMasterEntity.INmeMasterConsolidation, INmeConfigContext)}
 * will check the property values, the plan file existence and the grouping column existence and type, and construct {@link PlanMergingOperation}
 * executed in the plan context.
 */
public class MergingPlan implements INmeMergingOperation {
	private String planFileName;
	/**
	 * Defaults to false and is handed as-is to PlanMergingOperation.
	 */
	private boolean customActivityTracking = false;
	/**
	 * May stay null, since nothing here checks it before it is passed on.
	 */
	private String recordFilterExpression;

    public MergingPlan() {
    }

	@Override
	public INmeMergingAction createAction(
		final INmeMasterEntity entity,
		final INmeMasterEntity.INmeMasterConsolidation consolidation,
		final INmeConfigContext ctx
	) throws NmeException {
        NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
        NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);

        // The column checks below run against this instance entity, not against the master entity
        // passed in.
        final INmeInstanceEntity instanceEntity = consolidation.getCorrespondingInstanceEntity();

        final String groupingColumn = consolidation.getGroupingColumn();
        final INmeInstanceColumn grpCol = instanceEntity.getColumnByName(groupingColumn);
        NmeConfigUtil.assertNotNull(grpCol, "Grouping column '" + groupingColumn + "' not found on " + instanceEntity.getName(), ctx);
        final EntityColumnType grpColType = grpCol.getType();
        // Only LONG_INT and LONG pass here. An INTEGER or STRING grouping column, which
        // AggregatingPlan accepts, is rejected with NmeClientErrorException.
        if (grpColType != EntityColumnType.LONG_INT && grpColType != EntityColumnType.LONG) {
            throw new NmeClientErrorException("Grouping column {0}.{1} should be of type LONG, not {2}",
        		instanceEntity.getName(), groupingColumn, grpColType);
        }

        return new PlanMergingOperation(
    		planFileName,
			groupingColumn,
			customActivityTracking,
			recordFilterExpression,
			entity,
			instanceEntity,
			ctx);
	}

	public String getPlanFileName() {
		return planFileName;
	}

	public void setPlanFileName(String planFileName) {
		this.planFileName = planFileName;
	}

	public boolean isCustomActivityTracking() {
		return customActivityTracking;
	}

	public void setCustomActivityTracking(boolean customActivityTracking) {
		this.customActivityTracking = customActivityTracking;
	}

	public String getRecordFilterExpression() {
		return recordFilterExpression;
	}

	public void setRecordFilterExpression(String recordFilterExpression) {
		this.recordFilterExpression = recordFilterExpression;
	}
}
