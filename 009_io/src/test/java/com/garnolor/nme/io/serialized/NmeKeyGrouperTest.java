/*
 * Tests the external grouping and joining utilities. NmeKeyGrouper is forced to sort on disk, then
 * read back sorted by key. NmeExternalRecordJoiner gathers values from two sources under shared
 * keys.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.io.DisposableHolder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NmeKeyGrouperTest {

    @Test
    @SuppressWarnings("unchecked")
    void groupsByKey() throws Exception {
        // a small memory bound makes the grouper sort on disk
        System.setProperty("dqc.performance.sortMemoryRecords", "3");
        // The property is cleared in finally, so later tests do not inherit the small bound.
        try {
            DisposableHolder holder = new DisposableHolder();
            NmeKeyGrouper<String, Integer> grouper = new NmeKeyGrouper<>(ComparableComparator.INSTANCE,
                    SerializerFactory.getSerializer(String.class), SerializerFactory.getSerializer(Integer.class), holder);
            // Eight keys against a bound of three records force more than one sorted run.
            String[] keys = {"b", "a", "c", "a", "b", "a", "c", "b"};
            for (int i = 0; i < keys.length; i++) {
                grouper.add(keys[i], i);
            }
            assertEquals(8, grouper.size());
            grouper.rewind();
            String[] key = new String[1];
            List<String> read = new ArrayList<>();
            Integer value;
            // read returns the value and writes the key into key[0]; null ends the data.
            while ((value = grouper.read(key)) != null) {
                read.add(key[0] + value);
            }
            // Keys come sorted, and the values of each key keep the order they were added (a1, a3,
            // a5).
            assertEquals(List.of("a1", "a3", "a5", "b0", "b4", "b7", "c2", "c6"), read);
            grouper.dispose();
            holder.disposeUndisposed();
        } finally {
            System.clearProperty("dqc.performance.sortMemoryRecords");
        }
    }

    @Test
    void joinsRecordsOfSourcesByKey() throws Exception {
        NmeExternalRecordJoiner<String> joiner = new NmeExternalRecordJoiner<>(String.class, new DisposableHolder(),
                SerializerFactory.getSerializer(String.class), SerializerFactory.getSerializer(Long.class));
        joiner.addRecord("x", 1, 10L);
        joiner.addRecord("y", 0, "y-left");
        joiner.addRecord("x", 0, "x-left");
        joiner.addRecord("x", 1, 11L);
        // Two serializers give two sources, 0 and 1, so index 2 is rejected.
        assertThrows(IllegalArgumentException.class, () -> joiner.addRecord("x", 2, 1L));
        joiner.rewind();
        INmeRecordJoiner.Joined<String> x = joiner.getNext();
        assertEquals("x", x.key);
        // data holds one array per source; both of x's source-1 values are kept, in the order
        // added.
        assertEquals("[[x-left], [10, 11]]", Arrays.deepToString(x.data));
        INmeRecordJoiner.Joined<String> y = joiner.getNext();
        // y has no source-1 records, so that array is empty; after y, getNext returns null.
        assertEquals("[[y-left], []]", Arrays.deepToString(y.data));
        assertNull(joiner.getNext());
        joiner.dispose();
    }
}
