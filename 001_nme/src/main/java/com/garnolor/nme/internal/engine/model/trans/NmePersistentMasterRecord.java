/*
 * Read-only view of one master-table row. The active flag, modifier and nature engine columns are
 * read once in the constructor, other columns are read from the row on demand, and an optional
 * override row supplies original values for overridden columns.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeRecordMetadata;

public class NmePersistentMasterRecord implements INmeMasterRecord {

    private final INmeTableRecord row;

    private final NmePersistentMasterEntity entity;

    private final INmeOnlineTransaction trans;

    private final NmeRecordMetadata metadata;

    private final boolean active;

    private final String modifiedBy;

    private final boolean nature;

    private final Value<NmeOverrideRecord> override;

    /**
     * Without an override row, getOverride always returns null.
     */
    public NmePersistentMasterRecord(INmeTableRecord row, NmePersistentMasterEntity type, INmeOnlineTransaction trans) {
        this(row, null, type, trans);
    }

    public NmePersistentMasterRecord(INmeTableRecord row, INmeTableRecord overrideRow, NmePersistentMasterEntity entity, INmeOnlineTransaction trans) {
        this.row = row;
        this.entity = entity;
        this.trans = trans;
        this.metadata = new NmeRecordMetadata(row);
        // eng_active is unboxed, so the row must hold a non-null Boolean there; eng_nature, by
        // contrast, treats null or any non-TRUE value as false.
        this.active = (Boolean) row.getValue("eng_active");
        this.modifiedBy = (String) row.getValue("eng_modified_by");
        this.nature = Boolean.TRUE.equals(row.getValue("eng_nature"));
        // Holds Value.of(null) rather than null, so getOverride tests isNull instead of a null
        // reference.
        this.override = overrideRow == null
                    ? Value.of(null)
                    : Value.of(new NmeOverrideRecord(entity, overrideRow));
    }

    @Override
    public long getId() {
        // Requires a non-null Long in the id column.
        return (Long) row.getValue("id");
    }

    @Override
    public INmeMasterEntity getEntity() {
        return entity;
    }

    @Override
    public Object getValue(String columnName) {
        return row.getValue(columnName);
    }

    @Override
    public INmeOnlineTransaction getTransaction() {
        return trans;
    }

    @Override
    public INmeRecordMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getModifiedBy() {
        return modifiedBy;
    }

    @Override
    public boolean getNature() {
        return nature;
    }

    /**
     * Returns the pair of original and current value only when an override row exists and its flag
     * for the column is set; otherwise it returns null. Without an override row, throwException
     * has no effect, even for a column that cannot be overridden.
     */
    public NmeOverrideValue getOverride(String columnName, boolean throwException) {
        if (!override.isNull()) {
            Value<Object> originalValue = override.getValue().getValue(columnName, throwException);
            if (originalValue != null) {
                return new NmeOverrideValue(originalValue.getValue(), getValue(columnName));
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "MasterRecord(" + entity.getName() + ", id = " + getId() + ")";
    }

}
