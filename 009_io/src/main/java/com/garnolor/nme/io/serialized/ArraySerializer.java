/*
 * Serializes a fixed-length row of values by chaining one serializer per column, each taken from a
 * column type in the collection's iteration order. Reading and writing walk the columns in the
 * same order, so a row round-trips only when both sides were built from the same sequence of
 * types.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.model.EntityColumnType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements serializer for arrays of elements with defined varTypes.
 */
public class ArraySerializer implements ISerializer<Object[]> {

    private final ISerializer<Object>[] serializers;

    public ArraySerializer(Collection<EntityColumnType> types) {
        List<ISerializer<Object>> serList = new ArrayList<ISerializer<Object>>();
        for (EntityColumnType type: types) {
            serList.add(type.getSerializer());
        }
        serializers = serList.toArray(new ISerializer[serList.size()]);
    }

    @Override
    public Object[] deserialize(InputStream input) throws IOException {
        // read full tuple
        Object[] ret = new Object[serializers.length];

        for (int i = 0; i < serializers.length; i++) {
            ret[i] = serializers[i].deserialize(input);
        }
        return ret;
    }

    @Override
    public void serialize(Object[] data, OutputStream output) throws IOException {
        // data must have at least as many elements as there are column types; any extra trailing
        // elements are not written.
        for (int i = 0; i < serializers.length; i++) {
            serializers[i].serialize(data[i], output);
        }
    }
}
