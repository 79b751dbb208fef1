// Stand-in for the host's connection wrapper: one JDBC connection, either transactional or
// auto-commit (commit and rollback then do nothing), with the database's driver metadata.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IConnection {

    PreparedStatement prepareStatement(String sql) throws SQLException;

    /** A statement calling a stored procedure (or any SQL) on the underlying connection. */
    default java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        return getConnection().prepareCall(sql);
    }

    /** Runs one statement without parameters and returns the update count. */
    int executeUpdate(String sql) throws SQLException;

    void commitTransaction() throws SQLException;

    void rollbackTransaction() throws SQLException;

    boolean isTransactional();

    boolean isClosed() throws SQLException;

    /** Gives the connection back; uncommitted work of a transactional connection is rolled back. */
    void close() throws SQLException;

    /** close() that logs nothing and throws nothing. */
    void safeClose();

    IDriverMetadata getDriverMetadata();

    /** The underlying JDBC connection. */
    Connection getConnection();

    /** A statement with named parameters (:name) on this connection. */
    default com.garnolor.dqc.commons.util.sql.ISqlStatement createSqlStatement(String sql) throws SQLException {
        return new com.garnolor.dqc.commons.util.sql.NamedSqlStatement(getConnection(), sql);
    }

    /** A statement with named parameters (:name) that may use only the expected names. */
    default com.garnolor.dqc.commons.util.sql.ISqlStatement createSqlStatement(String sql, java.util.List<String> expectedParameters) throws SQLException {
        return new com.garnolor.dqc.commons.util.sql.NamedSqlStatement(getConnection(), sql, expectedParameters);
    }
}
