// Stand-in for the host's JsonBridge: writes maps, lists, beans and simple values as JSON text
// (with Jackson; dates as ISO-8601 text, enums by name).
package com.garnolor.dqc.io.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.text.SimpleDateFormat;

public final class JsonBridge {

    private JsonBridge() {
    }

    /**
     * @param value the value
     * @param pretty indent the text
     * @return the JSON text
     * @throws IllegalArgumentException when the value cannot be written
     */
    public static String toString(Object value, boolean pretty) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        if (pretty) {
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
        }
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }
}
