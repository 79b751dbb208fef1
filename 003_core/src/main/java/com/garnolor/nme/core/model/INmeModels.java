package com.garnolor.nme.core.model;

/**
 * Class serving as data models registry and model related services container.
 *
 */
public interface INmeModels {

    /**
     * Name of the consolidation model.
     */
    public static final String CONSOLIDATION = "CONSOLIDATION";

    /**
     * Data model held by this registry.
     */
    public INmeDataModel getDataModel();

}
