// Stand-in for the host's data source: hands out JDBC connections of one configured database,
// transactional ones (auto-commit off) and auto-commit ones.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

public interface IDataSource {

    /** A connection whose work is committed or rolled back by the caller. */
    IConnection getTransactionalConnection() throws SQLException;

    /** An auto-commit connection: each statement is committed at once. */
    IConnection getNonTransactionalConnection() throws SQLException;

    /** Where this data source connects to and as whom. */
    IDataSourceConfiguration getConfiguration();
}
