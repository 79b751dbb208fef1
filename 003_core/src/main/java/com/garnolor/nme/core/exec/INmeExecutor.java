package com.garnolor.nme.core.exec;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.monitoring.INmeTaskListener;

import java.util.List;

/**
 * Executor which accepts long running tasks and keeps track of their progress and results.
 */
public interface INmeExecutor {

    /**
     * Filter for getTasks; every field is a boxed or reference type, so each may be null.
     */
    public static class NmeTaskSearch {
        public final Long taskId;
        public final String taskName;
        public final String status;
        public final Long transactionId;

        public NmeTaskSearch(Long taskId, String taskName, String status, Long transactionId) {
            this.taskId = taskId;
            this.taskName = taskName;
            this.status = status;
            this.transactionId = transactionId;
        }
        
    }
    
    /**
     * Runs given task in background and returns handle which can be then enquired for task state 
     * @param metadata Task name, data
     * @param task Actual task to run
     * @return Task handle
     * @throws NmeException
     */
    INmeTaskHandle invokeAsync(NmeTaskMetadata metadata, INmeTaskRunnable task) throws NmeException;
  
    /**
     * Runs given task and returns result after task has ended
     * 
     * @param metadata Task name, data
     * @param task Actual task to run
     * @return Result of task
     * @throws NmeException
     */
    NmeTaskResult invokeSync(NmeTaskMetadata metadata, INmeTaskRunnable task) throws NmeException;

    /**
     * Get list of active tasks
     */
    List<INmeTaskHandle> getActiveTasks();

    /**
     * Gets list of active tasks for specified type (type name)
     * @param typeId
     */
    List<INmeTaskHandle> getActiveTasksByType(String typeId);

    /**
     * Gets list of tasks (all)
     * @param start
     * @param count
     */
    List<INmeTaskHandle> getTasks(int start, int count);

    /**
     * Gets list of tasks (filtered)
     * @param start
     * @param count
     * @param search
     */
    List<INmeTaskHandle> getTasks(int start, int count, NmeTaskSearch search);

    /**
     * Gets iterator over all finished tasks.
     * 
     * @throws NmeException
     */    
    INmeDisposableIterable<INmeTaskHandle> readAllFinishedTasks() throws NmeException;
    
    /**
     * Returns count of finished tasks
     */
    int getFinishedTaskCount();

    /**
     * Looks a task up by its numeric id.
     */
    INmeTaskHandle getTaskById(long id);

    void addListener(INmeTaskListener listener) throws NmeConfigException;

    void removeListener(INmeTaskListener listener);

    /**
     * Switches the executor to read-only mode; switchToRW switches back.
     */
    void switchToRO() throws NmeException;

    void switchToRW() throws NmeException;

    INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode();
}
