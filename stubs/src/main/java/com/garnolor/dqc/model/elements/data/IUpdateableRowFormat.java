// Stand-in for the host's IUpdateableRowFormat: a record format that can get columns until it is locked.
package com.garnolor.dqc.model.elements.data;

/**
 * A record format built column by column.
 */
public interface IUpdateableRowFormat extends IRecordFormat {

    /** Inserts the column at the index; fails once the format is locked. */
    void addColumn(int index, ColumnInfo column);

    int getColumnCount();

    /** An unlocked copy; with copyColumns false the copy has no columns. */
    IUpdateableRowFormat createCopy(boolean copyColumns);

    void lock();
}
