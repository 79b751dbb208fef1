/*
 * Configures an initial master override operation by adding a master view name to the settings
 * inherited from AbstractInitialOverrideOperation, and builds an InitialOverrideBatchProc from
 * them.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.load.InitialOverrideBatchProc;

public class InitialMasterOverrideOperation extends AbstractInitialOverrideOperation implements INmeBatchLoadProcessorConfig {
    private String masterView;

    /**
     * @return the masterView
     */
    public String getMasterView() {
        return masterView;
    }

    /**
     * @param aMasterView the masterView to set
     */
    public void setMasterView(String aMasterView) {
        masterView = aMasterView;
    }

    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // name and dataProvider are inherited fields. All three settings are asserted, name first
        // because the other two messages include it, before this object is passed to the
        // processor.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(dataProvider, "Attribute dataProvider must be present on batch operation "+name, ctx);
        NmeConfigUtil.assertNotNull(masterView, "Attribute masterView must be present on batch operation "+name, ctx);
        return new InitialOverrideBatchProc(this, model, ctx);
    }
}
