/*
 * Read-only record built from one instance table row, optionally paired with a row from the
 * entity's override table. The constructor reads and checks id, eng_origin and eng_active once and
 * caches them along with the row metadata. Later column reads go straight to the row. getOverride
 * pairs the override row's value for one column with this row's own value.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeInstanceRecordMetadata;

public class NmeInstanceRecord implements INmeInstanceRecord {

    private final INmeTableRecord row;
    private final INmeInstanceEntity entity;
    private final INmeOnlineTransaction trans;

    private final INmeOriginId origin;
    private final long id;
    private final INmeInstanceRecordMetadata metadata;
    private final boolean active;
    /**
     * Holds the override record, or a Value wrapping null when no override row was given, so
     * getOverride can test isNull rather than a null field.
     */
    private final Value<NmeOverrideRecord> override;

    public NmeInstanceRecord(INmeTableRecord row, INmeInstanceEntity entity, INmeOnlineTransaction trans) {
        this(row, null, entity, trans);
    }

    /**
     * Create an instance record from instance table row, override table row and the NME metadata.
     *
     * @param row         row read from instance table
     * @param overrideRow row read from override table or null
     * @param entity      NME instance metadata
     * @param trans       reference to online transaction
     */
    public NmeInstanceRecord(INmeTableRecord row, INmeTableRecord overrideRow, INmeInstanceEntity entity, INmeOnlineTransaction trans) {
        this.row = row;
        this.entity = entity;
        this.trans = trans;

        // Get ID
        this.id = readRequiredLong(row, "id");

        // Get origin
        this.origin = entity.getOriginIdByCode(readRequiredLong(row, "eng_origin"));
        // The eng_origin code must map to a known origin of the entity. Otherwise construction
        // fails with the entity name and row id in the message.
        AssertUtil.assertNotNull(this.origin, "Failed to determine origin for record " + entity.getName() + ", id = " + row.getValue("id"));

        // Get metadata
        this.metadata = new NmeInstanceRecordMetadata(row);

        // Get active
        this.active = nvl((Boolean) row.getValue("eng_active"), true);

        // Get override row
        this.override = overrideRow == null ? Value.of(null) : Value.of(new NmeOverrideRecord(entity, overrideRow));
    }

    /**
     * Reads a column that must be present. A null value throws IllegalStateException naming the
     * entity and column, and a non-Long value fails on the cast.
     */
    private long readRequiredLong(INmeTableRecord row, String colName) {
        final Long val = (Long) row.getValue(colName);
        if (val == null) {
            throw new IllegalStateException(entity.getName() + " row is missing value for column " + colName);
        } else {
            return val;
        }
    }

    /**
     * Returns bool unless it is null. So when eng_active is null the record counts as active.
     */
    private static boolean nvl(Boolean bool, boolean defaultVal) {
        if (bool != null)
            return bool;
        else
            return defaultVal;
    }


    @Override
    public long getId() {
        return id;
    }

    @Override
    public INmeInstanceEntity getEntity() {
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
    public INmeOriginId getOriginId() {
        return origin;
    }

    @Override
    public INmeInstanceRecordMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public NmeOverrideValue getOverride(String columnName, boolean throwException) {
        // Returns null when there is no override row, or when the override record yields null for
        // the column. throwException is only passed on to the override record. Otherwise the
        // override row's value is paired with this row's value for the same column.
        if (!override.isNull()) {
            final NmeOverrideRecord overrideRecord = override.getValue();

            final Value<Object> originalValue = overrideRecord.getValue(columnName, throwException);
            if (originalValue != null) {
                return new NmeOverrideValue(originalValue.getValue(), getValue(columnName));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "InstanceRecord(" + entity.getName() + ", id = " + id + ", or = " + origin + ")";
    }

}
