package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Collection;
import java.util.Map;

/**
 * Configuration of batch process.
 * 
 */
public interface INmeBatchLoadProcessorConfig {

    /**
     * Creates the load processor for the given data model; configuration errors surface as
     * NmeException.
     */
    INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException;

    /**
     * Processor executing load of data into NM engine.
     */
    public interface INmeBatchLoadProcessor {
    	
    	/**
    	 * Parameter key for the source timestamp passed to a load.
    	 */
    	String PARAM_SOURCE_TIMESTAMP="source_timestamp";

        /**
         * Getter for name of processor. It represent the main identifier in API.
         * @return name of processor
         */
        String getName();

        /**
         * Return set of affected source systems.
         * @return set of affected source systems.
         */
        public Collection<INmeSourceSystem> getAffectedSourceSystems();

        /**
         * Process execution of loading data.
         * @param params represent parameters when executing loader
         * @param transaction transaction in which the load runs
         * @param reporter reporter for observing progress of loader
         * @throws NmeException exception thrown during execution of loader
         */
        void execute(Map<String, String> params, INmeBatchTransaction transaction, INmeProgressReporter reporter) throws NmeException;

        /**
         * Supplies the provider used by the transaction coordinator to restart record processing;
         * failure to create it is reported as an execution error.
         */
        public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() throws NmeExecutionException;

        /**
         * Returns access mode required for batch process loading.
         * @param transaction transaction instance in which the load runs, so mode can vary according to the data which will be loaded by the load
         * @return persistence layer access mode
         * @throws NmeException if the mode cannot be determined for provided batch tid
         */
        NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException;

        /**
         * Transaction parameter:
         * Returns true/false whether the load is called from no-match batch operation.
         */
        public boolean isNoMatchMode();

        /**
         * Transaction parameter:
         * Returns false if there is a requirement to filter rule column related values like created_by, tr_id,...,
         * otherwise true because passed in data set has to keep whatever is contained in those columns.
         */
        public boolean getPreserveMetadataColumns();
    }
}
