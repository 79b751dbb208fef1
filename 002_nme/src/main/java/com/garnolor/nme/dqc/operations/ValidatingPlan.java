/*
 * Turns a configured plan file name into a consolidation action that validates a given master
 * entity. Before building the action, createAction checks that the name is set and that the file
 * exists, so setPlanFileName must be called first.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.op.INmeValidateMasterOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;

public class ValidatingPlan implements INmeValidateMasterOperation {
	private String planFileName;

	@Override
	public INmeConsolidationAction createAction(INmeMasterEntity entity,
			INmeConfigContext ctx) throws NmeException {
		NmeConfigUtil.assertNotNull(planFileName,
				"planFileName property is missing", ctx);
		NmeConfigUtil.assertFileExists(planFileName,
				"Plan file {0} not found", ctx);
		// The action gets the checked file name, the entity and the context passed to
		// createAction.
		return new PlanValidatingOperation(planFileName, entity, ctx);
	}

	public String getPlanFileName() {
		return planFileName;
	}

	public void setPlanFileName(String planFileName) {
		this.planFileName = planFileName;
	}

}
