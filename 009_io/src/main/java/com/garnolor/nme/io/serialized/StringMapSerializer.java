/*
 * Serializes a map by writing the values for a fixed list of keys, each with the serializer of
 * that key's column type, in the order the type map iterated at construction. Neither the keys nor
 * a count is written, so the reader and the writer must be built from type maps with the same
 * iteration order.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.model.EntityColumnType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes a map of anything (with string keys).
 */
public class StringMapSerializer implements ISerializer<Map<String, Object>> {
    private final String[] keys;
    private final ISerializer<Object>[] serializers;

    /**
     * @param typeMap map key to column type map which determines the serializers used
     */
    public StringMapSerializer(Map<String, EntityColumnType> typeMap) {
        List<String> keyList = new ArrayList<String>();
        List<ISerializer<Object>> serList = new ArrayList<ISerializer<Object>>();

        for (Map.Entry<String, EntityColumnType> ent : typeMap.entrySet()) {
            keyList.add(ent.getKey());
            serList.add(ent.getValue().getSerializer());
        }
        // keys and serializers are parallel arrays in which index i pairs a key with its column
        // serializer.
        keys = keyList.toArray(new String[keyList.size()]);
        serializers = serList.toArray(new ISerializer[serList.size()]);
    }

    @Override
    public Map<String, Object> deserialize(InputStream input) throws IOException {
        Map<String, Object> ret = new HashMap<String, Object>();
        for (int i = 0; i < serializers.length; ++i) {
            // Every listed key is present in the result, read back in the same order it was
            // written.
            ret.put(keys[i], serializers[i].deserialize(input));
        }
        return ret;
    }

    @Override
    public void serialize(Map<String, Object> map, OutputStream output) throws IOException {
        for (int i = 0; i < serializers.length; ++i) {
            // A key that is absent from the map passes null to its serializer, and map entries
            // whose keys are not in the list are not written.
            serializers[i].serialize(map.get(keys[i]), output);
        }
    }
}
