/*
 * Writes and reads the compressed BLOB that an instance history row stores for one format. The
 * constructor fixes the column order and the serializer of each column from the format's blob
 * columns. Both serialize methods emit those values in that order, followed by the active flag and
 * the source timestamp, through a deflate stream. deserialize inflates the stream and reads the
 * values back in the same order into a map keyed by column name plus eng_active and
 * eng_source_timestamp.
 */
package com.garnolor.nme.history.model.trans;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.history.model.NmeHistoryFormatProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * BLOB serializer for instance history.
 */
public class NmeHistoryInstanceSerializer implements INmeHistorySerializer {

    private static final ISerializer<Boolean> BOOLEAN_SERIALIZER = SerializerFactory.getSerializer(Boolean.class);

    private static final ISerializer<Date> DATE_SERIALIZER = SerializerFactory.getSerializer(Date.class);

    /**
     * Identifies the layout; a BLOB must be read by a serializer built from the same format, since
     * the stream itself records no names or counts.
     */
    private final long formatId;

    private final int columnCount;

    /**
     * columnNames[i] and serializers[i] describe the same column, in the format's blob column
     * order; for columns [a, b] the stream holds a, b, active flag, source timestamp.
     */
    private final String[] columnNames;

    @SuppressWarnings("unchecked")
    private final ISerializer<Object>[] serializers;

    public NmeHistoryInstanceSerializer(NmeHistoryFormatProvider.NmeHistoryFormat format) {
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

    /**
     * Stores the event's old column values and wasActive; an event that is not an
     * INmeInstanceRecordEvent causes IllegalArgumentException.
     */
    @Override
    public ByteArrayOutputStream serialize(INmeRecordEventBase event) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream output = new DeflaterOutputStream(baos);
        for (int i = 0; i < columnCount; i++) {
            serializers[i].serialize(event.getOldValue(columnNames[i]), output);
        }
        BOOLEAN_SERIALIZER.serialize(event.wasActive(), output);
        if (!(event instanceof INmeInstanceRecordEvent)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " encountered non-instance event");
        }
        INmeInstanceRecordEvent instEvent = (INmeInstanceRecordEvent) event;
        DATE_SERIALIZER.serialize(instEvent.getRecordMetadata().getSourceTimestamp(), output);
        // close finishes the deflate stream so the trailing compressed data reaches baos;
        // returning before this would leave the BLOB truncated.
        output.close();
        return baos;
    }

    @Override
    public ByteArrayOutputStream serialize(Map<String, Object> data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream output = new DeflaterOutputStream(baos);
        for (int i = 0; i < columnCount; i++) {
            serializers[i].serialize(data.get(columnNames[i]), output);
        }
        // A non-Boolean value under eng_active or a non-Date value under eng_source_timestamp
        // throws ClassCastException here.
        BOOLEAN_SERIALIZER.serialize((Boolean) data.get("eng_active"), output);
        DATE_SERIALIZER.serialize((Date) data.get("eng_source_timestamp"), output);
        output.close();
        return baos;
    }

    @Override
    public Map<String, Object> deserialize(InputStream input) throws IOException {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        InflaterInputStream inputGzip = new InflaterInputStream(input);
        for (int i = 0; i < columnCount; i++) {
            Object val;

            val = serializers[i].deserialize(inputGzip);
            dataMap.put(columnNames[i], val);
        }
        // Read after all columns, matching the write order; any other order would misalign every
        // later value.
        dataMap.put("eng_active", BOOLEAN_SERIALIZER.deserialize(inputGzip));
        dataMap.put("eng_source_timestamp", DATE_SERIALIZER.deserialize(inputGzip));
        return dataMap;
    }
}
