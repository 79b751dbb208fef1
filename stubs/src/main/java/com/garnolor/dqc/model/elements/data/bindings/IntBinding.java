// Stand-in for the host's IntBinding: access to an INTEGER column.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class IntBinding extends Binding {

    public IntBinding(int index) {
        super(index);
    }

    public Integer getInteger(IRecord rec) {
        return (Integer) get(rec);
    }

    public void setInt(IRecord rec, int value) {
        set(rec, value);
    }
}
