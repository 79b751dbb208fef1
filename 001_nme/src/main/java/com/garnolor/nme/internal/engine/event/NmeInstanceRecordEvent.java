/*
 * Wraps one batch instance record as an event that handlers can receive. The static factory turns
 * the record's change type into an event type, and the getters read entity, origin, metadata and
 * override data straight from the wrapped record.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeOverrideRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

public class NmeInstanceRecordEvent extends NmeRecordEventBase implements INmeInstanceRecordEvent {

    /**
     * Kept as the instance-record type so the getters can use methods that the base class's record
     * reference may not expose.
     */
    private final INmeBatchInstanceRecord rec;

    /**
     * Private, so events can only be made through create, which picks the event type.
     */
    private NmeInstanceRecordEvent(INmeBatchInstanceRecord rec, NmeEventType eventType) {
        super(rec, eventType);
        this.rec = rec;
    }

    /**
     * Maps INSERT and UPDATE to the event type of the same name. DELETE and PURGE both become a
     * DELETE event, so handlers cannot tell them apart. Any other change type falls through and
     * returns null, so callers must handle a null event.
     */
    public static NmeInstanceRecordEvent create(INmeBatchInstanceRecord record, RecordChangeType change) {
        switch (change) {
            case INSERT:
                return new NmeInstanceRecordEvent(record, NmeEventType.INSERT);
            case UPDATE:
                return new NmeInstanceRecordEvent(record, NmeEventType.UPDATE);
            case DELETE:
            case PURGE:
                return new NmeInstanceRecordEvent(record, NmeEventType.DELETE);
        }
        return null;
    }

    @Override
    public INmeInstanceEntity getEntity() {
        return rec.getEntity();
    }

    @Override
    public INmeOriginId getOriginId() {
        return rec.getOriginId();
    }

    @Override
    public INmeSourceSystem getSourceSystem() {
        // The source system is taken from the record's origin id, not stored in a separate field.
        return rec.getOriginId().getSystem();
    }

    @Override
    public INmeInstanceRecordMetadata getRecordMetadata() {
        return rec.getMetadata();
    }

    public NmeOverrideValue getOverride(String columnName) {
        // Returns the record's override for one column, looked up by column name.
        return rec.getOverride(columnName);
    }

    public INmeOverrideRecord getOverrideRecord() {
        return rec.getOverrideRecord();
    }
}
