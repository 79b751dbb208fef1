// Stand-in for the host's ExpressionMessages: the texts of the expression compiler's error keys.
package com.garnolor.dqc.expressions;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages of the expression compiler.
 */
public class ExpressionMessages {

    public static final String SYNTAX_ERROR = "syntaxError";
    public static final String UNKNOWN_COLUMN = "unknownColumn";
    public static final String UNKNOWN_IDENTIFIER = "unknownIdentifier";
    public static final String TYPE_MISMATCH = "typeMismatch";

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(SYNTAX_ERROR, "Syntax error in expression ''{0}'': {1}");
        MESSAGES.put(UNKNOWN_COLUMN, "Unknown column ''{0}'' of source ''{1}'' in expression ''{2}''");
        MESSAGES.put(UNKNOWN_IDENTIFIER, "Unknown identifier ''{0}'' in expression ''{1}''");
        MESSAGES.put(TYPE_MISMATCH, "Expression ''{0}'' is of type {1}, {2} expected");
    }

    /**
     * Formats the message of the given key with its arguments; an unknown key is returned with the arguments appended.
     */
    public static String getFormattedMessage(String key, Object[] args) {
        String pattern = MESSAGES.get(key);
        if (pattern == null) {
            return key + (args == null ? "" : " " + Arrays.toString(args));
        }
        return MessageFormat.format(pattern, args);
    }
}
