/*
 * Builds prefixed temporary tables from column definitions, and for each returns a
 * DbTemporaryTable that knows its insert statement and how to make itself empty. registerTable
 * opens a connector on the data source, builds the table and its DDL, and creates the table right
 * away only when the database's temporary tables are global. For connection-local tables, the DDL
 * is kept and replayed per connection by ensureEmptyInConnection, which otherwise clears existing
 * rows.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and stores temporary tables for storing and querying.
 */
public class DbTemporaryTableProvider {

    /**
     * isLocal is true when the database's temporary tables exist per connection; in that case the
     * stored DDL must be run on each connection that uses the table.
     */
    public static class DbTemporaryTable {

        private final String name;
        private final List<String> ddls;
        private final boolean isLocal;
        private final String insertSql;

        public DbTemporaryTable(Table table, List<String> ddls, boolean isLocal) {
            this.name = table.getName();
            this.ddls = ddls;
            this.isLocal = isLocal;
            this.insertSql = createInsertSql(table);
        }

        /**
         * Builds a positional insert over all columns: columns a and b in table T give "insert
         * into T (a,b) values (?,?)". substring(1) drops the leading comma, so the table needs at
         * least one column.
         */
        private String createInsertSql(Table table) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            for (Table.Column ci : table.getColumns()) {
                sb1.append(',').append(ci.getName());
                sb2.append(",?");
            }
            StringBuilder sb = new StringBuilder("insert into ");
            sb.append(table.getName()).append(" (");
            sb.append(sb1.substring(1));
            sb.append(") values (");
            sb.append(sb2.substring(1));
            sb.append(")");
            return sb.toString();
        }

        public String getName() {
            return this.name;
        }

        public String getInsertSql() {
            return this.insertSql;
        }

        /**
         * Creates a local table that does not yet exist on this connection, which leaves it empty.
         * Global tables, and local ones that already exist, are cleared instead: TRUNCATE on
         * POSTGRESQL and MSSQL, DELETE elsewhere.
         */
        public void ensureEmptyInConnection(IConnection connection) throws SQLException {
            if (this.isLocal && !connection.getDriverMetadata().temporaryTableExists(this.name)) {
                for (String ddl : this.ddls) {
                    connection.executeUpdate(ddl);
                }
            }
            else {
                String dbType = connection.getDriverMetadata().getType();
                if ("POSTGRESQL".equals(dbType) || "MSSQL".equals(dbType)) {
                    connection.executeUpdate("truncate table " + this.name);
                }
                else {
                    connection.executeUpdate("delete from " + this.name);
                }
            }
        }
    }

    /**
     * Prefix for table names.
     */
    private final String prefix;

    /**
     * Data source for connections in which the DB tables are prepared.
     */
    private final IDataSource dataSource;

    /**
     * Construct a DbTemporaryTableProvider.
     *
     * @param prefix Prefix for table names.
     * @param dataSource Data source for connections in which the DB tables are prepared.
     */
    public DbTemporaryTableProvider(String prefix, IDataSource dataSource) {
        this.prefix = prefix;
        this.dataSource = dataSource;
    }

    public DbTemporaryTable registerTable(String name, List<INmePersistentColumn> columns, String pkColumn) throws SQLException {

        Connector c = null;
        try {
            c = Connector.getConnector(this.dataSource);
            c.open(false);

            Table table = this.buildTable(c, name, columns, pkColumn);
            List<String> ddls = c.createTableDDL(table, true, true);

            // Global temporary tables are shared across connections, so they are created only when
            // missing; local ones are left for ensureEmptyInConnection.
            if (c.areTemporaryTablesGlobal() && !c.tableExists(table.getName())) {
                /* global temporary tables are created here only once */
                for (String ddl : ddls) {
                    c.executeUpdate(ddl);
                }
            }
            // The connector is closed in finally even when building or DDL fails, but the returned
            // table keeps its DDL for later use.
            return new DbTemporaryTable(table, ddls, !c.areTemporaryTablesGlobal());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The full name is prefix + name. Only the PK column is NOT NULL. String sizes are scaled by
     * the connector's getCharBytes(), so size 50 with a factor of 4 gives 200. A pkColumn missing
     * from columns throws IllegalStateException, and a null pkColumn leaves the table without a
     * primary key.
     */
    private Table buildTable(Connector c, String name, List<INmePersistentColumn> columns, String pkColumn) {
        Map<String, EntityColumnType> typeMap = new HashMap<>();

        String fullName = this.prefix + name;
        Table table = new Table(fullName);

        for (INmePersistentColumn col : columns) {
            String colName = col.getName();
            EntityColumnType colType = col.getType();
            int colSize = col.getSize();
            typeMap.put(colName, colType);
            boolean notNull = colName.equals(pkColumn);
            if (colType == EntityColumnType.STRING) {
               table.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize * c.getCharBytes(), notNull);
            } else {
               table.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize, notNull);
            }
        }

        if (pkColumn != null && typeMap.get(pkColumn) == null) {
            throw new IllegalStateException("PK column '" + pkColumn + "' not found among columns");
        }

        if (pkColumn != null) {
            table.setPrimaryKeyColumn(pkColumn);
        }

        return table;
    }
}
