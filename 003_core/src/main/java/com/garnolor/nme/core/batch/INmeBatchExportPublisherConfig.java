/*
 * Factory creating an export publisher bound to the data model and to the data provider passed in.
 */
package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;

/**
 * Config for creation of batch export publisher.
 * 
 */
public interface INmeBatchExportPublisherConfig {

    INmeBatchExportPublisher createBatchInterface(INmeDataModel model, INmeBatchExportDataProvider dataProvider, INmeConfigContext ctx) throws NmeException;
}
