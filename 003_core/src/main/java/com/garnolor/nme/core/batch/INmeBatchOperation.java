package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;

import java.util.List;
import java.util.Map;

/**
 * This interface represents operation used to jobs.
 */
public interface INmeBatchOperation {

    /**
     * This method return name of job.
     * @return name of job.
     */
    String getName();

    /**
     * Returns the type of operation (load/export).
     *
     * @return the type of the operation (LOAD/EXPORT)
     */
    String getTypeId();

    /**
     * This method invoke job with loader. The TaskSource
     * represents who is invoking the batch.
     * 
     * @param parameters parameters of the execution
     * @param taskSource source of invocation of the task
     * @return task handle
     * @throws NmeException if the invocation fails
     */
    INmeTaskHandle invoke(Map<String, String> parameters, NmeTaskSource taskSource) throws NmeException;

    /**
     * This method return fresh and immutable snapshot of all active task handles.
     * @return fresh and immutable snapshot of all active task handles.
     */
    List<INmeTaskHandle> getActiveTasks();
}
