// Stand-in for the host's string escaper: doubles each occurrence of one character (e.g. the
// quote of an SQL literal).
package com.garnolor.dqc.commons.serialize;

public class StringEscape {

    private final String single;
    private final String doubled;

    public StringEscape(char escaped) {
        this.single = String.valueOf(escaped);
        this.doubled = single + single;
    }

    public String escape(String text) {
        return text.replace(single, doubled);
    }
}
