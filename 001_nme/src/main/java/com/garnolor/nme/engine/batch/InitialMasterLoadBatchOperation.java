/*
 * Holds the settings of an initial master load batch operation, filled through setters, and turns
 * them into a processor when createProcessor is called with the data model and config context. The
 * name and data provider must be set before that call, because createProcessor asserts both. The
 * processor receives this object itself, so it reads the master view and the three preserve flags
 * through the getters.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.load.InitialMasterLoadBatchProc;

public class InitialMasterLoadBatchOperation implements INmeBatchLoadProcessorConfig {
    private INmeBatchLoadDataSourceConfig dataProvider;
    private String name;
    private String masterView;
    /**
     * The three preserve flags default to false and createProcessor does not check them; they
     * reach the processor through this object's getters.
     */
    private boolean preserveMetadataColumns = false;
    private boolean preserveIds = false;
    private boolean preserveDuplicateIds = false;


    /**
     * @return the dataProvider
     */
    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    /**
     * @param aDataProvider the dataProvider to set
     */
    public void setDataProvider(INmeBatchLoadDataSourceConfig aDataProvider) {
        dataProvider = aDataProvider;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param aName the name to set
     */
    public void setName(String aName) {
        name = aName;
    }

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

    /**
     * @return the preserveMetadataColumns
     */
    public boolean isPreserveMetadataColumns() {
        return preserveMetadataColumns;
    }


    /**
     * @param aPreserveMetadataColumns the preserveMetadataColumns to set
     */
    public void setPreserveMetadataColumns(boolean aPreserveMetadataColumns) {
        preserveMetadataColumns = aPreserveMetadataColumns;
    }


    /**
     * @return the preserveIds
     */
    public boolean isPreserveIds() {
        return preserveIds;
    }


    /**
     * @param aPreserveIds the preserveIds to set
     */
    public void setPreserveIds(boolean aPreserveIds) {
        preserveIds = aPreserveIds;
    }


    /**
     * @return the preserveDuplicateIds
     */
    public boolean isPreserveDuplicateIds() {
        return preserveDuplicateIds;
    }


    /**
     * @param aPreserveDuplicateIds the preserveDuplicateIds to set
     */
    public void setPreserveDuplicateIds(boolean aPreserveDuplicateIds) {
        preserveDuplicateIds = aPreserveDuplicateIds;
    }


    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // name is checked before dataProvider because the dataProvider message includes the name
        // to identify the operation.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(dataProvider, "Attribute dataProvider must be present on batch operation "+name, ctx);
        // masterView is not asserted here, so it may still be null when the processor is built;
        // the processor gets a reference to this config, not a snapshot of it.
        return new InitialMasterLoadBatchProc(this, model, ctx);
    }


}
