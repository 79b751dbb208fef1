/*
 * Configuration for an initial history load processor, holding a name and a data source config set
 * through setters. createProcessor checks that both are present, then builds the processor from
 * this config object, the data model and the context.
 */
package com.garnolor.nme.history.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeHistoryLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;

public class InitialHistoryLoadBatchOperation implements INmeHistoryLoadProcessorConfig {

    private INmeBatchLoadDataSourceConfig dataProvider;
    private String name;
    
    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(INmeBatchLoadDataSourceConfig dataProvider) {
        this.dataProvider = dataProvider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    
    @Override
    public INmeHistoryLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // The name is checked first so that its value can appear in the dataProvider error
        // message.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        NmeConfigUtil.assertNotNull(dataProvider, "Attribute dataProvider must be present on batch operation " + name, ctx);
        // The config object itself is passed, not its individual fields.
        return new InitialHistoryLoadProc(this, model, ctx);
    }
    
}
