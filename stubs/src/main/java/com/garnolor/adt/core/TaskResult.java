// Stand-in for the host's TaskResult: the outcome of a workflow task, OK or failed with an exception.
package com.garnolor.adt.core;

public class TaskResult {

    public static final TaskResult OK_RESULT = new TaskResult();

    private final boolean ok;
    private final Throwable exception;

    private TaskResult() {
        this.ok = true;
        this.exception = null;
    }

    /**
     * A failed result.
     */
    public TaskResult(Throwable exception) {
        this.ok = false;
        this.exception = exception;
    }

    public boolean isOk() {
        return ok;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return ok ? "OK" : "FAILED: " + exception;
    }
}
