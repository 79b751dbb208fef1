/*
 * Wraps a column type with a CLOB marker. The one-argument constructor gives a non-CLOB column of
 * the given type; the no-argument one gives a STRING CLOB.
 */
package com.garnolor.nme.core.model;

public class EntityColumnTypeExtend {
    private EntityColumnType type;
    private boolean clob;

    public EntityColumnTypeExtend(EntityColumnType type) {
        this.type = type;
        this.clob = false;
    }

    public EntityColumnTypeExtend() {
        this.type = EntityColumnType.STRING;
        this.clob = true;
    }

    public EntityColumnType getType() {
        return type;
    }

    public boolean isClob() {
        return clob;
    }
}
