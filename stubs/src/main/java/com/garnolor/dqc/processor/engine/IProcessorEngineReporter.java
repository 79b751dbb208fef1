// Stand-in for the host's IProcessorEngineReporter: hears the log and the errors of a plan run.
package com.garnolor.dqc.processor.engine;

public interface IProcessorEngineReporter {

    void log(ReportLevel level, String[] trace, String message, Throwable cause);

    void reportError(ReportLevel level, String[] path, String key, Object[] params, Throwable cause);

    void reportError(ReportLevel level, String[] path, String key, Object[] params, String detail);

    /** Levels of reports. */
    enum ReportLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
