/*
 * Pairs a delegate table with the column layout that CSV writing needs, computed once at
 * registration. The three arrays line up with the column list, so column i's name, type and string
 * flag sit at the same index. CsvTableAccessor reads them for every row and for the metadata file.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;

import java.util.List;

public class CsvPersistentTable implements INmePersistentTable {

    private final INmePersistentTable delegate;
    private final boolean compress;
    /**
     * Name of the key column; rows take its value from the pk argument and not from the data map.
     */
    private final String pkColumn;

    private final int columnCount;
    private final String[] columnNames;
    private final EntityColumnType[] columnTypes;
    /**
     * True where the column type is STRING; handed to the CSV writer per column through
     * isColumnString.
     */
    private final boolean[] isColumnStrings;

    public CsvPersistentTable(INmePersistentTable delegate, List<INmePersistentColumn> columns, String pkColumn, boolean compress) {
        this.delegate = delegate;
        this.compress = compress;
        this.pkColumn = pkColumn;

        columnCount = columns.size();
        columnNames = new String[columnCount];
        columnTypes = new EntityColumnType[columnCount];
        isColumnStrings = new boolean[columnCount];

        for (int i = 0; i < columnCount; i++) {
            INmePersistentColumn col = columns.get(i);
            columnNames[i] = col.getName();
            columnTypes[i] = col.getType();
            isColumnStrings[i] = col.getType() == EntityColumnType.STRING;
        }
    }

    public INmePersistentTable getDelegate() {
        return delegate;
    }

    public boolean isCompress() {
        return compress;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Returns the internal array itself, which every row written shares, so callers must not
     * modify it.
     */
    public String[] getColumnNames() {
        return columnNames;
    }

    public EntityColumnType[] getColumnTypes() {
        return columnTypes;
    }

    public boolean[] getIsColumnStrings() {
        return isColumnStrings;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }
}
