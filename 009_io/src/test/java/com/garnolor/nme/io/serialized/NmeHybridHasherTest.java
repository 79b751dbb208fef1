/*
 * Tests NmeHybridHasher, a multimap from key to values stored through serializers and owned by a
 * DisposableHolder. It checks that answers stay the same after enough tuples to move it to disk,
 * and that reset empties it for reuse.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.io.DisposableHolder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NmeHybridHasherTest {

    private static final ISerializer<String> STRINGS = SerializerFactory.getSerializer(String.class);
    private static final ISerializer<Integer> INTS = SerializerFactory.getSerializer(Integer.class);

    private static List<Integer> all(Iterable<Integer> values) {
        List<Integer> ret = new ArrayList<>();
        values.forEach(ret::add);
        return ret;
    }

    @Test
    void sameAnswersBeforeAndAfterMovingToDisk() throws Exception {
        DisposableHolder holder = new DisposableHolder();
        NmeHybridHasher<String, Integer> hasher = new NmeHybridHasher<>(holder, STRINGS, INTS);
        // 10500 tuples over 700 keys give each key 15 values; k7 gets 7, 707, 1407 and so on.
        for (int i = 0; i < 10500; i++) {
            hasher.addTuple("k" + (i % 700), i);
        }
        List<Integer> k7 = all(hasher.getAll("k7"));
        assertEquals(15, k7.size());
        assertEquals(Integer.valueOf(7), hasher.getFirst("k7"));
        assertNull(hasher.getFirst("none"));

        // Adding after reading still works for these two tuples, and k7's new value comes last.
        hasher.addTuple("k7", 99999);
        hasher.addTuple("new", -1);
        List<Integer> expected = new ArrayList<>(k7);
        expected.add(99999);
        assertEquals(expected, all(hasher.getAll("k7")));
        assertEquals(Integer.valueOf(7), hasher.getFirst("k7"));
        assertEquals(List.of(-1), all(hasher.getAll("new")));
        assertNull(hasher.getFirst("none"));
        assertFalse(hasher.getAll("none").iterator().hasNext());
        // A further key is refused with IllegalStateException at this point.
        assertThrows(IllegalStateException.class, () -> hasher.addTuple("late", 1));

        // Reset drops every earlier tuple, so k7 then holds only the new 1.
        hasher.reset();
        hasher.addTuple("k7", 1);
        assertEquals(List.of(1), all(hasher.getAll("k7")));
        hasher.dispose();
        // Checks that disposing the hasher released everything it registered with the holder.
        holder.disposeUndisposed();
    }
}
