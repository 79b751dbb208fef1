// Stand-in for the host's JDBC connector: opens a connection of a data source and writes and
// runs the DDL for the database type the driver reports (H2, PostgreSQL; others where the SQL is
// standard): create, empty and drop tables, temporary tables, indices, added columns. A string
// column of size 0, or longer than a VARCHAR may be, becomes a CLOB.
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDriverMetadata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Connector {

    private final IDataSource dataSource;
    private IConnection connection;

    private Connector(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Connector getConnector(IDataSource dataSource) {
        return new Connector(dataSource);
    }

    /** Opens the connection: a transactional one, or one that commits every statement. */
    public void open(boolean transactional) throws SQLException {
        connection = transactional ? dataSource.getTransactionalConnection() : dataSource.getNonTransactionalConnection();
    }

    /** Closes the connection, if open. */
    public void close() {
        if (connection != null) {
            connection.safeClose();
            connection = null;
        }
    }

    public IConnection getConnection() {
        if (connection == null) {
            throw new IllegalStateException("Connector is not open");
        }
        return connection;
    }

    public IDriverMetadata getMetaData() {
        return getConnection().getDriverMetadata();
    }

    public DbType getType() {
        return DbType.valueOf(getMetaData().getType());
    }

    /** Bytes a character takes in a VARCHAR column: 1 where VARCHAR lengths count characters. */
    public int getCharBytes() {
        switch (getType()) {
            case ORACLE:
            case DB2:
            case SYBASE_ASE:
                return 4;
            default:
                return 1;
        }
    }

    /** The longest VARCHAR the database takes (in bytes, as getCharBytes counts). */
    public int getMaxVarcharSize() {
        switch (getType()) {
            case H2:
                return 1_000_000_000;
            case POSTGRESQL:
                return 10_485_760;
            case MSSQL:
            case MYSQL:
                return 8000;
            default:
                return 4000;
        }
    }

    /** Whether temporary tables are defined once for all connections (else each connection creates its own). */
    public boolean areTemporaryTablesGlobal() {
        DbType type = getType();
        return type == DbType.ORACLE || type == DbType.DB2;
    }

    public boolean tableExists(String name) throws SQLException {
        return getMetaData().tableExists(name);
    }

    /** Runs one statement and commits it (on a transactional connection too). */
    public int executeUpdate(String sql) throws SQLException {
        int count = getConnection().executeUpdate(sql);
        getConnection().commitTransaction();
        return count;
    }

    public void createTable(Table table) throws SQLException {
        for (String ddl : createTableDDL(table, false, true)) {
            executeUpdate(ddl);
        }
    }

    /**
     * The statements creating the table (a temporary one if asked), then, if asked, its indices.
     */
    public List<String> createTableDDL(Table table, boolean temporary, boolean withIndices) {
        List<String> ddls = new ArrayList<>();
        StringBuilder sb = new StringBuilder("CREATE ");
        if (temporary) {
            switch (getType()) {
                case H2:
                    sb.append("LOCAL TEMPORARY ");
                    break;
                case ORACLE:
                case DB2:
                    sb.append("GLOBAL TEMPORARY ");
                    break;
                default:
                    sb.append("TEMPORARY ");
            }
        }
        sb.append("TABLE ").append(table.getName()).append(" (");
        boolean first = true;
        for (Table.Column c : table.getColumns()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(columnDefinition(c));
        }
        if (table.getPrimaryKeyColumn() != null) {
            sb.append(", PRIMARY KEY (").append(table.getPrimaryKeyColumn()).append(")");
        }
        sb.append(")");
        if (temporary && areTemporaryTablesGlobal()) {
            sb.append(" ON COMMIT PRESERVE ROWS");
        }
        ddls.add(sb.toString());
        if (withIndices) {
            ddls.addAll(createIndexDDL(table));
        }
        return ddls;
    }

    /**
     * Brings an existing table to the given shape: adds the missing columns and, if alterColumns,
     * widens the VARCHAR columns shorter than asked. Columns are never dropped.
     */
    public void synchronizeTable(Table table, boolean alterColumns, ILogger logger) throws SQLException {
        Map<String, Integer> existing = new HashMap<>();
        Map<String, String> existingTypes = new HashMap<>();
        String name = table.getName();
        String simple = name.substring(name.lastIndexOf('.') + 1).replace("\"", "");
        Set<String> patterns = new LinkedHashSet<>();
        patterns.add(simple);
        patterns.add(simple.toUpperCase(Locale.ROOT));
        patterns.add(simple.toLowerCase(Locale.ROOT));
        for (String pattern : patterns) {
            try (ResultSet rs = getMetaData().getMetaData().getColumns(null, null, pattern, null)) {
                while (rs.next()) {
                    if (simple.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        String col = rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT);
                        existing.put(col, rs.getInt("COLUMN_SIZE"));
                        existingTypes.put(col, rs.getString("TYPE_NAME").toUpperCase(Locale.ROOT));
                    }
                }
            }
        }
        for (Table.Column c : table.getColumns()) {
            String col = c.getName().toUpperCase(Locale.ROOT);
            if (!existing.containsKey(col)) {
                logger.info("Adding column " + c.getName() + " to table " + name);
                executeUpdate("ALTER TABLE " + name + " ADD COLUMN " + c.getName() + " " + sqlType(c));
            } else if (alterColumns && c.getType() == String.class && sqlType(c).startsWith("VARCHAR(")
                    && (existingTypes.get(col).contains("VARCHAR") || existingTypes.get(col).contains("CHARACTER VARYING"))
                    && existing.get(col) < c.getSize()) {
                logger.info("Widening column " + c.getName() + " of table " + name + " to " + c.getSize());
                executeUpdate("ALTER TABLE " + name + " ALTER COLUMN " + c.getName() + " SET DATA TYPE " + sqlType(c));
            }
        }
    }

    public void createAllIndices(Table table) throws SQLException {
        for (String ddl : createIndexDDL(table)) {
            executeUpdate(ddl);
        }
    }

    public void dropAllIndices(Table table) throws SQLException {
        for (int i = 0; i < table.getIndices().size(); i++) {
            executeUpdate("DROP INDEX IF EXISTS " + schemaPart(table.getName()) + indexName(table, i));
        }
    }

    /** Removes all rows: with TRUNCATE, or else with DELETE. */
    public void emptyTable(String name, boolean truncate) throws SQLException {
        executeUpdate(truncate ? "TRUNCATE TABLE " + name : "DELETE FROM " + name);
    }

    public void deleteTable(String name) throws SQLException {
        executeUpdate("DROP TABLE " + name);
    }

    private List<String> createIndexDDL(Table table) {
        List<String> ddls = new ArrayList<>();
        List<Table.Index> indices = table.getIndices();
        for (int i = 0; i < indices.size(); i++) {
            Table.Index index = indices.get(i);
            String name = indexName(table, i);
            if (getType() == DbType.H2) {
                name = schemaPart(table.getName()) + name;
            }
            ddls.add("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + name + " ON " + table.getName()
                    + " (" + String.join(", ", index.getComponents()) + ")");
        }
        return ddls;
    }

    /** Index names: the table's name without its schema, then _ix and the index's number. */
    private static String indexName(Table table, int i) {
        String name = table.getName();
        return name.substring(name.lastIndexOf('.') + 1).replace("\"", "") + "_ix" + i;
    }

    /** The "schema." part of a qualified name, or "". */
    private static String schemaPart(String name) {
        return name.substring(0, name.lastIndexOf('.') + 1);
    }

    private String columnDefinition(Table.Column c) {
        String def = c.getName() + " " + sqlType(c);
        return c.isNotNull() ? def + " NOT NULL" : def;
    }

    /** The SQL type of a column, by its Java class and size. */
    String sqlType(Table.Column c) {
        Class<?> cls = c.getType();
        int size = c.getSize();
        DbType type = getType();
        if (cls == String.class) {
            if (size == 0 || size > getMaxVarcharSize()) {
                return type == DbType.POSTGRESQL ? "TEXT" : "CLOB";
            }
            return size < 0 ? "VARCHAR" : "VARCHAR(" + size + ")";
        } else if (cls == int.class || cls == Integer.class || cls == short.class || cls == Short.class) {
            return "INTEGER";
        } else if (cls == long.class || cls == Long.class) {
            return size > 0 ? "NUMERIC(" + size + ")" : "BIGINT";
        } else if (cls == BigInteger.class) {
            return "NUMERIC(" + (size > 0 ? size : 38) + ")";
        } else if (cls == BigDecimal.class) {
            return type == DbType.H2 ? "DECFLOAT" : "NUMERIC";
        } else if (cls == double.class || cls == Double.class || cls == float.class || cls == Float.class) {
            return "DOUBLE PRECISION";
        } else if (cls == boolean.class || cls == Boolean.class) {
            return "BOOLEAN";
        } else if (Date.class.isAssignableFrom(cls)) {
            return "TIMESTAMP";
        } else if (cls == byte[].class) {
            return type == DbType.POSTGRESQL ? "BYTEA" : "BLOB";
        }
        throw new IllegalArgumentException("No SQL type for column " + c.getName() + " of " + cls.getName());
    }
}
