/*
 * Holds the batch operation configurations for loads, exports and history loads as three plain
 * bean arrays. Each array starts empty, so a getter returns an array that can be looped over until
 * a setter replaces it. The setters store whatever array they are given, null included, without
 * copying it.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.nme.core.batch.INmeBatchExportProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.INmeHistoryLoadProcessorConfig;

public class BatchOpBean {
    /**
     * Defaults to an empty array rather than null, so callers can iterate an unset property
     * without checking it first.
     */
    private INmeBatchLoadProcessorConfig[] loadOperations = new INmeBatchLoadProcessorConfig[0];
    private INmeBatchExportProcessorConfig[] exportOperations = new INmeBatchExportProcessorConfig[0];
    private INmeHistoryLoadProcessorConfig[] loadHistoryOperations = new INmeHistoryLoadProcessorConfig[0];

    public BatchOpBean() {
    }

    public INmeBatchLoadProcessorConfig[] getLoadOperations() {
        return this.loadOperations;
    }

    public INmeBatchExportProcessorConfig[] getExportOperations() {
        return this.exportOperations;
    }

    public INmeHistoryLoadProcessorConfig[] getLoadHistoryOperations() {
        return this.loadHistoryOperations;
    }

    public void setLoadOperations(INmeBatchLoadProcessorConfig[] loadOperations) {
        this.loadOperations = loadOperations;
    }

    public void setExportOperations(INmeBatchExportProcessorConfig[] exportOperations) {
        this.exportOperations = exportOperations;
    }

    public void setLoadHistoryOperations(INmeHistoryLoadProcessorConfig[] loadHistoryOperations) {
        this.loadHistoryOperations = loadHistoryOperations;
    }
}
