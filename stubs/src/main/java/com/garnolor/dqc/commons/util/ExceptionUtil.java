// Stand-in for the host's ExceptionUtil: messages and stack-trace dumps of exceptions.
package com.garnolor.dqc.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Helpers for exception messages.
 */
public class ExceptionUtil {

    /**
     * The message of the exception, or its class name when it has none.
     */
    public static String getExceptionMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        String msg = t.getMessage();
        return msg == null || msg.isEmpty() ? t.getClass().getName() : msg;
    }

    /**
     * The message of the exception once reflection wrappers are taken off.
     */
    public static String getUnwrappedExceptionMessage(Throwable t) {
        return getExceptionMessage(unwrapException(t));
    }

    /**
     * Takes off InvocationTargetException and UndeclaredThrowableException wrappers.
     */
    public static Throwable unwrapException(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * The stack trace of the exception, as printStackTrace writes it.
     */
    public static String collectStackTrace(Throwable t) {
        return collectFullExceptionDump(t);
    }

    /**
     * The full stack trace of the exception, causes included.
     */
    public static String collectFullExceptionDump(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Throws the throwable as it is, checked or not, without declaring it.
     */
    public static void throwUncheckedThrowable(Throwable t) {
        ExceptionUtil.<RuntimeException>throwAs(t);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAs(Throwable t) throws E {
        throw (E) t;
    }
}
