// Stand-in for the host's SQL statement with named parameters: ":name" in the SQL text, values
// set by name.
package com.garnolor.dqc.commons.util.sql;

import java.sql.SQLException;

public interface ISqlStatement extends AutoCloseable {

    void setLong(String name, long value) throws SQLException;

    void setString(String name, String value) throws SQLException;

    void setObject(String name, Object value) throws SQLException;

    /** Runs the statement; true if it gave a result set. */
    boolean execute() throws SQLException;

    @Override
    void close() throws SQLException;
}
