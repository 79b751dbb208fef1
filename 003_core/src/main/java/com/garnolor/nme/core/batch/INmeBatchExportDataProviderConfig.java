/*
 * Factory that builds a batch export data provider from the data model and the configuration
 * context, failing with NmeException.
 */
package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;

/**
 * Configurator for batch export data provider.
 * 
 */
public interface INmeBatchExportDataProviderConfig {

    INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException;

}
