// Stand-in for the host's CaseInsensitiveKeyMap: a map of String keys looked up regardless of
// their case; it keeps the insertion order and the key spelling first put.
package com.garnolor.dqc.commons.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map with String keys compared ignoring case.
 */
public class CaseInsensitiveKeyMap<V> extends LinkedHashMap<String, V> {

    private static final long serialVersionUID = 1L;

    /** Lower-cased key to the key as stored. */
    private final Map<String, String> keys = new HashMap<>();

    public CaseInsensitiveKeyMap() {
    }

    public CaseInsensitiveKeyMap(Map<String, ? extends V> map) {
        putAll(map);
    }

    private static String fold(Object key) {
        return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public V get(Object key) {
        String stored = this.keys.get(fold(key));
        return stored == null && !this.keys.containsKey(fold(key)) ? null : super.get(stored);
    }

    @Override
    public boolean containsKey(Object key) {
        return this.keys.containsKey(fold(key));
    }

    @Override
    public V put(String key, V value) {
        String stored = this.keys.get(fold(key));
        if (stored == null && !this.keys.containsKey(fold(key))) {
            this.keys.put(fold(key), key);
            stored = key;
        }
        return super.put(stored, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        for (Map.Entry<? extends String, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        if (!this.keys.containsKey(fold(key))) {
            return null;
        }
        return super.remove(this.keys.remove(fold(key)));
    }

    @Override
    public void clear() {
        this.keys.clear();
        super.clear();
    }
}
