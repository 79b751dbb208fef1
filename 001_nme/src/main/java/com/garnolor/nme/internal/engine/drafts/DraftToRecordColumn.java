package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;

/**
 * Draft implementation of INmePersistentColumn
 * used to convert record ids to drafts ids
 *
 *
 */
class DraftToRecordColumn implements INmePersistentColumn {
    private final String columnName;
    private final EntityColumnType type;

    /**
     * Constructor.
     * @param column DB column name
     * @param type Col type
     */
    public DraftToRecordColumn(String column, EntityColumnType type) {
        this.columnName = column;
        this.type = type;
    }

    public String getName() {
        return columnName;
    }

    public EntityColumnType getType() {
        return type;
    }

    public int getSize() {
        // Always -1, the same marker DraftColumn uses when no size is given.
        return -1;
    }
}
