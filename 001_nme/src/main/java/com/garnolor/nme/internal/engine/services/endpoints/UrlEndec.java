package com.garnolor.nme.internal.engine.services.endpoints;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding and decoding (UTF-8) without checked exceptions.
 */
public final class UrlEndec {

    /**
     * Never instantiated; only the static helpers are used.
     */
    private UrlEndec() {
    }

    /**
     * Decode URL encoded text, e.g. "/a%20b" gives "/a b".
     * @param text encoded text, or null
     * @return decoded text; null for null; the text itself when it is not validly encoded
     */
    public static String decodeSilently(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A '+' decodes to a space, just as "%20" does.
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw, and the input is then
            // returned unchanged.
            return text;
        }
    }

    /**
     * URL encode text, e.g. "a b" gives "a+b".
     * @param text the text, or null
     * @return encoded text; null for null
     */
    public static String encodeSilently(String text) {
        if (text == null) {
            return null;
        }
        // Spaces become '+', not "%20", as in form encoding.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
