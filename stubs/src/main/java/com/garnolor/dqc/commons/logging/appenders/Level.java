// Stand-in for the host's log Level: the levels of a log line, lowest first.
package com.garnolor.dqc.commons.logging.appenders;

public enum Level {
    DEBUG, INFO, WARN, FATAL
}
