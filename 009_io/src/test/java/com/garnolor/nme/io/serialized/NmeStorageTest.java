/*
 * Tests two disk-backed stores. NmeExternalRecordStorage is written, read twice, locked against
 * writes, and reset for reuse. NmeFileStorage writes maps through a StringMapSerializer and reads
 * them back by count.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.io.DisposableHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class NmeStorageTest {

    @Test
    void externalRecordStorageRoundTrip() throws Exception {
        DisposableHolder holder = new DisposableHolder();
        NmeExternalRecordStorage<Long> storage = new NmeExternalRecordStorage<>(holder, SerializerFactory.getSerializer(Long.class));
        // 10005 records, enough for the test to span the store's internal blocks.
        for (long i = 0; i < 10005; i++) {
            storage.addRecord(i);
        }
        assertEquals(10005, storage.getSize());
        // Two passes show a reader can be made again and gives the same order.
        for (int pass = 0; pass < 2; pass++) {
            long expected = 0;
            for (Long rec : storage.createReader()) {
                assertEquals(expected++, rec.longValue());
            }
            assertEquals(10005, expected);
        }
        // After reading has begun, adding is refused.
        assertThrows(IllegalStateException.class, () -> storage.addRecord(1L));
        Iterable<Long> reader = storage.createReader();
        storage.reset();
        // A reader made before reset fails on use rather than returning stale records.
        assertThrows(IllegalStateException.class, () -> reader.iterator().hasNext());
        storage.addRecord(7L);
        assertEquals(List.of(7L), read(storage.createReader().iterator()));
        storage.dispose();
        holder.disposeUndisposed();
    }

    @Test
    void fileStorageRoundTrip(@TempDir Path dir) throws Exception {
        // Insertion order of the map fixes the column order the serializer writes.
        Map<String, EntityColumnType> types = new LinkedHashMap<>();
        types.put("name", EntityColumnType.STRING);
        types.put("id", EntityColumnType.LONG);
        ISerializer<Map<String, Object>> ser = new StringMapSerializer(types);
        File file = dir.resolve("records").toFile();
        NmeFileStorage.FileStorageWriter<Map<String, Object>> writer = NmeFileStorage.openWriter(file, ser);
        List<Map<String, Object>> written = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> rec = new LinkedHashMap<>();
            // The middle record has a null name, to check that null survives the round trip.
            rec.put("name", i == 1 ? null : "n" + i);
            // Map equality below means the LONG column must read back as a BigInteger equal to
            // this one.
            rec.put("id", BigInteger.valueOf(i));
            writer.write(rec);
            written.add(rec);
        }
        writer.close();
        // The reader is told to expect three records, the count written.
        NmeFileStorage.FileStorageReader<Map<String, Object>> reader = NmeFileStorage.openReader(file, ser, 3);
        assertEquals(written, read(reader));
        // Past the given count, next throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, reader::next);
    }

    /**
     * Drains an iterator into a list so whole sequences can be compared.
     */
    private static <T> List<T> read(Iterator<T> it) {
        List<T> ret = new ArrayList<>();
        while (it.hasNext()) {
            ret.add(it.next());
        }
        return ret;
    }
}
