package com.garnolor.nme.core.exec;

import com.garnolor.nme.core.monitoring.INmeTaskProgressListener;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface INmeTaskHandle {
    
    /**
     * Task property keys; the execution context exposes the values of these through its getters.
     */
    public static final String PARAM_TRANSACTION_ID = "transactionId";
    
    public static final String PARAM_PERSISTENCE_ACCESS_MODE = "persistenceAccessMode";
    
    /**
     * Sources without match data?
     */
    public static final String PARAM_NO_MATCH_MODE = "noMatchMode";
    /**
     * Keep metadata columns? 
     */
    public static final String PARAM_PRESERVE_METADATA_COLUMNS = "preserveMetadataColumns";

    /**
     * Id of the task
     */
    long getId();

    /**
     * Gets type of task.
     * 
     */
    String getTypeId();
    
    /**
     * Gets optional name of this task.
     */
    String getName();
    
    /**
     * Terminates thread - processing with error
     * @return True if termination passed, false otherwise
     */
    boolean terminate();

    /**
     * Waits for given task to finish
     */
    NmeTaskResult waitFor() throws InterruptedException;

    /**
     * Returns task result
     */
    NmeTaskResult getResult();

    /**
     * Gets state of task processing
     */
    NmeTaskProcessStatus getStatus();

    /**
     * When this task has been submitted
     */
    Date getEnqueueTimestamp();

    /**
     * When this task has been actually started
     */
    Date getStartTimestamp();

    /**
     * When this task has finished
     */
    Date getFinishTimestamp();

    /**
     * Gets task property value associated with this task
     * @param propertyName Name of property
     */
    String getTaskProperty(String propertyName);

    /**
     * Gets list of all task property names
     */
    Collection<String> getTaskPropertyNames();

    /**
     * Gets tree of task progresses
     */
    List<INmeTaskProgressInfo> getProgressInfo();

     /**
     * Gets task type (batch export, batch load etc.)
     */
    NmeTaskMetadata.NmeTaskType getTaskType();
    
    /**
     * Data stored by the task
     */
    byte[] getStoredData();

    /**
     * Listeners are told about progress changes of this task.
     */
    void addListener(INmeTaskProgressListener listener);

    void removeListener(INmeTaskProgressListener listener);

}
