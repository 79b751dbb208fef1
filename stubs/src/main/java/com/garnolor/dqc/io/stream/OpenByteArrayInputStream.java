// Stand-in for the host's OpenByteArrayInputStream: a byte-array input stream whose array can be replaced.
package com.garnolor.dqc.io.stream;

import java.io.ByteArrayInputStream;

public class OpenByteArrayInputStream extends ByteArrayInputStream {

    public OpenByteArrayInputStream() {
        super(new byte[0]);
    }

    /** Reads the given array from its start. */
    public void setInternalByteArray(byte[] data) {
        this.buf = data;
        this.pos = 0;
        this.count = data.length;
        this.mark = 0;
    }
}
