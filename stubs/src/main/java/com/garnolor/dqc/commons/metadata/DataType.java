// Stand-in for the host's metadata DataType: the data types of the host's metadata descriptions.
package com.garnolor.dqc.commons.metadata;

/**
 * Data types of metadata columns.
 */
public enum DataType {
    STRING,
    INTEGER,
    BIG_INTEGER,
    FLOAT,
    BOOLEAN,
    DATETIME,
    DAY
}
