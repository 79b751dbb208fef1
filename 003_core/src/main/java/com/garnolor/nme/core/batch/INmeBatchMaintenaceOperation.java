package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.exec.INmeTaskHandle;

import java.util.List;
import java.util.Map;

/**
 * This interface represents operations used to batch maintenance.
 *
 */
public interface INmeBatchMaintenaceOperation {

	/**
	 * This method returns name of batch operation.
	 * @return name
	 */
	String getName();

	/**
	 * This method invokes task
	 * @param parameters parameters
	 * @return task handle
	 */
	INmeTaskHandle invoke(Map<String, String> parameters);

	/**
	 * This method return fresh and immutable snapshot of all active task handles.
	 * @return fresh and immutable snapshot of all active task handles.
	 */
	List<INmeTaskHandle> getActiveTasks();
}
