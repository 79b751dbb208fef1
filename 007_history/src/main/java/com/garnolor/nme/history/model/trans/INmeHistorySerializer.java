package com.garnolor.nme.history.model.trans;

import com.garnolor.nme.core.events.INmeRecordEventBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * BLOB serializer for NME history.
 */
public interface INmeHistorySerializer {

    /**
     * Get format id.
     * @return format id
     */
    public long getFormatId();

    /**
     * Serialize record event to BLOB.
     * @param event event to serialize.
     * @return BLOB
     * @throws IOException IO exception if serialization failed
     */
    public ByteArrayOutputStream serialize(INmeRecordEventBase event)
            throws IOException;

    /**
     * Serialize raw data into BLOB.
     * @param data data to serialize
     * @return BLOB
     * @throws IOException IO exception if serialization failed
     */
    public ByteArrayOutputStream serialize(Map<String, Object> data)
            throws IOException;

    /**
     * Deserialize read BLOB into data map
     * @param input input stream with BLOB
     * @return data map
     * @throws IOException IO exception if deserialization failed
     */
    public Map<String, Object> deserialize(InputStream input) throws IOException;
}
