/*
 * Holds the settings of a reprocess load operation: a name, a load data source and how records are
 * identified. createProcessor passes the whole config to ReprocessBatchProc and does no checks of
 * its own.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.load.ReprocessBatchProc;

public class ReprocessBatchOperation implements INmeBatchLoadProcessorConfig {

    /**
     * Load data source config that supplies the input; it stays null until set, and
     * createProcessor does not check it.
     */
    private INmeBatchLoadDataSourceConfig dataProvider;

    /**
     * Choices for how records to reprocess are identified; the field below defaults to SOURCE_ID.
     */
    public static enum RecordIdentification {
        SOURCE_ID,
        ID
    };

    private String name;

    private RecordIdentification recordIdentification = RecordIdentification.SOURCE_ID;

    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        return new ReprocessBatchProc(this, model, ctx);
    }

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

    public RecordIdentification getRecordIdentification() {
        return recordIdentification;
    }

    public void setRecordIdentification(RecordIdentification recordIdentification) {
        this.recordIdentification = recordIdentification;
    }
}
