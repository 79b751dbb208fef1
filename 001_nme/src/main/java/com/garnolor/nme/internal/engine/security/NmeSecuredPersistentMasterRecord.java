/*
 * Read-only view of a master record that hides columns outside an allowed set. getValue and
 * getOverride return null for any other column, while identity, entity, metadata, status and
 * transaction calls go straight to the wrapped record.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

import java.util.Set;

public class NmeSecuredPersistentMasterRecord implements INmeMasterRecord {

    private final INmeMasterRecord delegate;
    /**
     * Column names that may be read; membership is checked on every value or override access, so
     * the set must not be null.
     */
    private final Set<String> allowedColumns;

    public NmeSecuredPersistentMasterRecord(INmeMasterRecord delegate, Set<String> allowedColumns) {
        this.delegate = delegate;
        this.allowedColumns = allowedColumns;
    }

    @Override
    public INmeMasterEntity getEntity() {
        return delegate.getEntity();
    }

    @Override
    public long getId() {
        return delegate.getId();
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public INmeOnlineTransaction getTransaction() {
        return delegate.getTransaction();
    }

    @Override
    public INmeRecordMetadata getMetadata() {
        return delegate.getMetadata();
    }

    @Override
    public String getModifiedBy() {
        return delegate.getModifiedBy();
    }

    @Override
    public boolean getNature() {
        return delegate.getNature();
    }

    @Override
    public Object getValue(String columnName) {
        // A hidden column and a column whose stored value is null both read as null, so callers
        // cannot tell them apart.
        if (!allowedColumns.contains(columnName)) {
            return null;
        }
        return delegate.getValue(columnName);
    }

    public NmeOverrideValue getOverride(String columnName, boolean throwException) {
        // Same rule as getValue: an override on a hidden column is reported as null.
        if (!allowedColumns.contains(columnName)) {
            return null;
        }
        return delegate.getOverride(columnName);
    }

    @Override
    public String toString() {
        // Built only from entity name and id, so printing a wrapped record does not expose any
        // column value.
        return "MasterRecord(" + getEntity().getName() + ", id = " + getId() + ")";
    }
}
