package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Map;

/**
 * Configuration of batch export processor.
 * 
 */
public interface INmeBatchExportProcessorConfig {

    /**
     * Creates the export processor bound to the given data model; configuration errors surface as
     * NmeException.
     */
    INmeBatchExportProcessor createOperation(INmeDataModel model, INmeConfigContext ctx) throws NmeException;
    
    /**
     * Processor that exports data from NM engine.
     * 
     */
    public interface INmeBatchExportProcessor {

        /**
         * The name identifies the processor among the configured export operations.
         */
        String getName();

		/**
		 * This method returns whether the processor runs in incremental mode.
		 * @return true if the processor is incremental, false otherwise
		 */
		boolean isIncremental();

        /**
         * Runs the export inside the given batch transaction and reports progress through the
         * reporter; the task context belongs to the executing task.
         */
        void execute(Map<String, String> params, INmeBatchTransaction transaction, INmeProgressReporter reporter, INmeTaskExecutionContext taskContext) throws NmeException;

    }

}
