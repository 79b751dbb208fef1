package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.engine.batch.load.IDeltaProcessingDescriptor;
import com.garnolor.nme.internal.engine.batch.load.DeltaLoadBatchProc;

/**
 * <p>Representation of configuration for a delta load batch operation.</p>
 */
public class DeltaLoadBatchOperation extends BatchLoadConfigBase {
    /** Name of the source system that provided this data */
    private String sourceSystem;
    /** List of descriptors for the entities identified by this source system and on which processing must be performed */
    private IDeltaProcessingDescriptor[] descriptors = new IDeltaProcessingDescriptor[0];

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Source system and descriptors are not validated here; only the common fields are checked
        // before the processor is built.
        validateCommonFields(model, ctx);
        return new DeltaLoadBatchProc(this, model, ctx);
    }

    /**
     * <p>Getter for the field <code>sourceSystem</code>.</p>
     *
     * @return Source System
     */
    public String getSourceSystem() {
        return sourceSystem;
    }

    /**
     * <p>Setter for the field <code>sourceSystem</code>.</p>
     *
     * @param sourceSystem Source System
     */
    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    /**
     * <p>Getter for the field <code>descriptors</code>.</p>
     *
     * @return Descriptors
     */
    public IDeltaProcessingDescriptor[] getDescriptors() {
        return descriptors;
    }

    /**
     * <p>Setter for the field <code>descriptors</code>.</p>
     *
     * @param descriptors Descriptors
     */
    public void setDescriptors(IDeltaProcessingDescriptor[] descriptors) {
        // Null is turned into an empty array so the descriptor list is never null.
        if (descriptors == null) {
            descriptors = new IDeltaProcessingDescriptor[0];
        }
        this.descriptors = descriptors;
    }
}
