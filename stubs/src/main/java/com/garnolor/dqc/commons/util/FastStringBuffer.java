// Stand-in for the host's FastStringBuffer: an unsynchronized string builder.
package com.garnolor.dqc.commons.util;

public class FastStringBuffer {

    private final StringBuilder sb;

    public FastStringBuffer(String text) {
        sb = new StringBuilder(text);
    }

    public FastStringBuffer append(String text) {
        sb.append(text);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
