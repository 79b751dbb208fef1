/*
 * Keeps the override state of one entity record in memory: for each overridable column, at the
 * slot the position resolver gives, a flag saying whether an override is active and the value
 * stored for it. A record is built new, loaded from a table row whose override columns decide
 * which slots are active, or restored from the raw status and arrays that getStatus,
 * getOriginalDataArray and getActiveDataArray hand out. Each mutator resolves the column first and
 * rejects unknown ones, then marks a clean record as changed, so isDirty reports whether anything
 * must be written back.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.batch.INmeOverrideRecord;
import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.util.Map;

/**
 * This is implementation of basic operation for override properties stored into in-memory where is cached also value.
 * This is ONLY implementation. You should take this only as a core of more complex layer.
 */
public class NmeBatchOverrideRecord
        implements INmeOverrideRecord {

    /**
     * Status bits combined into one int; MASK_MODIFIED is 7, so any of the three bits counts as
     * modified.
     */
    private static final int STATUS_NEW = 1;
    private static final int STATUS_CHANGED = 2;
    private static final int STATUS_DELETED = 4;
    public static final int MASK_MODIFIED = STATUS_NEW | STATUS_CHANGED | STATUS_DELETED;

    private final INmeOverridableEntity entity;

    private final long id;

    private final Object xid;

    /**
     * Parallel arrays sized by the resolver: originalData[pos] holds the override value only while
     * activeData[pos] is true, and the load and remove paths leave it null otherwise.
     */
    private final Object[] originalData;

    private final boolean[] activeData;

    private final OverridePositionResolver positionResolver;

    private int status;

    public NmeBatchOverrideRecord(INmeOverridableEntity entity, long id, Object xid, OverridePositionResolver positionResolver) {
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        this.originalData = new Object[positionResolver.getSize()];
        this.activeData = new boolean[positionResolver.getSize()];
        this.positionResolver = positionResolver;
        // A fresh record starts as new and changed (3), so it is dirty before any value is set.
        this.status = STATUS_NEW | STATUS_CHANGED;
    }

    public NmeBatchOverrideRecord(INmeOverridableEntity entity, long id, OverridePositionResolver positionResolver, INmeTableRecord tableRecord) {
        this(entity, id, tableRecord.getXid(), positionResolver);
        for (String columnName : positionResolver.getAllKeys()) {
            int pos = positionResolver.getValue(columnName);
            String overrideColumn = positionResolver.getOverrideColumn(columnName);
            Object overrideValue = tableRecord.getValue(overrideColumn);
            // The slot is active only when the override flag column converts to TRUE; for inactive
            // slots the original value column is not read and the slot stays null.
            activeData[pos] = EntityColumnType.BOOLEAN.fromObject(overrideValue) == Boolean.TRUE;
            if (activeData[pos]) {
                String originalColumn = positionResolver.getOriginalColumn(columnName);
                Object originalValue = tableRecord.getValue(originalColumn);
                originalData[pos] = originalValue;
            }
        }
        // The loaded state matches the row, so the record starts clean with status 0.
        this.status = 0;
    }

    // Restores a record from its raw status and data arrays
    NmeBatchOverrideRecord(INmeOverridableEntity entity, long id, OverridePositionResolver positionResolver, Object xid, int status, Object[] originalData, byte[] activeDataArray) {
        // Both arrays and the resolver must agree in length, since every lookup indexes them by
        // the resolver's position.
        if (activeDataArray.length != originalData.length) {
            throw new IllegalStateException("activeData and originalData arrays do not have the same size");
        }
        if (positionResolver.getSize() != activeDataArray.length) {
            throw new IllegalStateException("Override position resolver does not match to override data record");
        }
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        this.originalData = originalData;
        this.activeData = new boolean[activeDataArray.length];
        for (int i = 0; i < activeDataArray.length; ++i) {
            // Only byte 1 means active, matching the 1/0 encoding of getActiveDataArray; any other
            // byte reads as inactive.
            this.activeData[i] = activeDataArray[i] == 1;
        }
        this.positionResolver = positionResolver;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public Object getXid() {
        return xid;
    }

    public boolean isActive() {
        for (boolean active : activeData) {
            if (active) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive(final String columnName) {
        int pos = positionResolver.getValue(columnName);
        // An unknown column (negative position) reports inactive here instead of throwing as the
        // other accessors do.
        return pos >= 0 ? activeData[pos] : false;
    }

    public Value<Object> getValue(final String columnName) {
        int pos = positionResolver.getValue(columnName);
        if (pos < 0) {
            throw new IllegalArgumentException(String.format("Override is not possible for %s on record %s(%d)", columnName, entity.getName(), id));
        }
        // Returns null when no override is active, but a Value wrapping null when the override
        // value itself is null, so callers can tell the two apart.
        return activeData[pos] ? Value.of(originalData[pos]) : null;
    }

    public void setValue(final String columnName, final Object value) {
        int pos = positionResolver.getValue(columnName);
        if (pos < 0) {
            throw new IllegalArgumentException(String.format("Override is not possible for %s on record %s(%d)", columnName, entity.getName(), id));
        }

        Object old = originalData[pos];
        // Setting an equal value on an already active slot changes nothing, the status included.
        if (activeData[pos] && ObjectUtils.objectsEqual(value, old)) {
            return;
        }

        activeData[pos] = true;
        originalData[pos] = value;
        // Only a clean record moves to CHANGED (0 becomes 2); a new record keeps its 3.
        if ((status & MASK_MODIFIED) == 0) {
            status = STATUS_CHANGED;
        }
    }

    public void setOriginalValue(String columnName, Object value)
            throws NmeException {
        int pos = positionResolver.getValue(columnName);
        if (pos < 0) {
            throw new IllegalArgumentException(String.format("Override is not possible for %s on record %s(%d)", columnName, entity.getName(), id));
        }

        Object original = originalData[pos];
        // Succeeds only while the stored value is null; a non-null value already present raises
        // NmeException.
        if (original == null) {
            activeData[pos] = true;
            originalData[pos] = value;

            if ((status & MASK_MODIFIED) == 0) {
                status = STATUS_CHANGED;
            }

        } else {
            throw new NmeException(String.format("You cannot set original value for column %s on record %s(%d). Override already exist.", columnName, entity.getName(), id));
        }
    }

    public Object removeValue(final String columnName) {
        int pos = positionResolver.getValue(columnName);
        if (pos < 0) {
            throw new IllegalArgumentException(String.format("Override is not possible for %s on record %s(%d)", columnName, entity.getName(), id));
        }

        Object old = originalData[pos];
        // Removing a column with no active override is an error rather than a no-op.
        if (!activeData[pos]) {
            throw new IllegalArgumentException("There is no override value for " + columnName + " on record " + entity.getName() + "(" + getId() + ")");
        }

        activeData[pos] = false;
        originalData[pos] = null;
        if ((status & MASK_MODIFIED) == 0) {
            status = STATUS_CHANGED;
        }
        return old;
    }

    @Override
    public Map<String, Object> getDataMap() {
        return positionResolver.makeMap(originalData, activeData);
    }

    /**
     * Returns the internal array itself, so writes to it change this record.
     */
    public Object[] getOriginalDataArray() {
        return originalData;
    }

    public byte[] getActiveDataArray() {
        byte[] activeData = new byte[this.activeData.length];
        for (int i = 0; i < activeData.length; ++i) {
            activeData[i] = (byte) (this.activeData[i] ? 1 : 0);
        }
        return activeData;
    }

    int getStatus() {
        return status;
    }

    /**
     * Any nonzero status, new or changed, counts as dirty.
     */
    public boolean isDirty() {
        return status != 0;
    }

}
