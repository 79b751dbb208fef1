/*
 * Writes and reads processed-record info in a recursive binary layout built with the Serialize
 * helpers. The layout is: id, change type name, the number of related groups, and for each group
 * its name, its item count and its items in the same layout. Then come the attribute count and the
 * key/value string pairs. deserialize must read fields in exactly the order serialize writes them,
 * or every later field is misread.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProcessRecordInfoHelper {

    /**
     * Ulozi do streamu
     *
     * @param os   cilovy OutputStream
     * @param id   id recordu
     * @param recordChange typ zmeny recordu
     * @param relatedRecords related records
     * @param attributes mapa dalsich atributu
     * @throws IOException if I/O error occurs
     */
    public static void serialize(OutputStream os, Long id, RecordChangeType recordChange, Map<String, List<IProcessedRecordInfo>> relatedRecords, Map<String, String> attributes) throws IOException {
        Serialize.serializeBigLong(id, os);
        // The change type is stored by enum name, so renaming a constant breaks existing data;
        // valueOf on read throws IllegalArgumentException for an unknown name.
        Serialize.serializePrefixString(recordChange.name(), os);

        // Example: no related records and one attribute a=b are written as id, name, 0, 1, "a",
        // "b".
        Serialize.serializeInt(relatedRecords.size(), os);
        for (Map.Entry<String, List<IProcessedRecordInfo>> entry : relatedRecords.entrySet()) {
            Serialize.serializePrefixString(entry.getKey(), os);
            Serialize.serializeInt(entry.getValue().size(), os);
            for (IProcessedRecordInfo item : entry.getValue()) {
                // Nested items recurse with the same layout, so the nesting depth follows the
                // depth of related records.
                serialize(os, item.getId(), item.getRecordChange(), item.getRelatedRecords(), item.getAttributes());
            }
        }

        Serialize.serializeInt(attributes.size(), os);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Serialize.serializePrefixString(entry.getKey(), os);
            Serialize.serializePrefixString(entry.getValue(), os);
        }

    }

    /**
     * Nacte ze streamu
     *
     * @param is zdrojovy stream
     * @return precteny processed record
     * @throws IOException if I/O error occurs
     */
    public static ProcessedRecordInfo deserialize(final InputStream is) throws IOException {
        Long id = Serialize.deserializeBigLong(is);
        RecordChangeType recordChange = RecordChangeType.valueOf(Serialize.deserializePrefixString(is));
        Map<String, List<IProcessedRecordInfo>> relatedRecords = new ListMap();

        int mapSize = Serialize.deserializeInt(is);
        for (int i = 0; i < mapSize; ++i) {
            String rel = Serialize.deserializePrefixString(is);
            List<IProcessedRecordInfo> recs = new ArrayList<IProcessedRecordInfo>();
            int listSize = Serialize.deserializeInt(is);
            for (int j = 0; j < listSize; ++j) {
                // The recursion mirrors serialize, reading each nested item completely before its
                // sibling.
                ProcessedRecordInfo rec = deserialize(is);
                recs.add(rec);
            }
            relatedRecords.put(rel, recs);
        }

        // The second count read from the stream is the attribute count, which follows all
        // related-record groups.
        mapSize = Serialize.deserializeInt(is);
        Map<String, String> attributes = new ListMap();

        for (int i = 0; i < mapSize; ++i) {
            String key = Serialize.deserializePrefixString(is);
            String value = Serialize.deserializePrefixString(is);
            attributes.put(key, value);
        }

        return new ProcessedRecordInfo(id, recordChange, relatedRecords, attributes);
    }
}
