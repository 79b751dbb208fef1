// Stand-in for the host's MemoryKeyGrouper: collects values with a group key and an order key in memory and
// reads them back sorted by group key, then order key (null keys last).
package com.garnolor.dqc.io.data.grouping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MemoryKeyGrouper<G, O, V> {

    private final Comparator<Object[]> order;
    private final List<Object[]> entries = new ArrayList<>();
    private int pos = -1;

    @SuppressWarnings("unchecked")
    public MemoryKeyGrouper(Comparator<? super G> groupOrder, Comparator<? super O> orderOrder) {
        Comparator<? super G> g = Comparator.nullsLast(groupOrder);
        Comparator<? super O> o = Comparator.nullsLast(orderOrder);
        this.order = (a, b) -> {
            int c = g.compare((G) a[0], (G) b[0]);
            return c != 0 ? c : o.compare((O) a[1], (O) b[1]);
        };
    }

    public void write(G groupKey, O orderKey, V value) {
        entries.add(new Object[] {groupKey, orderKey, value});
    }

    /** Sorts what was written and starts reading from the first value. */
    public void rewind() {
        entries.sort(order);
        pos = 0;
    }

    /** The next value (null at the end), its keys put into the one-element arrays. */
    @SuppressWarnings("unchecked")
    public V read(G[] groupKey, O[] orderKey) {
        if (pos < 0 || pos >= entries.size()) {
            return null;
        }
        Object[] e = entries.get(pos++);
        groupKey[0] = (G) e[0];
        orderKey[0] = (O) e[1];
        return (V) e[2];
    }
}
