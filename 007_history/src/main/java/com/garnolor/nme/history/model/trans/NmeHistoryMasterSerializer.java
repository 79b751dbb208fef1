/*
 * Writes and reads the compressed BLOB of a master history row for one format: the blob column
 * values in the format's column order, then the active flag, all through a deflate stream. Unlike
 * the instance layout there is no trailing source timestamp, so the two layouts are not
 * interchangeable.
 */
package com.garnolor.nme.history.model.trans;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.history.model.NmeHistoryFormatProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * BLOB serializer for master history.
 */
public class NmeHistoryMasterSerializer implements INmeHistorySerializer {

    private static final ISerializer<Boolean> BOOLEAN_SERIALIZER = SerializerFactory.getSerializer(Boolean.class);

    private final long formatId;

    private final int columnCount;

    /**
     * columnNames[i] and serializers[i] belong to the same column; the order fixed here is the
     * order written and read.
     */
    private final String[] columnNames;

    @SuppressWarnings("unchecked")
    private final ISerializer<Object>[] serializers;

    public NmeHistoryMasterSerializer(NmeHistoryFormatProvider.NmeHistoryFormat format) {
        this.formatId = format.getFormatId();
        List<INmePersistentColumn> columns = format.getBlobColumns();
        this.columnNames = new String[columns.size()];
        this.serializers = new ISerializer[columns.size()];
        int i = 0;
        for (INmePersistentColumn col : columns) {
            this.columnNames[i] = col.getName();
            this.serializers[i] = col.getType().getSerializer();
            i++;
        }
        this.columnCount = columns.size();
    }

    @Override
    public long getFormatId() {
        return formatId;
    }

    @Override
    public ByteArrayOutputStream serialize(Map<String, Object> data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream output = new DeflaterOutputStream(baos);
        for (int i = 0; i < columnCount; i++) {
            serializers[i].serialize(data.get(columnNames[i]), output);
        }
        BOOLEAN_SERIALIZER.serialize((Boolean) data.get("eng_active"), output);
        output.close();
        return baos;
    }

    /**
     * Takes the event's old column values and wasActive; any event type is accepted.
     */
    @Override
    public ByteArrayOutputStream serialize(INmeRecordEventBase event) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream output = new DeflaterOutputStream(baos);
        for (int i = 0; i < columnCount; i++) {
            serializers[i].serialize(event.getOldValue(columnNames[i]), output);
        }
        BOOLEAN_SERIALIZER.serialize(event.wasActive(), output);
        // Closing finishes the deflate stream; without it the trailing compressed bytes would be
        // missing from baos.
        output.close();
        return baos;
    }

    @Override
    public Map<String, Object> deserialize(InputStream input) throws IOException {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        InflaterInputStream inputGzip = new InflaterInputStream(input);
        // Values are read strictly in write order; a stream from a different format would misplace
        // values or fail to read.
        for (int i = 0; i < columnCount; i++) {
            Object val;

            val = serializers[i].deserialize(inputGzip);
            dataMap.put(columnNames[i], val);
        }
        // The active flag comes last; for columns [a, b] the map ends up with a, b and eng_active.
        dataMap.put("eng_active", BOOLEAN_SERIALIZER.deserialize(inputGzip));
        return dataMap;
    }
}
