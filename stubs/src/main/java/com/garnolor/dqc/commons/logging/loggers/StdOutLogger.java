// Stand-in for the host's loggers: the one plain ILogger, writing each message as a line
// "time LEVEL [name] message" (and the stack trace of a throwable) to standard output.
package com.garnolor.dqc.commons.logging.loggers;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger writing to standard output.
 */
public class StdOutLogger implements ILogger {

    private final String name;

    /**
     * The root logger, without a name of its own.
     */
    public StdOutLogger() {
        this("root");
    }

    public StdOutLogger(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    private void log(String level, String message, Throwable t) {
        PrintStream out = System.out;
        synchronized (out) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " [" + this.name + "] " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    @Override
    public void debug(String message) {
        log("DEBUG", message, null);
    }

    @Override
    public void debug(String message, Throwable t) {
        log("DEBUG", message, t);
    }

    @Override
    public void info(String message) {
        log("INFO", message, null);
    }

    @Override
    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    @Override
    public void warn(String message) {
        log("WARN", message, null);
    }

    @Override
    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    @Override
    public void fatal(String message) {
        log("FATAL", message, null);
    }

    @Override
    public void fatal(String message, Throwable t) {
        log("FATAL", message, t);
    }

    @Override
    public ILogMessage messageId(final String message) {
        return new ILogMessage() {
            private Throwable throwable;

            @Override
            public ILogMessage throwable(Throwable t) {
                this.throwable = t;
                return this;
            }

            @Override
            public void debug() {
                log("DEBUG", message, this.throwable);
            }

            @Override
            public void info() {
                log("INFO", message, this.throwable);
            }

            @Override
            public void warn() {
                log("WARN", message, this.throwable);
            }

            @Override
            public void fatal() {
                log("FATAL", message, this.throwable);
            }
        };
    }

    @Override
    public ILogger createSubLogger(String subName) {
        return new StdOutLogger(this.name + "." + subName);
    }
}
