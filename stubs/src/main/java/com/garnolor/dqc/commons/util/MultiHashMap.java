// Stand-in for the host's MultiHashMap: a hash map holding a list of values per key, in the order they were put.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map of keys to lists of values.
 */
public class MultiHashMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<>();

    /**
     * Adds the value to the values of the key.
     */
    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * The values of the key, null if it has none.
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    /**
     * The first value of the key, null if it has none.
     */
    public V getFirst(K key) {
        List<V> list = map.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Removes the key and returns its values (null if it had none).
     */
    public List<V> remove(K key) {
        return map.remove(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    /**
     * One entry per value: the pairs (key, value) in key order, then value order.
     */
    public Iterable<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> ret = new ArrayList<>();
        for (Map.Entry<K, List<V>> ent : map.entrySet()) {
            for (V value : ent.getValue()) {
                ret.add(new AbstractMap.SimpleImmutableEntry<>(ent.getKey(), value));
            }
        }
        return ret;
    }
}
