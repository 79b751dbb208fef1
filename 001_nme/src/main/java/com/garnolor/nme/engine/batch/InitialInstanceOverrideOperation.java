/*
 * Configures an initial override load of instance values; createProcessor checks the inherited
 * name and dataProvider fields before building the processor.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.load.InitialOverrideBatchProc;

/**
 * <p>Initial override load of instance values to be imported into plan.</p>
 */
public class InitialInstanceOverrideOperation extends AbstractInitialOverrideOperation implements INmeBatchLoadProcessorConfig {

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // The name is checked first because it is appended to the dataProvider error message
        // below.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(dataProvider, "Attribute dataProvider must be present on batch operation " + name, ctx);

        // Only reached when both assertions pass; the processor receives this configuration
        // together with the model and context.
        return new InitialOverrideBatchProc(this, model, ctx);
    }
}
