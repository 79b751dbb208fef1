// Stand-in for the host's ProcessingException: a failure of a record-cache step of a plan.
package com.garnolor.dqc.tasks.common.online;

public class ProcessingException extends Exception {

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
