// Stand-in for the host's row source of the line writers: the text of each column of one row,
// and whether the column holds a string (strings are written between qualifiers).
package com.garnolor.dqc.io.line;

public interface IDataRowProvider {

    /** The text of column i, or null for no value. */
    String getColumnValue(int i);

    boolean isColumnString(int i);
}
