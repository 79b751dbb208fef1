// Stand-in for the host's ExpressionConfigException: an expression that does not compile, as a message key and its arguments.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.expressions.ExpressionMessages;

/**
 * Compilation error of an expression; {@link ExpressionMessages} turns key and arguments into the message.
 */
public class ExpressionConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public ExpressionConfigException(String key, Object... args) {
        super(ExpressionMessages.getFormattedMessage(key, args));
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }
}
