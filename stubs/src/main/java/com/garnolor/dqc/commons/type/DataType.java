// Stand-in for the host's DataType: the declared type of a reader column, one per DataTypeEnum.
package com.garnolor.dqc.commons.type;

public enum DataType {
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    BOOLEAN,
    DATETIME,
    DAY;

    public DataTypeEnum toEnum() {
        return DataTypeEnum.valueOf(name());
    }
}
