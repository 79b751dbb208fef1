// Stand-in for the host's error processing of a running step: abortExecution stops the plan run, which
// then fails with the given message key.
package com.garnolor.dqc.commons.error;

public interface IErrorProcessingSupport {

    void abortExecution(RuntimeErrorSeverity severity, String key, Throwable cause, Object... params);
}
