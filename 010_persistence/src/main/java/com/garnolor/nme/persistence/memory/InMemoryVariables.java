/*
 * Keeps string variables in a ConcurrentHashMap owned by this object, so values last only as long
 * as it does; that map rejects null keys and values.
 */
package com.garnolor.nme.persistence.memory;

import com.garnolor.nme.core.persistence.INmePersistentVariables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Persistent variables implemented in-memory.
 */
public class InMemoryVariables implements INmePersistentVariables {
    private final Map<String, String> variables = new ConcurrentHashMap<String, String>();

    public String getValue(String key) {
        return variables.get(key);
    }

    public void upsertValue(String key, String value) {
        variables.put(key, value);
    }

}
