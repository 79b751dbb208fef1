package com.garnolor.nme.core.batch;

/**
 * Export operation for exporting data from NME.
 */
public interface INmeBatchExportOperation extends INmeBatchOperation {

    /**
     * Parameter key for the reference transaction id used by incremental exports.
     */
    String PARAM_REF_TID = "referenceTransactionId";

	/**
	 * @return whether the operation is in incremental mode
	 */
	boolean isIncremental();
}
