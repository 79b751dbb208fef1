package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;

import java.util.Map;

/**
 * Factory for creating history load processor.
 * 
 */
public interface INmeHistoryLoadProcessorConfig {

    INmeHistoryLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException;

    /**
     * Interface represents process for loading history of batches into NM engine.
     * 
     */
    public interface INmeHistoryLoadProcessor {

        /**
         * Returns name of history loader.
         * @return name of history loader
         */
        String getName();

        /**
         * Processing loading history of batches.
         * @param params parameters
         * @param reporter reporter for loaded elements
         * @throws NmeException Exception when loading history of batches
         */
        void execute(Map<String, String> params, INmeProgressReporter reporter, INmeTaskExecutionContext executionContext) throws NmeException;
    }
}
