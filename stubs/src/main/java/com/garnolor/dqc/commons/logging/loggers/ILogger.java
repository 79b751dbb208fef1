// Stand-in for the host's ILogger: a named logger with the levels debug, info, warn and fatal,
// sub-loggers named below it, and a message builder (messageId(...).throwable(t).warn()).
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Named logger of the server.
 */
public interface ILogger {

    /**
     * A message being built, logged by one of the level methods.
     */
    interface ILogMessage {

        ILogMessage throwable(Throwable t);

        void debug();

        void info();

        void warn();

        void fatal();
    }

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void fatal(String message);

    void fatal(String message, Throwable t);

    /**
     * Starts a message with the given text.
     */
    ILogMessage messageId(String message);

    /**
     * A logger named below this one.
     */
    ILogger createSubLogger(String name);
}
