// Stand-in for the host's SemanticLogger: builds a message (id, named parameters, throwable) and writes it at a level
// through the plain logger (StdOutLogger) named after the class.
package com.garnolor.lib.logging.semanticlogger.core.api;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;

/**
 * Logger of one class; {@code messageId(...)} starts a message.
 */
public class SemanticLogger {

    private final ILogger logger;

    SemanticLogger(String name) {
        this.logger = new StdOutLogger(name);
    }

    /**
     * Starts a message with the given id (its text).
     */
    public Message messageId(String messageId) {
        return new Message(messageId);
    }

    /**
     * A message being built; the level methods write it.
     */
    public class Message {

        private final StringBuilder text;
        private Throwable throwable;
        private boolean hasParams;

        Message(String messageId) {
            this.text = new StringBuilder(String.valueOf(messageId));
        }

        /**
         * Adds a named parameter, written after the id as {@code name=value}.
         */
        public Message param(String name, Object value) {
            text.append(hasParams ? ", " : " [").append(name).append('=').append(value);
            hasParams = true;
            return this;
        }

        public Message throwable(Throwable t) {
            this.throwable = t;
            return this;
        }

        private String text() {
            return hasParams ? text + "]" : text.toString();
        }

        public void debug() {
            logger.debug(text(), throwable);
        }

        public void info() {
            logger.info(text(), throwable);
        }

        public void warn() {
            logger.warn(text(), throwable);
        }

        public void error() {
            logger.fatal(text(), throwable);
        }
    }
}
