// Stand-in for the host's connection class: wraps one JDBC connection of a PooledDataSource.
// A transactional connection runs with auto-commit off; on an auto-commit one commit and
// rollback do nothing. close() rolls back what is left uncommitted and hands the JDBC
// connection back to its data source.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcConnection implements IConnection {

    private final PooledDataSource dataSource;
    private final Connection connection;
    private final boolean transactional;
    private IDriverMetadata driverMetadata;
    private boolean closed;

    public JdbcConnection(PooledDataSource dataSource, Connection connection, boolean transactional) throws SQLException {
        this.dataSource = dataSource;
        this.connection = connection;
        this.transactional = transactional;
        connection.setAutoCommit(!transactional);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    @Override
    public void commitTransaction() throws SQLException {
        if (transactional) {
            connection.commit();
        }
    }

    @Override
    public void rollbackTransaction() throws SQLException {
        if (transactional) {
            connection.rollback();
        }
    }

    @Override
    public boolean isTransactional() {
        return transactional;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed || connection.isClosed();
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        boolean reusable = false;
        try {
            if (!connection.isClosed()) {
                if (transactional) {
                    connection.rollback();
                }
                reusable = true;
            }
        } finally {
            dataSource.release(connection, reusable);
        }
    }

    @Override
    public void safeClose() {
        try {
            close();
        } catch (SQLException | RuntimeException e) {
            // nothing more can be done
        }
    }

    @Override
    public IDriverMetadata getDriverMetadata() {
        if (driverMetadata == null) {
            driverMetadata = new JdbcDriverMetadata(connection);
        }
        return driverMetadata;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
