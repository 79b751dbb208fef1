/*
 * Configures a direct load batch operation using only the common fields of its base class, and
 * turns them into a processor.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.load.DirectLoadBatchProc;

/**
 * <p>Entry representing a direct load batch operation.</p>
 */
public class DirectLoadBatchOperation extends BatchLoadConfigBase {

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx)
            throws NmeException {
        // Validation runs first, so a missing name, data provider or deletion strategy fails
        // before any processor is created.
        validateCommonFields(model, ctx);
        return new DirectLoadBatchProc(this, model, ctx);
    }
}
