/*
 * Sends a warning to the class's semantic logger, passing the message as its message id and
 * attaching the throwable.
 */
package com.garnolor.nme.util;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

/**
 * NME logging.
 */
public class NmeLog {

    public static void warn(Class<?> clazz, String message, Throwable t) {
        SemanticLoggerFactory.getLogger(clazz)
                .messageId(message)
                .throwable(t)
                .warn();
    }
}
