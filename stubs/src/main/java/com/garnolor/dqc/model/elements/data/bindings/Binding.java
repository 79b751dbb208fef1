// Stand-in for the host's Binding: reads and writes one column of records of a format, by its index.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Untyped access to one column.
 */
public class Binding {

    protected final int index;

    public Binding(int index) {
        this.index = index;
    }

    public Object get(IRecord rec) {
        return rec.internalGet(index);
    }

    public void set(IRecord rec, Object value) {
        rec.internalSet(index, value);
    }

    public int getIndex() {
        return index;
    }
}
