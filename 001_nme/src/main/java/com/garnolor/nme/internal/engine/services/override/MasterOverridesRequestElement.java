/*
 * Holds the fields parsed from a master override request: view name, entity type, record id and
 * requested columns, all set once in the constructor.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeMasterEntity;

import java.util.Collection;

class MasterOverridesRequestElement {

    /**
     * Only the get service reads this, to echo it in its response; the delete services leave it
     * unused.
     */
    private final String viewName;
    private final INmeMasterEntity entityType;
    private final Long recordId;
    /**
     * Stored as given without a copy; an empty collection makes the column-level delete service
     * skip applyOverrides.
     */
    private final Collection<INmeColumnBase> requestedColumns;

    public MasterOverridesRequestElement(final String viewName, final INmeMasterEntity entityType, final Long recordId, final Collection<INmeColumnBase> requestedColumns) {
        this.entityType = entityType;
        this.recordId = recordId;
        this.requestedColumns = requestedColumns;
        this.viewName = viewName;
    }

    public INmeMasterEntity getEntityType() {
        return entityType;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Collection<INmeColumnBase> getRequestedColumns() {
        return requestedColumns;
    }

    public String getViewName() {
        return viewName;
    }
}
