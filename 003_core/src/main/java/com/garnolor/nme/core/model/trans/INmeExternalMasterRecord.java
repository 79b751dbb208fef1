package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeMasterEntity;

/**
 * Handle to get master records for external search result
 */
public interface INmeExternalMasterRecord {
    /**
     * @return external Entity
     */
    INmeMasterEntity getEntity();

    /**
     * Returns value of a column.
     *
     * @param columnName Name of the column
     * @return Value of the column.
     */
    Object getValue(String columnName);
}
