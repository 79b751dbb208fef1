package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.load.ManualMatchBatchProc;

/**
 * <p>Batch load of manual match decisions, applied by the matchings of the model.</p>
 */
public class ManualMatchBatchOperation implements INmeBatchLoadProcessorConfig {

    /** Name of the batch operation */
    private String name;

    /** Identification of the data provider used as source of batch load */
    private INmeBatchLoadDataSourceConfig dataProvider;

    /** Names of the matchings applied; null applies every matching of the model */
    private String[] matchings;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(INmeBatchLoadDataSourceConfig dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes to it reach this
     * configuration.
     */
    public String[] getMatchings() {
        return matchings;
    }

    /**
     * Keeps the caller's array rather than a copy; null means every matching of the model is
     * applied.
     */
    public void setMatchings(String[] matchings) {
        this.matchings = matchings;
    }

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Each call builds a new processor from this configuration and the given model and
        // context.
        return new ManualMatchBatchProc(this, model, ctx);
    }
}
