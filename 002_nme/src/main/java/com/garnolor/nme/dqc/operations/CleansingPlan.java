package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.op.INmeCleansingOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;

/**
 * Standard cleansing plan handler. The {@link #createAction(INmeInstanceEntity, INmeConfigContext)} will check the existence
 * of the plan file, the rest is handled by {@link PlanCleansingOperation}
 */
public class CleansingPlan implements INmeCleansingOperation {
	private String planFileName;
	
	public CleansingPlan() {
	}

	/**
	 * Fails on a missing planFileName or plan file before the operation is constructed, so errors
	 * surface at configuration time rather than during execution.
	 */
	public INmeConsolidationAction createAction(final INmeInstanceEntity entity, final INmeConfigContext ctx) throws NmeException {
		NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
		NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);
		
		return new PlanCleansingOperation(planFileName, entity, ctx);
	}

	public String getPlanFileName() {
		return planFileName;
	}

	public void setPlanFileName(String planFileName) {
		this.planFileName = planFileName;
	}
}
