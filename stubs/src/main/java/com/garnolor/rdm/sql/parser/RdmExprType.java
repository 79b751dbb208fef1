// Stand-in for the host's RdmExprType: the value types of columns in an SQL filter expression.
package com.garnolor.rdm.sql.parser;

public enum RdmExprType {
    STRING,
    INTEGER,
    LONG_INTEGER,
    BIG_INTEGER,
    FLOAT,
    BOOLEAN,
    DATETIME
}
