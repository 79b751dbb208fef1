// Stand-in for the host's database type enumeration (named as IDriverMetadata.getType() names them).
package com.garnolor.dqc.io.jdbc;

public enum DbType {
    H2,
    POSTGRESQL,
    ORACLE,
    MSSQL,
    MYSQL,
    DERBY,
    DB2,
    SYBASE_ASE
}
