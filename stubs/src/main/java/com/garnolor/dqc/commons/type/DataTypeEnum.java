// Stand-in for the host's DataTypeEnum: the data types of the host's expressions and plan columns.
package com.garnolor.dqc.commons.type;

/**
 * Data types of the host's expressions and records.
 */
public enum DataTypeEnum {
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    BOOLEAN,
    DATETIME,
    DAY
}
