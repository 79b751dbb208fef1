/*
 * Publishing step of a batch export, run with parameters inside a batch transaction while
 * reporting progress.
 */
package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Map;

/**
 * Publish data from NM engine.
 * 
 */
public interface INmeBatchExportPublisher {

	 /**
	  * Parameter key that turns parallel reading on for the export.
	  */
	 String PARAM_PARALLEL_EXPORT = "export.read.parallel.enabled";

    void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter progressReporter, INmeTaskExecutionContext taskContext) throws NmeException;
}
