// Stand-in for the host's StringBinding: access to a STRING column.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class StringBinding extends Binding {

    public StringBinding(int index) {
        super(index);
    }

    public String getString(IRecord rec) {
        return (String) get(rec);
    }

    public void setString(IRecord rec, String value) {
        set(rec, value);
    }
}
