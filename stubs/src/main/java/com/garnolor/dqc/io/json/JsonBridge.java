// Stand-in for the host's JsonBridge: writes maps, collections, arrays and simple values as JSON
// text (with Jackson): numbers and booleans as they are, dates as ISO-8601 text, enums by name,
// any other object as its toString().
package com.garnolor.dqc.io.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            return mapper.writeValueAsString(simple(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }

    private static Object simple(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof Date || value instanceof Calendar) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), simple(e.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Iterable) {
                for (Object o : (Iterable<?>) value) {
                    list.add(simple(o));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(simple(Array.get(value, i)));
                }
            }
            return list;
        }
        return value.toString();
    }
}
