package com.garnolor.nme.core.exec;

public enum NmeTaskResultCode {

    /**
     * Processing has finished successfully
     */
    OK,
    /**
     * Processing has failed
     */
    FAILURE,
    /**
     * Task has been aborted
     */
    ABORTED;

}
