/*
 * Describes one persisted table and makes sure it exists in the database with the given columns.
 * The constructor adds an artificial LONG_INT key first when no key is named, then opens a
 * connector. It creates the table or synchronizes it, builds the insert, update and delete SQL and
 * a select column list from the final column order, and then closes the connector. After
 * construction the SQL strings and the column map are only read through getters. The order of
 * dataColumns fixes the parameter positions that callers of the insert and update statements must
 * follow.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbPersistentTable implements INmePersistentTable {
    /**
     * Key column added when no key is named; it has type LONG_INT and is placed first in the
     * column list.
     */
    public static final String ARTIFICIAL_PK_NAME = "xid";

    private static final DbAlterTableLevel ALTER_TABLE_LEVEL = DbPersistenceParameters.ALTER_TABLE_LEVEL;


    private final String fullName;

    private final String name;

    /**
     * Holds exactly one name, never null, because a missing key is replaced by ARTIFICIAL_PK_NAME,
     * so the length == 1 checks below always take the key branch.
     */
    private final String[] pkColumns;

    /**
     * Prepended to name to form fullName, and also to the shared in-list table names in
     * getInLTableName.
     */
    private final String layerPrefix;

    /**
     * Columns in the order DbHelper.sortClobLast returns; insertSql, updateSql and selectColumns
     * all follow this order.
     */
    private final DbColInfo[] dataColumns;

    /**
     * Filled in ensureTable before sorting, so lookups by name ignore the column order; with
     * duplicate names the last column's info is kept.
     */
    private final Map<String, DbColInfo> typeMap = new HashMap<>();

    private final boolean simulatePk;

    /**
     * If no PK column is given, an artificial one is simulated.
     */

    public DbPersistentTable(final String name, final List<INmePersistentColumn> columns, String pkColumn, final Collection<String> indexedColumns, final String layerPrefix, final IDataSource dataSource, final ILogger logger) throws SQLException {
        AssertUtil.assertNotNull(name, "no table name given");
        // The caller's list is changed in place: the key column goes in at index 0, so the list
        // passed in must be modifiable.
        this.simulatePk = pkColumn == null;
        if (simulatePk) {
            columns.add(0, new NmePersistentColumnImpl(ARTIFICIAL_PK_NAME, EntityColumnType.LONG_INT));
            pkColumn = ARTIFICIAL_PK_NAME;
        }
        this.layerPrefix = layerPrefix;
        this.name = name;
        this.pkColumns = new String[]{pkColumn};

        fullName = layerPrefix + name;

        final Connector connector = Connector.getConnector(dataSource);
        connector.open(false);
        // The connector is closed even if table creation or statement building throws.
        try {
            this.dataColumns = ensureTable(connector, columns, pkColumn, indexedColumns, logger);
            // These builders must run after ensureTable, since they iterate dataColumns, which it
            // assigns.
            createInsertStatement();
            createUpdateStatement();
            createDeleteStatement();
            createSelectColumns();
        } finally {
            connector.close();
        }
    }


    /**
     * Registers every column in typeMap and in a Table description, sets the key and indexes, then
     * creates a missing table, or synchronizes an existing one only when the alter level allows
     * adding columns; otherwise an existing table is left as is.
     */
    private DbColInfo[] ensureTable(final Connector c, final List<INmePersistentColumn> columns, final String pkColumn, final Collection<String> indexedColumns, final ILogger logger) throws SQLException {
        final Table t = new Table(fullName);

        final List<DbColInfo> dataCols = new ArrayList<>();

        for (final INmePersistentColumn col : columns) {
            final String colName = col.getName();
            final EntityColumnType colType = col.getType();
            final int colSize = col.getSize();

            final DbColInfo columnInfo = new DbColInfo(colName, colType, colSize);
            dataCols.add(columnInfo);
            typeMap.put(colName, columnInfo);

            final boolean notNull = colName.equals(pkColumn); // notnull only for pk - other cols may be nulls
            // String sizes count characters and are scaled by the connector's bytes per character,
            // e.g. size 100 with 3 bytes per character declares 300.
            if (colType == EntityColumnType.STRING) {
                t.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize * c.getCharBytes(), notNull);
            } else {
                t.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize, notNull);
            }
        }

        // pkColumn is always set by the constructor, so this rejects a key name that is not among
        // the given columns.
        if (pkColumn != null && typeMap.get(pkColumn) == null) {
            throw new IllegalStateException("PK column '" + pkColumn + "' not found among columns");
        }
        if (pkColumn != null) {
            t.setPrimaryKeyColumn(pkColumn);
        }
        for (String idxColumn : indexedColumns) {
            t.addIndex(false).addComponent(idxColumn);
        }

        if (!c.tableExists(fullName)) {
            c.createTable(t);
        } else if (ALTER_TABLE_LEVEL.isAddColumns()) {
            // table exists, synchronize its columns
            c.synchronizeTable(t, ALTER_TABLE_LEVEL.isAlterColumnAlter(), logger);
        }

        // typeMap stays unaffected by the reordering applied to the returned array.
        return DbHelper.sortClobLast(c, dataCols);
    }



    /**
     * For columns xid,a on table Pt this yields INSERT INTO Pt (xid,a) values (?,?); placeholder i
     * binds dataColumns[i-1], and the key column is always present, so there is a leading comma to
     * drop.
     */
    private void createInsertStatement() {
        StringBuilder columnList = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();

        for (DbColInfo ci : dataColumns) {
            columnList.append(',').append(ci.name);
            placeholders.append(",?");
        }

        final StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(fullName).append(" (");
        sb.append(columnList.substring(1)); // skip initial ','
        sb.append(") values (");
        sb.append(placeholders.substring(1));  // skip initial ','
        sb.append(")");
        insertSql = sb.toString();
    }

    /**
     * Sets every non-key column in dataColumns order and binds the key last; e.g. columns k,v on
     * table P_vars give UPDATE P_vars SET v = ? WHERE k = ?.
     */
    private void createUpdateStatement() {
        StringBuilder assignments = new StringBuilder();

        // PK cannot be changed
        String pkName = pkColumns.length == 1 ? pkColumns[0] : null;

        for (DbColInfo ci : dataColumns) {
            if (!ci.name.equals(pkName)) {
                assignments.append(',').append(ci.name).append(" = ?");
            }
        }
        final StringBuilder sb = new StringBuilder("UPDATE ");
        sb.append(fullName).append(" SET ");
        sb.append(assignments.substring(1)); // skip initial ','
        if (pkName != null) {
            sb.append(" WHERE ").append(pkName).append(" = ?");
        }
        updateSql = sb.toString();
    }

    /**
     * The key value is the only parameter.
     */
    private void createDeleteStatement() {
        final StringBuilder sb = new StringBuilder("DELETE FROM ");
        sb.append(fullName);
        if (pkColumns.length == 1) {
            sb.append(" WHERE ").append(pkColumns[0]).append(" = ?");
        }
        deleteSql = sb.toString();
    }

    /**
     * Each column carries the alias d, e.g. d.xid,d.a, so a query using this list must give this
     * table the alias d.
     */
    private void createSelectColumns() {
        StringBuilder sb = new StringBuilder();

        for (DbColInfo ci : dataColumns) {
            sb.append(",d.").append(ci.name);
        }
        selectColumns = sb.substring(1); // skip first ','
    }


    /**
     * Returns null for an unknown column instead of throwing.
     */
    EntityColumnType getColumnType(String columnName) {
        DbColInfo info = typeMap.get(columnName);
        return info == null ? null : info.dataType;
    }

    DbColInfo getColumnInfo(String columnName) {
        return typeMap.get(columnName);
    }

    /**
     * Assigned by the create methods during construction rather than in field initializers, hence
     * not final.
     */
    private String insertSql;

    private String selectColumns;

    private String updateSql;

    private String deleteSql;

    @Override
    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public String getSelectColumns() {
        return selectColumns;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public String getDeleteSql() {
        return deleteSql;
    }

    /**
     * Maps the column type to a per-prefix in-list table: LONG_INT and INTEGER use _INL_L, STRING
     * uses _INL_S; e.g. prefix P with a LONG_INT column gives P_INL_L. Unknown columns and other
     * types throw.
     */
    public String getInLTableName(String columnName) {
        EntityColumnType type = getColumnType(columnName);
        if (type == null) {
            throw new IllegalStateException("column " + columnName + " does not exist in " + name);
        } else if (type == EntityColumnType.LONG_INT || type == EntityColumnType.INTEGER) {
            return layerPrefix + "_INL_L";
        } else if (type == EntityColumnType.STRING) {
            return layerPrefix + "_INL_S";
        }
        throw new IllegalStateException("Unsupported inList column type: " + type);
    }

    public DbColInfo[] getDataColumns() {
        // The array is cloned, so reordering the result does not change the column order the SQL
        // was built from; the DbColInfo elements themselves are shared.
        return dataColumns.clone();
    }

    /**
     * Since pkColumns always has one element, this always returns it.
     */
    public String getPkColumn() {
        return pkColumns.length == 1 ? pkColumns[0] : null;
    }

    public String[] getPkColumns() {
        return pkColumns;
    }

    public boolean hasSimulatedPk() {
        return simulatePk;
    }
}
