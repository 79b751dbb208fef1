// Stand-in for the host's RuntimeDataType: the runtime type of a plan column, one instance per DataTypeEnum.
package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runtime data type of a column, one shared instance per {@link DataTypeEnum}.
 */
public class RuntimeDataType {

    private static final Map<DataTypeEnum, RuntimeDataType> TYPES = new EnumMap<>(DataTypeEnum.class);

    static {
        for (DataTypeEnum type : DataTypeEnum.values()) {
            TYPES.put(type, new RuntimeDataType(type));
        }
    }

    private final DataTypeEnum dataType;

    private RuntimeDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the runtime type of the given data type.
     */
    public static RuntimeDataType valueOf(DataTypeEnum dataType) {
        return TYPES.get(dataType);
    }

    public DataTypeEnum getDataType() {
        return this.dataType;
    }

    public DataTypeEnum toEnum() {
        return this.dataType;
    }

    /** Whether this is the LONG type. */
    public boolean isLong() {
        return this.dataType == DataTypeEnum.LONG;
    }

    @Override
    public String toString() {
        return this.dataType.name();
    }
}
