// Stand-in for the host's driver metadata over java.sql.DatabaseMetaData: the database type
// from the product name, case-insensitive lookups of tables, temporary tables and sequences
// (a name may be schema-qualified), and next values of sequences.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class JdbcDriverMetadata implements IDriverMetadata {

    private final Connection connection;
    private String type;

    public JdbcDriverMetadata(Connection connection) {
        this.connection = connection;
    }

    /** The type for a product name as the JDBC driver reports it. */
    public static String typeOf(String productName) {
        String p = productName.toUpperCase(Locale.ROOT);
        if (p.startsWith("H2")) return "H2";
        if (p.contains("POSTGRES")) return "POSTGRESQL";
        if (p.contains("ORACLE")) return "ORACLE";
        if (p.contains("SQL SERVER")) return "MSSQL";
        if (p.contains("MYSQL") || p.contains("MARIADB")) return "MYSQL";
        if (p.contains("DERBY")) return "DERBY";
        if (p.startsWith("DB2")) return "DB2";
        if (p.contains("ADAPTIVE SERVER") || p.contains("SYBASE")) return "SYBASE_ASE";
        return p;
    }

    @Override
    public String getType() {
        if (type == null) {
            try {
                type = typeOf(connection.getMetaData().getDatabaseProductName());
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the database product name", e);
            }
        }
        return type;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public boolean tableExists(String name) throws SQLException {
        return findTableType(name) != null;
    }

    @Override
    public boolean temporaryTableExists(String name) throws SQLException {
        String t = findTableType(name);
        return t != null && t.toUpperCase(Locale.ROOT).contains("TEMPORARY");
    }

    @Override
    public boolean objectExists(String name, String objectType) throws SQLException {
        if ("SEQUENCE".equalsIgnoreCase(objectType)) {
            String[] sn = split(name);
            String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES WHERE UPPER(SEQUENCE_NAME) = ?"
                    + (sn[0] == null ? " AND SEQUENCE_SCHEMA = CURRENT_SCHEMA" : " AND UPPER(SEQUENCE_SCHEMA) = ?");
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, sn[1].toUpperCase(Locale.ROOT));
                if (sn[0] != null) {
                    ps.setString(2, sn[0].toUpperCase(Locale.ROOT));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0;
                }
            }
        }
        String t = findTableType(name);
        return t != null && t.toUpperCase(Locale.ROOT).contains(objectType.toUpperCase(Locale.ROOT));
    }

    @Override
    public long nextId(String sequence) throws SQLException {
        String type = getType();
        String sql;
        if ("POSTGRESQL".equals(type)) {
            sql = "SELECT nextval(?)";
        } else if ("ORACLE".equals(type)) {
            sql = "SELECT " + sequence + ".NEXTVAL FROM DUAL";
        } else if ("DERBY".equals(type)) {
            sql = "VALUES NEXT VALUE FOR " + sequence;
        } else {
            sql = "SELECT NEXT VALUE FOR " + sequence;
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if ("POSTGRESQL".equals(type)) {
                ps.setString(1, sequence);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Sequence " + sequence + " gave no value");
                }
                return rs.getLong(1);
            }
        }
    }

    /**
     * The TABLE_TYPE of the table or view of this name (case ignored), or null when there is
     * none. Other databases than H2 and PostgreSQL are asked through DatabaseMetaData, where LIKE
     * wildcards in the name only widen the search; the names are compared exactly.
     */
    private String findTableType(String name) throws SQLException {
        String[] sn = split(name);
        String type = getType();
        if ("H2".equals(type) || "POSTGRESQL".equals(type)) {
            // their INFORMATION_SCHEMA lists the session's local temporary tables too; an
            // unqualified name is looked for in the current schema
            String sql = "SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?"
                    + (sn[0] == null ? " AND (TABLE_SCHEMA = CURRENT_SCHEMA OR TABLE_TYPE = 'LOCAL TEMPORARY')" : " AND UPPER(TABLE_SCHEMA) = ?");
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, sn[1].toUpperCase(Locale.ROOT));
                if (sn[0] != null) {
                    ps.setString(2, sn[0].toUpperCase(Locale.ROOT));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
        DatabaseMetaData md = connection.getMetaData();
        Set<String> patterns = new LinkedHashSet<>();
        patterns.add(sn[1]);
        patterns.add(sn[1].toUpperCase(Locale.ROOT));
        patterns.add(sn[1].toLowerCase(Locale.ROOT));
        for (String pattern : patterns) {
            try (ResultSet rs = md.getTables(null, null, pattern, null)) {
                while (rs.next()) {
                    if (sn[1].equalsIgnoreCase(rs.getString("TABLE_NAME"))
                            && (sn[0] == null || sn[0].equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
                        return rs.getString("TABLE_TYPE");
                    }
                }
            }
        }
        return null;
    }

    /** Splits "schema.name" (the schema may be quoted) into { schema or null, name }. */
    private static String[] split(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return new String[]{null, name};
        }
        String schema = name.substring(0, dot);
        if (schema.length() >= 2 && "'\"`".indexOf(schema.charAt(0)) >= 0 && schema.charAt(schema.length() - 1) == schema.charAt(0)) {
            schema = schema.substring(1, schema.length() - 1);
        }
        return new String[]{schema, name.substring(dot + 1)};
    }
}
