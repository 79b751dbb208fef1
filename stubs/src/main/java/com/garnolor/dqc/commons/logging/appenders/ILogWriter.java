// Stand-in for the host's ILogWriter: writes log lines tagged with categories to its appenders.
package com.garnolor.dqc.commons.logging.appenders;

public interface ILogWriter {

    /**
     * @param level level of the line
     * @param categories categories of the line (e.g. the logger names)
     * @param message the text
     */
    void log(Level level, String[] categories, String message);

    /** Closes the appenders; nothing is written afterwards. */
    void dispose();
}
