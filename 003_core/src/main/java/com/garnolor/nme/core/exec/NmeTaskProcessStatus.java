package com.garnolor.nme.core.exec;

public enum NmeTaskProcessStatus {
    /**
     * Waiting for execution
     */
    WAITING, 
    /**
     * Currently running
     */
    RUNNING, 
    /**
     * Successfully finished
     */
    FINISHED_OK, 
    /**
     * Finished with running error
     */
    FINISHED_FAILURE, 
    /**
     * Abort of the task has been requested
     */
    ABORTING,
    /**
     * Task is aborted
     */
    ABORTED;
}
