/*
 * Builds a lifecycle condition from a boolean expression over two views of the same master entity,
 * named current and new. create requires a non-empty expression, compiles it against the entity
 * under those two names, and wraps one instance of it in a private evaluator. That evaluator
 * supplies the record and the update map at evaluation time.
 */
package com.garnolor.nme.engine.model.lifecycle;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeLifeCycleConditionConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.expressions.NmeExpression;
import com.garnolor.nme.util.expressions.NmeExpressionInstance;

import java.util.Map;

/**
 * Expression based condition to evaluate row in master lifecycle.
 */
public class ExpressionCondition implements INmeLifeCycleConditionConfig {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Creates executable condition based on configuration
     * @param entity Appropriate master entity
     * @param ctx Configuration context
     * @return Condition implementation
     * @throws NmeConfigException Error in context.
     */
    public INmeLifeCycleConditionConfig.INmeLifeCycleCondition create(INmeMasterEntity entity, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotEmpty(expression, "Expression is missing in lifeCycle of entity  " + entity, ctx);
        // Both sources use the entity's layout, so the expression can refer to columns of the
        // existing record and of the incoming update by the same names. The array order ties
        // current to index 0 and new to index 1.
        NmeExpression expr = new NmeExpression(expression, new INmeEntityBase[]{entity, entity}, new String[]{"current", "new"},
                EntityColumnType.BOOLEAN, ctx);
        return new NmeExpressionCondition(expr.createInstance());
    }

    /**
     * Implementation of executable condition.
     */
    private static class NmeExpressionCondition implements INmeLifeCycleConditionConfig.INmeLifeCycleCondition {
        private final NmeExpressionInstance expression;

        /**
         * Creates condition
         * @param expression Evaluation expression
         */
        public NmeExpressionCondition(NmeExpressionInstance expression) {
            this.expression = expression;
        }

        @Override
        public boolean evaluate(INmeBatchMasterRecord current, Map<String, Object> update) {
            // Arguments follow the order fixed at compile time: the record as current, the update
            // map as new.
            Boolean result = (Boolean) expression.evaluate(new Object[]{current, update});
            // A null result counts as false, so only an explicit true passes.
            return Boolean.TRUE.equals(result);
        }
    }
}
