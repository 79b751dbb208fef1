// Stand-in for the host's RuntimeErrorSeverity: how bad an error of a running step is.
package com.garnolor.dqc.commons.error;

public enum RuntimeErrorSeverity {
    WARNING,
    ERROR,
    FATAL
}
