/*
 * Reads original values from a row of an entity's override table, using the entity's
 * override-column metadata to find each column's flag column and original-value column.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.persistence.INmeTableRecord;

public class NmeOverrideRecord {

    private final INmeTableRecord row;
    private final INmeOverridableEntity entity;

    public NmeOverrideRecord(INmeOverridableEntity entity, INmeTableRecord row) {
        this.entity = entity;
        this.row = row;
    }

    public Value<Object> getValue(String columnName, boolean throwException) {
        NmeOverrideColumn column = entity.getOverrideColumnByName(columnName);
        // The column is unknown or cannot be overridden: this throws when asked to, and otherwise
        // returns null.
        if (column == null) {
            if (throwException) {
                throw new IllegalArgumentException(String.format("Override is not possible for %s on %s", columnName, entity));
            }

            return null;
        }

        // Only a flag exactly equal to Boolean.TRUE counts as overridden; null or false gives
        // null. The result wraps the original value, which can itself be null, so a wrapped null
        // differs from a null return.
        if (Boolean.TRUE.equals(row.getValue(column.overName))) {
            return Value.of(row.getValue(column.origName));
        }

        return null;
    }

}
