package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;

/**
 * <p>Base class of the initial override loads: name, data provider and metadata handling.</p>
 */
public abstract class AbstractInitialOverrideOperation {

    /** Name of the batch operation */
    protected String name;

    /** Identification of the data provider used as source of batch load */
    protected INmeBatchLoadDataSourceConfig dataProvider;

    /** If set to true, metadata columns are populated using the information contained in the data. */
    protected boolean preserveMetadataColumns = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    /**
     * The provider is stored as given; null is not rejected here.
     */
    public void setDataProvider(INmeBatchLoadDataSourceConfig dataProvider) {
        this.dataProvider = dataProvider;
    }

    public boolean isPreserveMetadataColumns() {
        return preserveMetadataColumns;
    }

    /**
     * Defaults to false, so metadata columns are not filled from the data unless a configuration
     * sets this to true.
     */
    public void setPreserveMetadataColumns(boolean preserveMetadataColumns) {
        this.preserveMetadataColumns = preserveMetadataColumns;
    }
}
