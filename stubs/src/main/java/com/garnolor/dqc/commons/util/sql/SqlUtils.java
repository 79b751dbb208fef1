// Stand-in for the host's SQL helpers: closing connections, statements and result sets
// without throwing (null is allowed).
package com.garnolor.dqc.commons.util.sql;

import com.garnolor.dqc.commons.sql.IConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUtils {

    public static void safeConnectionClose(IConnection connection) {
        if (connection != null) {
            connection.safeClose();
        }
    }

    public static void safeStatementClose(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }

    public static void safeStatementClose(ISqlStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }

    public static void safeResultSetClose(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }
}
