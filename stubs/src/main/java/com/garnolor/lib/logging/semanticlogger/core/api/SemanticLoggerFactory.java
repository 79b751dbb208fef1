// Stand-in for the host's SemanticLoggerFactory: hands out the semantic logger of a class.
package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Factory of semantic loggers.
 */
public class SemanticLoggerFactory {

    public static SemanticLogger getLogger(Class<?> clazz) {
        return new SemanticLogger(clazz.getName());
    }
}
