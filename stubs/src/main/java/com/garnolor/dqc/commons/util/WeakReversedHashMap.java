// Stand-in for the host's map with weakly held values: an entry goes away once nothing else
// holds its value.
package com.garnolor.dqc.commons.util;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WeakReversedHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, WeakReference<V>> map = new HashMap<>();

    @Override
    public V get(Object key) {
        WeakReference<V> ref = map.get(key);
        V v = ref == null ? null : ref.get();
        if (ref != null && v == null) {
            map.remove(key);
        }
        return v;
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        WeakReference<V> old = map.put(key, new WeakReference<>(value));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        WeakReference<V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public void clear() {
        map.clear();
    }

    /** The entries whose values are still held (a copy). */
    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> entries = new LinkedHashSet<>();
        for (Iterator<Entry<K, WeakReference<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Entry<K, WeakReference<V>> e = it.next();
            V v = e.getValue().get();
            if (v == null) {
                it.remove();
            } else {
                entries.add(new SimpleEntry<>(e.getKey(), v));
            }
        }
        return entries;
    }
}
