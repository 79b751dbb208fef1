// Stand-in for the host's BooleanBinding: access to a BOOLEAN column.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class BooleanBinding extends Binding {

    public BooleanBinding(int index) {
        super(index);
    }

    public Boolean getBoolean(IRecord rec) {
        return (Boolean) get(rec);
    }

    public void setBoolean(IRecord rec, Boolean value) {
        set(rec, value);
    }
}
