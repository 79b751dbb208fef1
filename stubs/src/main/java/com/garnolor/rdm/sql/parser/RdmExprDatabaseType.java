// Stand-in for the host's RdmExprDatabaseType: the SQL dialect a filter expression is compiled for.
package com.garnolor.rdm.sql.parser;

public enum RdmExprDatabaseType {
    ORACLE,
    POSTGRES,
    H2,
    MSSQL2005,
    DERBY
}
