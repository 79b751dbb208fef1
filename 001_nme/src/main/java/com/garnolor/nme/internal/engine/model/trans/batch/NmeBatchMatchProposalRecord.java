/*
 * Holds one match proposal row inside a batch: current and original column values in arrays
 * indexed through PositionResolver, active and existing flags, and a set of status bits recording
 * what has changed since the record was created or loaded. Three constructors cover a new
 * proposal, a row loaded from the table and a record read back from its serialized form. Mutators
 * set status bits, and getChangeType reduces them to a single change type with a fixed priority,
 * which publishing uses to skip or write the record.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.util.Map;

public class NmeBatchMatchProposalRecord implements INmeBatchMatchProposalRecord {

    /**
     * Each status is a separate bit, so several can be set at once.
     */
    private final static int STATUS_NEW = 1;

    private final static int STATUS_CHANGED = 2;

    private final static int STATUS_DELETED = 4;

    private final static int STATUS_PURGE = 16;

    private final static int STATUS_UNDELETED = 32;

    /**
     * setValue checks this mask to see whether any of NEW, CHANGED or DELETED is already set.
     */
    public final static int MASK_MODIFIED = STATUS_DELETED | STATUS_CHANGED | STATUS_NEW;

    private final INmeBatchTransaction owner;

    private final INmeMatchProposalEntity entity;

    private final long id;

    private final Object xid;

    private final NmeRecordMetadata metadata;

    private boolean active;

    /**
     * The active value at creation or load; setActive never changes it, and wasActive reports it.
     */
    private final boolean oldActive;

    private boolean existing;

    private int status;

    /**
     * Both arrays have PositionResolver.getSize() slots, and slot i belongs to the column the
     * resolver maps to i.
     */
    private final Object[] oldData;

    private final Object[] data;

    private final PositionResolver positionResolver;

    /**
     * Used only for FAKE: every reference is null and status is 0, so getChangeType reports NONE.
     */
    private NmeBatchMatchProposalRecord() {
        owner = null;
        entity = null;
        this.id = -1;
        this.xid = null;
        this.metadata = null;
        this.oldActive = false;
        this.data = null;
        this.oldData = null;
        this.positionResolver = null;
    }

    public static final NmeBatchMatchProposalRecord FAKE = new NmeBatchMatchProposalRecord();

    /**
     * New proposal: only record_id and related_record_id are filled and oldData stays all null.
     * The record is active while wasActive is false, and status NEW|CHANGED (3) reports INSERT.
     */
    public NmeBatchMatchProposalRecord(INmeMatchProposalEntity entity, PositionResolver pr, long id, long recordId, long relatedId,
            NmeRecordMetadata metadata, INmeBatchTransaction owner) {
        this.positionResolver = pr;
        this.status = STATUS_NEW | STATUS_CHANGED;
        this.entity = entity;
        this.id = id;
        xid = null;
        oldData = new Object[pr.getSize()];
        data = new Object[pr.getSize()];
        data[pr.getValue("record_id")] = recordId;
        data[pr.getValue("related_record_id")] = relatedId;

        active = true;
        oldActive = false;
        existing = true;
        this.metadata = metadata;
        this.owner = owner;
    }

    /**
     * Loaded row: status 0 and two separate arrays holding the same values, so later setValue
     * calls change data only and oldData keeps the loaded values.
     */
    public NmeBatchMatchProposalRecord(INmeMatchProposalEntity entity, PositionResolver pr, long id, Object xid, NmeRecordMetadata metadata, boolean active,
            boolean existing, INmeTableRecord recordData, INmeBatchTransaction owner) {
        this.positionResolver = pr;
        this.status = 0;
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        oldData = new Object[pr.getSize()];
        this.data = new Object[pr.getSize()];
        String[] columnNames = pr.getAllKeys();
        // The i-th key from the resolver fills position i in both arrays.
        for (int i = 0; i < columnNames.length; i++) {
            final String columnName = columnNames[i];
            final Object value = recordData.getValue(columnName);
            data[i] = oldData[i] = value;
        }
        this.active = active;
        this.oldActive = active;
        this.existing = existing;
        this.metadata = metadata;
        this.owner = owner;
    }

    /**
     * The deserialized arrays are used as given; they are not copied.
     */
    public NmeBatchMatchProposalRecord(INmeMatchProposalEntity entity, PositionResolver pr, int status, long id, Object xid, NmeRecordMetadata metadata,
            boolean active, boolean oldActive, boolean existing, Object[] data, Object[] oldData, INmeBatchTransaction owner) {
        this.positionResolver = pr;
        this.status = status;
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        this.oldData = oldData;
        this.data = data;
        this.active = active;
        this.oldActive = oldActive;
        this.existing = existing;
        this.metadata = metadata;
        this.owner = owner;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Setting the same value does nothing. Otherwise CHANGED is set and the metadata is updated at
     * once, unlike setValue.
     */
    public void setActive(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        this.status |= STATUS_CHANGED;
        metadata.updateFromStatus(this, owner);
    }

    @Override
    public boolean wasActive() {
        return oldActive;
    }

    @Override
    public INmeMatchProposalEntity getEntity() {
        return entity;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getRecordId() {
        // Unboxing throws NullPointerException if record_id is null.
        return (Long) data[positionResolver.getValue("record_id")];
    }

    @Override
    public long getRelatedId() {
        return (Long) data[positionResolver.getValue("related_record_id")];
    }

    @Override
    public Object getOldValue(String columnName) {
        return oldData[positionResolver.getValue(columnName)];
    }

    @Override
    public Object getValue(String columnName) {
        return data[positionResolver.getValue(columnName)];
    }

    /**
     * True for any set bit, including PURGE or UNDELETED alone.
     */
    public boolean isDirty() {
        return status != 0;
    }

    @Override
    public boolean isDeleted() {
        return !existing;
    }

    @Override
    public void delete() {
        if (isDeleted()) {
            return;
        }
        // Deactivates first, which also sets CHANGED and updates the metadata, before marking the
        // record deleted; a second call does nothing.
        setActive(false);
        existing = false;
        status |= STATUS_DELETED;
    }

    public void undelete() {
        if (!isDeleted()) {
            return;
        }
        // Clearing DELETED and setting NEW makes getChangeType report INSERT. active is not
        // restored, so a record deleted and then undeleted stays inactive.
        existing = true;
        status &= ~STATUS_DELETED;
        status |= STATUS_NEW;
        status |= STATUS_UNDELETED;
    }

    @Override
    public boolean isUndelete() {
        return (status & STATUS_UNDELETED) != 0;
    }

    @Override
    public RecordChangeType getChangeType() {
        // Priority is DELETE, then INSERT, then UPDATE, then PURGE. Example: DELETED|CHANGED (6)
        // gives DELETE and PURGE alone (16) gives PURGE, while PURGE|CHANGED (18) gives UPDATE,
        // although the committer still deletes it because shouldPurge is checked first.
        if ((status & STATUS_DELETED) != 0) {
            return RecordChangeType.DELETE;
        }
        if ((status & STATUS_NEW) != 0) {
            return RecordChangeType.INSERT;
        }
        if ((status & STATUS_CHANGED) != 0) {
            return RecordChangeType.UPDATE;
        }
        if ((status & STATUS_PURGE) != 0) {
            return RecordChangeType.PURGE;
        }
        return RecordChangeType.NONE;
    }

    public void updateMetadataFromStatus() {
        metadata.updateFromStatus(this, owner);
    }

    @Override
    public void setValue(String columnName, Object value) {
        int idx = positionResolver.getValue(columnName);
        Object old = data[idx];
        if (ObjectUtils.objectsEqual(value, old)) {
            return;
        }
        data[idx] = value;
        // status is assigned, not ORed, when no modified bit is set; for example a status of PURGE
        // (16) becomes CHANGED (2) after a real value change.
        if ((status & MASK_MODIFIED) == 0) {
            this.status = STATUS_CHANGED;
        }
    }

    Object getXid() {
        return xid;
    }

    int getStatus() {
        return status;
    }

    /**
     * Built from the current values through the resolver; the committer adds the engine flags and
     * metadata to this map before upserting.
     */
    Map<String, Object> getDataMap() {
        return positionResolver.makeMap(data);
    }

    Map<String, Object> getOldDataMap() {
        return positionResolver.makeMap(oldData);
    }

    Object[] getDataArray() {
        return data;
    }

    Object[] getOldDataArray() {
        return oldData;
    }

    @Override
    public NmeRecordMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public void markForPurge() {
        // Only adds the bit; the other status bits and the data are left as they are.
        this.status |= STATUS_PURGE;
    }

    @Override
    public boolean shouldPurge() {
        return (this.status & STATUS_PURGE) != 0;
    }

    @Override
    public String toString() {
        return "MatchProposalRecord(" + this.entity.getName() + ", id = " + this.id + ")";
    }

}
