package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;

import java.util.Collection;
import java.util.Map;

/**
 * Access to the configured batch load (multiload) and export operations, and to their invocation.
 */
public interface INmeBatchInterface {

	/**
	 * Returns collection of configured multiloads.
	 */
	Collection<? extends INmeBatchOperation> getLoadOperations();

	/**
	 * Returns multiload with matching name or null.
	 * 
	 * @param name name of the operation
	 */
	INmeBatchOperation getLoadOperationByName(String name);

	/**
	 * Invoke the multiload using the passed parameters; the TaskSource
	 * represents who is invoking the batch.
	 * 
	 * @param operations operations to be executed
	 * @param params parameters of the execution
	 * @param taskSource source of invocation of the task
	 * @return task handle
	 * @throws NmeException if the invocation fails
	 */
	INmeTaskHandle invokeMultiLoad(Collection<? extends INmeBatchOperation> operations, Map<String, String> params, NmeTaskSource taskSource) throws NmeException;

	/**
	 * Returns collection of configured export processors.
	 */
	Collection<INmeBatchExportOperation> getExportOperations();

	/**
	 * Returns processor with matching name or null.
	 * 
	 * @param name name of the operation
	 */
	INmeBatchExportOperation getExportOperationByName(String name);

	/**
	 * Returns load batch operation or export batch operation with matching id or null.
	 *
	 * @param id batch operation identifier
	 */
	INmeBatchOperation getOperationById(String id);

	/**
	 * Registers additional load batch operation.
	 *
	 * @param procConfig processor configuration
	 * @throws NmeException if error occurs during later building of the operation
	 */
	void addBatchLoadOperation(INmeBatchLoadProcessorConfig procConfig) throws NmeException;

	/**
	 * Registers additional export operation.
	 *
	 * @param exportConfig processor configuration
	 * @throws NmeException if error occurs during later building of the operation
	 */
	void addBatchExportOperation(INmeBatchExportProcessorConfig exportConfig) throws NmeException;

	/**
	 * Get all transaction ids unique for each incremental export operation.
	 *
	 * @return a map of transaction ids for each operation where it was used, or empty map if no operation was executed before
	 */
	Map<INmeBatchExportOperation, Long> getExportedTrefs() throws NmeException;

	/**
	 * Registers additional history load batch operation.
	 *
	 * @param procConfig processor configuration
	 * @throws NmeException if error occurs during later building of the operation
	 */
	void addBatchHistoryLoadOperation(INmeHistoryLoadProcessorConfig procConfig) throws NmeException;
}
