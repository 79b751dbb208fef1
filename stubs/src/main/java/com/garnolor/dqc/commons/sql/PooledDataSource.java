// Stand-in for the host's pooled data source: opens JDBC connections to one URL through
// DriverManager and keeps the ones given back for reuse.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class PooledDataSource implements IDataSource, IDataSourceConfiguration {

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private final Deque<Connection> idle = new ArrayDeque<>();

    public PooledDataSource(String name, String url, String user, String password) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public IDataSourceConfiguration getConfiguration() {
        return this;
    }

    @Override
    public IConnection getTransactionalConnection() throws SQLException {
        return new JdbcConnection(this, take(), true);
    }

    @Override
    public IConnection getNonTransactionalConnection() throws SQLException {
        return new JdbcConnection(this, take(), false);
    }

    private Connection take() throws SQLException {
        synchronized (idle) {
            Connection c = idle.pollFirst();
            if (c != null) {
                return c;
            }
        }
        return DriverManager.getConnection(url, user, password);
    }

    /** Takes a connection back: a reusable one is kept, any other closed. */
    void release(Connection connection, boolean reusable) throws SQLException {
        if (reusable) {
            synchronized (idle) {
                idle.addFirst(connection);
            }
        } else {
            connection.close();
        }
    }

    /** Closes the idle connections. */
    public void close() {
        synchronized (idle) {
            for (Connection c : idle) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // already gone
                }
            }
            idle.clear();
        }
    }
}
