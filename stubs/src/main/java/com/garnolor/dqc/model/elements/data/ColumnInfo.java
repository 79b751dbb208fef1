// Stand-in for the host's ColumnInfo: one column of a plan record format, its runtime type, name and access.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;

/**
 * A typed, named column of a record format.
 */
public class ColumnInfo extends ObjectAttributeInfo {

    private final AccessMode accessMode;

    public ColumnInfo(RuntimeDataType type, String name, AccessMode accessMode) {
        super(name, type);
        this.accessMode = accessMode;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    @Override
    public String toString() {
        return getName() + ":" + getType();
    }
}
