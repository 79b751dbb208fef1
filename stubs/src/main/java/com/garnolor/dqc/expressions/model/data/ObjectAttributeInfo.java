// Stand-in for the host's ObjectAttributeInfo: one column of a record format, its name and runtime type.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/**
 * A named, typed column of a record format.
 */
public class ObjectAttributeInfo {

    private final String name;

    private final RuntimeDataType type;

    public ObjectAttributeInfo(String name, RuntimeDataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public RuntimeDataType getType() {
        return this.type;
    }
}
