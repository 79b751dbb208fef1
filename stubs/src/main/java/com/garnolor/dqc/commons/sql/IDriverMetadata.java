// Stand-in for the host's driver metadata: the database type (H2, POSTGRESQL, ...) and lookups
// of tables, temporary tables and sequences by name (ignoring case), and sequence values.
package com.garnolor.dqc.commons.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public interface IDriverMetadata {

    /** The database type: H2, POSTGRESQL, ORACLE, MSSQL, MYSQL, DERBY, DB2 or SYBASE_ASE. */
    String getType();

    /** Whether a table or view of this name exists; an unqualified name in the current schema. */
    boolean tableExists(String name) throws SQLException;

    /** Whether a temporary table of this name is visible to this connection. */
    boolean temporaryTableExists(String name) throws SQLException;

    /**
     * Whether an object of the given kind ("TABLE", "VIEW", "SEQUENCE") exists; an unqualified
     * name in the current schema.
     */
    boolean objectExists(String name, String type) throws SQLException;

    /** The next value of the named sequence. */
    long nextId(String sequence) throws SQLException;

    DatabaseMetaData getMetaData() throws SQLException;
}
