/*
 * Describes a column that can be overridden, linking its name to an original column name and an
 * override column name, with a flag for direct overriding. Its fields are public and final, so
 * callers may read them directly.
 */
package com.garnolor.nme.core.model;

public class NmeOverrideColumn implements INmeColumnBase {
    public final String columnName;
    public final EntityColumnType type;
    public final int size;
    public final String origName;
    public final String overName;
    private final boolean directlyOverridable;

    public NmeOverrideColumn(String columnName, EntityColumnType type, int size, String origColName, String overColName, boolean directlyOverridable) {
        this.columnName = columnName;
        this.type = type;
        this.size = size;
        this.origName = origColName;
        this.overName = overColName;
        this.directlyOverridable = directlyOverridable;
    }

    @Override
    public String getName() {
        return columnName;
    }

    @Override
    public EntityColumnType getType() {
        return type;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Returns the flag given at construction; nothing else changes it.
     */
    public boolean isDirectlyOverrideable() {
        return directlyOverridable;
    }


}
