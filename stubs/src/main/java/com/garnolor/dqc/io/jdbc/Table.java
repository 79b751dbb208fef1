// Stand-in for the host's table description used for DDL: the columns (name, Java class, size,
// not-null), the primary key column and the indices, which Connector turns into SQL.
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Table {

    /** One column: its Java class decides the SQL type; size 0 or less means none given. */
    public static class Column {
        private final String name;
        private final Class<?> type;
        private final int size;
        private final boolean notNull;

        public Column(String name, Class<?> type, int size, boolean notNull) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.notNull = notNull;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public boolean isNotNull() {
            return notNull;
        }
    }

    /** An index over one or more columns, in order. */
    public static class Index {
        private final boolean unique;
        private final List<String> components = new ArrayList<>();

        public Index(boolean unique) {
            this.unique = unique;
        }

        public Index addComponent(String column) {
            components.add(column);
            return this;
        }

        public boolean isUnique() {
            return unique;
        }

        public List<String> getComponents() {
            return Collections.unmodifiableList(components);
        }
    }

    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indices = new ArrayList<>();
    private String primaryKeyColumn;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Column addColumn(String name, Class<?> type) {
        return addColumn(name, type, -1, false);
    }

    public Column addColumn(String name, Class<?> type, int size) {
        return addColumn(name, type, size, false);
    }

    public Column addColumn(String name, Class<?> type, boolean notNull) {
        return addColumn(name, type, -1, notNull);
    }

    public Column addColumn(String name, Class<?> type, int size, boolean notNull) {
        Column c = new Column(name, type, size, notNull);
        columns.add(c);
        return c;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public Column getColumn(String name) {
        for (Column c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public void setPrimaryKeyColumn(String primaryKeyColumn) {
        this.primaryKeyColumn = primaryKeyColumn;
    }

    public String getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public Index addIndex(boolean unique) {
        Index index = new Index(unique);
        indices.add(index);
        return index;
    }

    public List<Index> getIndices() {
        return Collections.unmodifiableList(indices);
    }
}
