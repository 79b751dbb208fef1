/*
 * Stores string key-value pairs in a table named by the given prefix plus _vars, with a
 * 100-character key column k as the primary key and a value column v. The table is created or
 * synchronized through DbPersistentTable. getValue reads on a non-transactional connection.
 * upsertValue reads and writes on one transactional connection, inserting when the key has no row
 * and updating otherwise, then commits. Every SQLException is rethrown wrapped in an NmeException.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database implementation of persistent variables.
 *
 */
public class DbPersistentVariables implements INmePersistentVariables {

    /**
     * The names k and v also appear literally in the SQL strings below, so changing these
     * constants means changing those strings too.
     */
    private static final String VARS_TABLE = "_vars";
    private static final String VARS_TABLE_KEY = "k";
    private static final String VARS_TABLE_VALUE = "v";

    private DbPersistentTable table;

    private final IDataSource dataSource;

    /**
     * Constructor for initializing variable store.
     * @throws SQLException
     */
    public DbPersistentVariables(final String prefix, final IDataSource dataSource, final ILogger logger) throws SQLException {
        final List<INmePersistentColumn> cols = new ArrayList<>();
        cols.add(new NmePersistentColumnImpl(VARS_TABLE_KEY, EntityColumnType.STRING, 100));
        cols.add(new NmePersistentColumnImpl(VARS_TABLE_VALUE, EntityColumnType.STRING, 0));

        // Passing k as the key stops DbPersistentTable from adding an artificial xid column, so
        // the insert statement binds only k and v.
        table = new DbPersistentTable(VARS_TABLE, cols, VARS_TABLE_KEY, Collections.<String>emptyList(), prefix, dataSource, logger);
        this.dataSource = dataSource;
    }


    @Override
    public String getValue(final String key) throws NmeException {
        IConnection c = null;
        try {
            // The connection is closed in finally whether the read succeeds or fails.
            c = dataSource.getNonTransactionalConnection();

            return getValue(key, c);
        } catch (final SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeConnectionClose(c);
        }
    }

    /**
     * Takes the caller's connection, so upsertValue reads within the same transaction it later
     * writes and commits.
     */
    private String getValue(final String key, final IConnection c) throws NmeException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement("SELECT v FROM " + table.getFullName() + " WHERE k = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // A missing row gives null, the same result as a row whose value is null; hasKey tells
            // the two cases apart.
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } catch (final SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeResultSetClose(rs);
            SqlUtils.safeStatementClose(ps);
        }

    }

    /**
     * Only checks whether a row with the key exists, regardless of its value.
     */
    private boolean hasKey(final String key, final IConnection c) throws NmeException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement("SELECT 1 FROM " + table.getFullName() + " WHERE k = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            return rs.next();
        } catch (final SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeResultSetClose(rs);
            SqlUtils.safeStatementClose(ps);
        }
    }

    @Override
    public void upsertValue(final String key, final String value) throws NmeException {
        IConnection c = null;
        PreparedStatement ps = null;
        try {
            c = dataSource.getTransactionalConnection();

            // hasKey runs only when getValue returned null, so a key with a non-null value costs
            // one query before the update.
            final String currentValue = getValue(key, c);
            if (currentValue == null && !hasKey(key, c)) {
                // Relies on dataColumns order being k then v; a stored null value does not lead
                // here, as the key's row is checked for separately.
                ps = c.prepareStatement(table.getInsertSql());
                ps.setString(1, key);
                ps.setString(2, value);
            } else {
                // Parameter order here is value then key, the reverse of the insert branch.
                ps = c.prepareStatement("UPDATE " + table.getFullName() + " SET v = ? WHERE k = ?");
                ps.setString(1, value);
                ps.setString(2, key);

            }
            ps.execute();
            // The commit is reached only after execute succeeds; on an SQLException the method
            // rethrows before it.
            c.commitTransaction();
        } catch (final SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeStatementClose(ps);
            SqlUtils.safeConnectionClose(c);
        }
    }
}
