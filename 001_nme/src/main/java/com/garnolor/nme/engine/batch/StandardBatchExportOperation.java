/*
 * Holds the configuration of a standard export: a name, a publisher and the data provider configs.
 * createOperation passes this whole object to StandardBatchExportProc and does no validation of
 * its own.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.batch.INmeBatchExportProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchExportPublisherConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.export.StandardBatchExportProc;

/**
 * Standard data export.
 */

public class StandardBatchExportOperation implements INmeBatchExportProcessorConfig {

    private String name;

    /**
     * Publisher config; null until setPublisher is called, and nothing here checks it.
     */
    private INmeBatchExportPublisherConfig publisher;

    /**
     * Defaults to an empty array rather than null, so reading it before setDataProviders yields no
     * providers.
     */
    private INmeBatchExportDataProviderConfig[] dataProviders = new INmeBatchExportDataProviderConfig[0];

    @Override
    public INmeBatchExportProcessor createOperation(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        return new StandardBatchExportProc(this, model, ctx);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public INmeBatchExportPublisherConfig getPublisher() {
        return publisher;
    }

    public void setPublisher(INmeBatchExportPublisherConfig publisher) {
        this.publisher = publisher;
    }

    public INmeBatchExportDataProviderConfig[] getDataProviders() {
        return dataProviders;
    }

    public void setDataProviders(INmeBatchExportDataProviderConfig[] dataProviders) {
        this.dataProviders = dataProviders;
    }

}
