/*
 * Configures a lifecycle step that clears a record's master flag (its nature) once every
 * configured condition agrees. create turns each condition configuration into its executable form
 * in the configured order. The private lifecycle then checks those conditions against the current
 * record and the incoming update.
 */
package com.garnolor.nme.engine.model.lifecycle;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeLifeCycleConditionConfig;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.Map;

/**
 * Losing ownership (master flag) when all configured conditions hold.
 */
public class LoseOwnership implements INmeMasterLifeCycleConfig {
    private INmeLifeCycleConditionConfig[] conditions = null;

    public INmeLifeCycleConditionConfig[] getConditions() {
        return conditions;
    }

    public void setConditions(INmeLifeCycleConditionConfig[] conditions) {
        this.conditions = conditions;
    }

    /**
     * Creates executable lifecycle based on configuration
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Lifecycle implementation
     * @throws NmeConfigException Error in context.
     */
    public INmeMasterLifeCycle create(INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(conditions, "LifeCycle conditions are missing on entity " + entity, ctx);
        // An empty array is rejected as well as a null one. With no conditions, the loop in update
        // would pass vacuously and every flagged record would lose ownership.
        NmeConfigUtil.assertTrue(conditions.length > 0, "LifeCycle conditions are missing on entity " + entity, ctx);
        INmeLifeCycleConditionConfig.INmeLifeCycleCondition[] conditionsImpl = new INmeLifeCycleConditionConfig.INmeLifeCycleCondition[conditions.length];
        for (int i = 0; i < conditions.length; i++) {
            // Each condition resolves its own columns or expression against the same entity and
            // context, so those checks run here, before any record is processed.
            conditionsImpl[i] = conditions[i].create(entity, ctx);
        }
        return new NmeLoseOwnership(conditionsImpl);
    }

    /**
     * Implementation of executable lifecycle.
     */
    private static class NmeLoseOwnership implements INmeMasterLifeCycleConfig.INmeMasterLifeCycle {
        private final INmeLifeCycleConditionConfig.INmeLifeCycleCondition[] conditions;

        /**
         * Creates lifecycle.
         * @param conditions Conditions to check. All have to pass.
         */
        private NmeLoseOwnership(INmeLifeCycleConditionConfig.INmeLifeCycleCondition[] conditions) {
            this.conditions = conditions;
        }

        @Override
        public void update(INmeBatchMasterRecord current, Map<String, Object> update) {
            // Records whose flag is already false are left untouched, and no condition is
            // evaluated for them.
            if (current.getNature()) {
                for (INmeLifeCycleConditionConfig.INmeLifeCycleCondition condition : conditions) {
                    // The first failing condition ends the check and leaves the flag set; later
                    // conditions are not evaluated.
                    if (!condition.evaluate(current, update)) {
                        return;
                    }
                }
                // Only a flagged record for which every condition returned true reaches this line.
                current.setNature(false);
            }
        }
    }
}
