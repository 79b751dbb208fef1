package com.garnolor.nme.core.stream;

/**
 * Configured mapping of a stream message header to the column that receives its value.
 */
public class NmeStreamMessageHeaderColumn {
    /**
     * The header and the column may share a name, as with seq.
     */
    private String header;
    private String column;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
