/*
 * Holds the fields parsed from an instance override request: entity type, record id and requested
 * columns, set once and read through getters.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;

import java.util.Collection;

class InstanceOverridesRequestElement {

    private final INmeInstanceEntity entityType;
    private final Long recordId;
    /**
     * Stored by reference, not copied; the delete services check whether this collection is empty
     * before calling applyOverrides.
     */
    private final Collection<INmeColumnBase> requestedColumns;

    public InstanceOverridesRequestElement(final INmeInstanceEntity entityType, final Long recordId, final Collection<INmeColumnBase> requestedColumns) {
        this.entityType = entityType;
        this.recordId = recordId;
        this.requestedColumns = requestedColumns;
    }

    public INmeInstanceEntity getEntityType() {
        return entityType;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Collection<INmeColumnBase> getRequestedColumns() {
        return requestedColumns;
    }
}
