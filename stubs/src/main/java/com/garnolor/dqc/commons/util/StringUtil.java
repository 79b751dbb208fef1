// Stand-in for the host's StringUtil: small string helpers (trim, split, join, nvl, capitalize,
// charset checks).
package com.garnolor.dqc.commons.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * The trimmed string, or null when it is null or holds only whitespace.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Null for an empty string, the string itself otherwise.
     */
    public static String nullify(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The first of the values that is not null, or null.
     */
    @SafeVarargs
    public static <T> T nvl(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Splits at each separator; the items are trimmed. A null string gives no items.
     */
    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator), true);
    }

    /**
     * Splits at each separator; the items are trimmed. A null string gives no items.
     */
    public static String[] split(String s, String separator) {
        return split(s, separator, true);
    }

    public static String[] split(String s, char separator, boolean trim) {
        return split(s, String.valueOf(separator), trim);
    }

    /**
     * Splits at each (literal) separator, keeping empty items but the trailing ones (as String.split
     * does: "a;b;" gives a, b); trims the items when trim is set.
     */
    public static String[] split(String s, String separator, boolean trim) {
        if (s == null) {
            return new String[0];
        }
        List<String> items = new ArrayList<>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            items.add(s.substring(start, pos));
            start = pos + separator.length();
        }
        items.add(s.substring(start));
        if (trim) {
            items.replaceAll(String::trim);
        }
        while (items.size() > 1 && items.get(items.size() - 1).isEmpty()) {
            items.remove(items.size() - 1);
        }
        return items.toArray(new String[items.size()]);
    }

    /**
     * The items' string values, separated by the separator.
     */
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * The string with its first character in upper case.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The string without the fill character repeated at its start and end.
     */
    public static String trimFillChars(String s, char fill) {
        if (s == null) {
            return null;
        }
        int b = 0;
        int e = s.length();
        while (b < e && s.charAt(b) == fill) {
            b++;
        }
        while (e > b && s.charAt(e - 1) == fill) {
            e--;
        }
        return s.substring(b, e);
    }

    public static String getPlatformEncoding() {
        return Charset.defaultCharset().name();
    }

    public static boolean isCharsetAvailable(String encoding) {
        try {
            return encoding != null && Charset.isSupported(encoding);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
