// Stand-in for the host's SQL statement implementation: turns each :name outside quotes into a JDBC "?"
// and binds every occurrence of a name.
package com.garnolor.dqc.commons.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NamedSqlStatement implements ISqlStatement {

    private final PreparedStatement statement;
    private final List<String> names = new ArrayList<>();
    private List<String> expectedParameters;

    /**
     * A statement that may use only the expected parameter names; setting an expected name the SQL
     * does not use does nothing.
     */
    public NamedSqlStatement(Connection connection, String sql, List<String> expectedParameters) throws SQLException {
        this(connection, sql);
        for (String n : names) {
            if (!expectedParameters.contains(n)) {
                statement.close();
                throw new SQLException("Unknown parameter :" + n + ", expected one of " + expectedParameters);
            }
        }
        this.expectedParameters = expectedParameters;
    }

    public NamedSqlStatement(Connection connection, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (!quoted && c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j))) {
                    j++;
                }
                names.add(sql.substring(i + 1, j));
                sb.append('?');
                i = j - 1;
            } else {
                sb.append(c);
            }
        }
        statement = connection.prepareStatement(sb.toString());
    }

    @Override
    public void setLong(String name, long value) throws SQLException {
        setObject(name, value);
    }

    @Override
    public void setString(String name, String value) throws SQLException {
        setObject(name, value);
    }

    @Override
    public void setObject(String name, Object value) throws SQLException {
        boolean found = false;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                statement.setObject(i + 1, value);
                found = true;
            }
        }
        if (!found && (expectedParameters == null || !expectedParameters.contains(name))) {
            throw new SQLException("Statement has no parameter :" + name);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        return statement.execute();
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
