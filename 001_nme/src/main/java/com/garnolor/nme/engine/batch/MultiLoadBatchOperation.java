/*
 * Configures a load operation that groups several other load processor configs under one name.
 * createProcessor checks that a name and at least one operation are present, then builds a
 * MultiLoadBatchProc from this whole config.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.load.MultiLoadBatchProc;

/**
 * Special "operation" that is muster of real operations.
 */
public class MultiLoadBatchOperation implements INmeBatchLoadProcessorConfig {

    /**
     * Defaults to an empty array, which createProcessor rejects, so operations must be set before
     * a processor is created.
     */
    private INmeBatchLoadProcessorConfig[] operations = new INmeBatchLoadProcessorConfig[0];

    private String name;

    public INmeBatchLoadProcessorConfig[] getOperations() {
        return operations;
    }

    public void setOperations(INmeBatchLoadProcessorConfig[] operations) {
        this.operations = operations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(operations, "operations must be present", ctx);
        // An empty array passes the null check above and is caught only by this length check.
        NmeConfigUtil.assertTrue(operations.length > 0, "number of operations must be greater than zero", ctx);

        return new MultiLoadBatchProc(this, model, ctx);
    }
}
