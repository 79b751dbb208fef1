// Stand-in for the host's ISeekInfo: the result of looking a key up in the on-disk lookup table.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.IOException;
import java.util.Iterator;

/**
 * The values found for a key.
 */
public interface ISeekInfo<K, V> {

    long getRecordsCount();

    /**
     * Iterator over the values, read from the table as it goes.
     */
    Iterator<V> getRecordIterator() throws IOException;
}
