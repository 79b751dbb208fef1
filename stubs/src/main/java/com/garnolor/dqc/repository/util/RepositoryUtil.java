// Stand-in for the host's RepositoryUtil: helpers of the host's data repository.
package com.garnolor.dqc.repository.util;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /** The text cut to at most size characters (a size of 0 or less, or null text, leaves it as is). */
    public static String clip(String text, int size) {
        return text == null || size <= 0 || text.length() <= size ? text : text.substring(0, size);
    }
}
