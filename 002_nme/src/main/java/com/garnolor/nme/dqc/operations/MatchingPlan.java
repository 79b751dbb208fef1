/*
 * Keeps a legacy matching configuration loadable. Both createAction overloads throw
 * UnsupportedOperationException naming MduMatchingPlan, while getMatchings still reports one fixed
 * matching definition. The plan file, identify plan file and enableIdentify properties are only
 * stored and returned. No other code here reads them.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.dqc.mdu.MduMatchingPlan;

/**
 * Legacy matching plan operation. Creating an action is no longer supported, {@link MduMatchingPlan} is to be used
 * instead.
 */
public class MatchingPlan implements INmeMatchingOperation {
    /**
     * Single-element array shared by all instances. Every getMatchings call returns this same
     * array object.
     */
    private static final INmeMatchingColumns[] MATCHING_COLUMNS = new INmeMatchingColumns[] { new OldMatchingColumns() };

    private String planFileName;
    private String identifyPlanFileName;
    /**
     * Defaults to true when the property is never set.
     */
    private boolean enableIdentify = true;

    public INmeConsolidationAction createAction(final INmeInstanceEntity type, final INmeConfigContext ctx)  {
        throw new UnsupportedOperationException(getClass().getName() + " is no longer supported. Use " + MduMatchingPlan.class.getName());
    }

    public INmeConsolidationAction createAction(final INmeMasterEntity entity, final INmeConfigContext ctx)  {
        throw new UnsupportedOperationException(getClass().getName() + " is no longer supported. Use " + MduMatchingPlan.class.getName());
    }

    public INmeMatchingColumns[] getMatchings() {
        return MATCHING_COLUMNS;
    }

    public String getPlanFileName() {
        return planFileName;
    }

    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }

    public String getIdentifyPlanFileName() {
        return identifyPlanFileName;
    }

    public void setIdentifyPlanFileName(String identifyPlanFileName) {
        this.identifyPlanFileName = identifyPlanFileName;
    }

    public boolean isEnableIdentify() {
        return enableIdentify;
    }

    public void setEnableIdentify(boolean enableIdentify) {
        this.enableIdentify = enableIdentify;
    }

    @Deprecated
    private static class OldMatchingColumns implements INmeMatchingColumns {
        @Override
        public String getName() {
            return "unification";
        }

        @Override
        public String getMasterIdColumn() {
            return "master_id";
        }

        @Override
        public String getMatchRuleNameColumn() {
            return null;
        }

        @Override
        public String getMatchQualityColumn() {
            return null;
        }

        @Override
        public String getMatchRelatedIdColumn() {
            return null;
        }

        @Override
        public String getIsolateFlagColumn() {
            return null;
        }

        @Override
        public String getRematchFlagColumn() {
            return null;
        }

        public String[] getRematchIfChangedColumns() {
            // A new empty array is built on each call rather than shared.
            return new String[0];
        }

        @Override
        public boolean isProposals() {
            return false;
        }

    }
}
