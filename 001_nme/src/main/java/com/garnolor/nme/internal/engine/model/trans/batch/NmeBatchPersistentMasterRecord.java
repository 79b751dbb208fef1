/*
 * Holds one master record of a batch transaction as two parallel value arrays, the loaded values
 * (oldData) and the current values (data), both indexed through the position resolver, plus bit
 * flags in status that record what happened to it. Setters send a change into the override record
 * when that column already has an active override; otherwise the change goes straight into data,
 * where a real change can set the CHANGED flag. Delete, undelete, nature and activity changes
 * adjust the flags, and nature and activity changes also ask the metadata to refresh from the new
 * status. getChangeType and isDirty read these flags back for whoever persists the record.
 * Override methods create the override record lazily and keep the pre-override value there so it
 * can be restored later.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeOverridableRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchInstanceRecord.MatchingKeyEntries;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Master record implementation for batch transactions.
 */
public class NmeBatchPersistentMasterRecord implements INmeBatchMasterRecord, INmeOverridableRecord {

    /**
     * Status values are single bits, so several can be held at once in status; for example a fresh
     * insert holds NEW | CHANGED = 3.
     */
    public static final int STATUS_NEW = 1;

    public static final int STATUS_CHANGED = 2;

    public static final int STATUS_DELETED = 4;

    /**
     * Set by markForReprocessing; it makes isDirty true, but getChangeType ignores it, so a record
     * with only this bit reports NONE.
     */
    public static final int STATUS_REPROCESS = 8;

    /**
     * Set by markForPurge and read by shouldPurge; getChangeType reports PURGE only when none of
     * DELETED, NEW or CHANGED is set.
     */
    private static final int STATUS_PURGE = 16;

    /**
     * Set together with NEW by undelete so that isUndelete can tell a revived record from a
     * genuine insert.
     */
    private static final int STATUS_UNDELETED = 32;

    private final INmeBatchTransaction owner;

    private final NmePersistentMasterEntity entity;

    private final long id;

    private final Object xid;

    private final NmeRecordMetadata metadata;

    private int status;

    /**
     * False means deleted: isDeleted simply negates it, and delete and undelete toggle it.
     */
    private boolean existing;

    private boolean active;

    /**
     * Activity as loaded, fixed at construction and returned by wasActive; new inserts start with
     * false.
     */
    private final boolean oldActive;

    private boolean nature;

    private boolean oldNature;

    private String modifiedBy;

    /**
     * Loaded values, indexed the same way as data; no method of this class writes to it after
     * construction, so getOldValue keeps returning the values as loaded.
     */
    private final Object[] oldData;

    private final Object[] data;

    private final NmeRestartAwarePositionResolver positionResolver;

    private NmeBatchOverrideRecord override;

    /**
     * Matching-key updates collected through addKeyUpdate.
     */
    private MatchingKeyEntries matchingKeys;

    /**
     * Values of the entity's restart columns, filled by fillRestartColumns or setRestartDataArray;
     * until then it is null and getRestartValue returns null.
     */
    private Object[] restartData;

    /**
     * Placeholder with no entity, data or owner; status stays 0 and existing stays false, so it
     * reports itself deleted and not dirty.
     */
    private NmeBatchPersistentMasterRecord(){
        //fake record
        this.owner = null;
        this.entity = null;
        this.id = -1;
        this.xid = null;
        this.metadata = null;
        this.oldActive = false;
        this.data = null;
        this.oldData = null;
        this.positionResolver = null;
        this.override = null;
        this.nature = false;
        this.modifiedBy = null;
        this.matchingKeys = null;

    }

    /**
     * Shared placeholder instance built by the private constructor.
     */
    public static final NmeBatchPersistentMasterRecord FAKE= new NmeBatchPersistentMasterRecord();

    /**
     * New insert constructor
     */
    public NmeBatchPersistentMasterRecord(NmePersistentMasterEntity entity, NmeRestartAwarePositionResolver positionResolver, long id,
            NmeRecordMetadata metadata, boolean nature, INmeBatchTransaction owner) {
        this.positionResolver = positionResolver;
        // NEW | CHANGED = 3, so getChangeType reports INSERT and isDirty is true from the start.
        this.status = STATUS_NEW | STATUS_CHANGED;
        this.entity = entity;
        this.id = id;
        this.xid = null;
        this.metadata = metadata;
        // Both arrays start with every slot null, and the old values stay null because nothing was
        // loaded.
        this.oldData = new Object[positionResolver.getSize()];
        this.data = new Object[positionResolver.getSize()];
        this.existing = true;
        this.active = true;
        // The record is active now, but wasActive reports false because it did not exist before.
        this.oldActive = false;
        this.owner = owner;
        this.override = null;
        this.nature = nature;
        this.oldNature = nature;
        this.modifiedBy = null;
        this.matchingKeys = new MatchingKeyEntries();
    }
    
    /**
     * Insert variant that always passes nature true; when asked, it puts the given duplicate_id
     * into both arrays so that value reads as unchanged rather than modified.
     */
    public NmeBatchPersistentMasterRecord(NmePersistentMasterEntity entity, NmeRestartAwarePositionResolver positionResolver, long id, 
            NmeRecordMetadata metadata, Map<String, Object> recordData, boolean preserverDuplicateId, INmeBatchTransaction owner) {
        this(entity, positionResolver, id, metadata, true, owner);
        if(preserverDuplicateId){
            int idx = positionResolver.getValue("duplicate_id");
            this.oldData[idx] = this.data[idx] = recordData.get("duplicate_id");
        }
    }
    
    /**
     * Existing constructor
     */
    public NmeBatchPersistentMasterRecord(NmePersistentMasterEntity entity, NmeRestartAwarePositionResolver positionResolver, long id, Object xid,
            NmeRecordMetadata metadata, boolean existing, boolean active, INmeTableRecord recordData, INmeTableRecord overrideRecord, boolean nature, 
            String modifiedBy, INmeBatchTransaction owner) {
        this.positionResolver = positionResolver;
        // Status 0 marks an unmodified loaded record: its change type is NONE, and it is dirty
        // only if its override record is.
        this.status = 0;
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        this.metadata = metadata;
        this.oldData = new Object[positionResolver.getSize()];
        this.data = new Object[positionResolver.getSize()];
        // An override record is built only when the loaded override row has a non-null id;
        // otherwise override stays null until an override method creates one.
        if(overrideRecord != null && overrideRecord.getValue("id") != null)
            this.override = new NmeBatchOverrideRecord(entity, id, positionResolver.getOverrideResolver(), overrideRecord);
        // Key i is stored at slot i, so this relies on getAllKeys returning keys in the order the
        // resolver uses for getValue lookups.
        String[] keys = positionResolver.getAllKeys();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            this.oldData[i] = this.data[i] = recordData.getValue(key);
        }
        this.existing = existing;
        this.active =  active;
        this.oldActive = active;
        this.owner = owner;
        this.nature = nature;
        this.oldNature = nature;
        this.modifiedBy = modifiedBy;
        this.matchingKeys = new MatchingKeyEntries();
    }

    /**
     * Restores a record with every field given; the arrays and matching keys are stored as passed,
     * not copied, so the caller's arrays become this record's data.
     */
    public NmeBatchPersistentMasterRecord(NmePersistentMasterEntity entity, NmeRestartAwarePositionResolver positionResolver,
            int status, long id, Object xid, NmeRecordMetadata metadata, boolean existing, boolean active, boolean oldActive, Object[] data,
            Object[] oldData, NmeBatchOverrideRecord override, MatchingKeyEntries matchingKeys, boolean nature, boolean oldNature, 
            String modifiedBy, INmeBatchTransaction owner) {
        this.positionResolver = positionResolver;
        this.status = status;
        this.entity = entity;
        this.id = id;
        this.xid = xid;
        this.metadata = metadata;
        this.existing = existing;
        this.active = active;
        this.oldActive = oldActive;
        this.oldData = oldData;
        this.data = data;
        this.override = override;
        this.matchingKeys = matchingKeys;
        this.owner = owner;
        this.nature = nature;
        this.oldNature = oldNature;
        this.modifiedBy = modifiedBy;
    }

    @Override
    public INmeMasterEntity getEntity() {
        return entity;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Object getOldValue(String columnName) {
        return oldData[positionResolver.getValue(columnName)];
    }

    @Override
    public Object getValue(String columnName) {
        return data[positionResolver.getValue(columnName)];
    }

    @Override
    public boolean isDirty() {
        // Any status bit counts, including REPROCESS or PURGE alone, and so does a dirty override
        // record even when status is 0.
        return status != 0 || (override != null && override.isDirty());
    }

    public void addKeyUpdate(int keyIndex, Object xid, String key) {
        this.matchingKeys.addKeyUpdate(xid, key);
    }

    public MatchingKeyEntries getMatchingKeys() {
        return matchingKeys;
    }

    @Override
    public RecordChangeType getChangeType() {
        // Checks run in priority order DELETE, INSERT, UPDATE, PURGE: an insert later deleted
        // holds NEW | CHANGED | DELETED = 7 and reports DELETE, while an undeleted record holds
        // NEW and UNDELETED and reports INSERT.
        if ((status & STATUS_DELETED) != 0)
            return RecordChangeType.DELETE;
        if ((status & STATUS_NEW) != 0)
            return RecordChangeType.INSERT;
        if ((status & STATUS_CHANGED) != 0)
            return RecordChangeType.UPDATE;
        if ((status & STATUS_PURGE) != 0)
            return RecordChangeType.PURGE;
        return RecordChangeType.NONE;
    }

    @Override
    public void delete() {
        // Repeated calls do nothing once the record is deleted.
        if (isDeleted())
            return;
        // Deactivation goes through setActive, so an active eng_active override receives it
        // instead; when it does reach setActiveInternal, the metadata refresh happens before
        // DELETED is set.
        setActive(false);
        this.existing = false;
        this.status |= STATUS_DELETED;
    }

    public void undelete() {
        if (!isDeleted()) {
            return;
        }
        this.existing = true;
        // Example: a loaded active record after delete holds CHANGED | DELETED = 6, and undelete
        // turns that into 2 | 1 | 32 = 35, which getChangeType reports as INSERT; activity is not
        // restored here.
        this.status &= ~STATUS_DELETED;
        this.status |= STATUS_NEW;
        this.status |= STATUS_UNDELETED;
    }

    @Override
    public boolean isDeleted() {
        return !existing;
    }
    
    @Override
    public boolean isUndelete() {
        return (status & STATUS_UNDELETED) != 0;
    }

    @Override
    public boolean isActive() {
        return active;
    }
    
    @Override
    public boolean getNature() {
        return nature;
    }
    
    @Override
    public boolean getOldNature(){
        return oldNature;
    }
    
    @Override
    public void setNature(boolean ownValue) {
        // An unchanged nature leaves the flags and metadata alone.
        if (ownValue == this.nature) {
            return;
        }

        this.nature = ownValue;
        this.status |= STATUS_CHANGED;
        this.metadata.updateFromStatus(this, owner);   
    }
    
    @Override
    public String getModifiedBy() {
        return modifiedBy;
    }
    
    public void setModifiedBy(String modifyBy) {
        this.modifiedBy = modifyBy;
    }

    @Override
    public void setActive(boolean active) {
        // Activity is kept under the name eng_active in the override record; when that override is
        // active, the record's own active flag is left as it is.
        String activeColName = "eng_active";
        if (override != null && override.isActive(activeColName)) {
            override.setValue(activeColName, active);
        } else {
            setActiveInternal(active);
        }
    }

    private void setActiveInternal(boolean active) {
        // Only a real change sets CHANGED and refreshes metadata, so setting the same value twice
        // leaves status alone.
        if (active == this.active)
            return;
        this.active = active;
        this.status |= STATUS_CHANGED;
        this.metadata.updateFromStatus(this, owner);
    }

    @Override
    public boolean wasActive() {
        return oldActive;
    }

    @Override
    public void markForPurge() {
        this.status |= STATUS_PURGE;
    }

    @Override
    public boolean shouldPurge() {
        return (this.status & STATUS_PURGE) != 0;
    }

    @Override
    public void setValue(String columnName, Object value) {
        // For an overridden column the write goes to the override record, which setOverride uses
        // to hold the pre-override value, so data keeps showing the override.
        if (override != null && override.isActive(columnName)) {
            override.setValue(columnName, value);
        } else {
            setValueInternal(columnName, value);
        }
    }

    private void setValueInternal(String columnName, Object value) {
        int idx = positionResolver.getValue(columnName);
        Object old = data[idx];
        // Values that ObjectUtils.objectsEqual judges equal leave data and status untouched.
        if (ObjectUtils.objectsEqual(value, old))
            return;
        this.data[idx] = value;
        // A record not flagged NEW or DELETED is marked CHANGED; existing flags such as NEW or
        // DELETED stay as they are, and metadata is not refreshed here.
        if ((status & (STATUS_NEW | STATUS_DELETED)) == 0) {
            status |= STATUS_CHANGED;
        }
    }

    Object getXid() {
        return this.xid;
    }

    int getStatus() {
        return this.status;
    }

    /**
     * Builds a name-to-value map from the current array through the resolver.
     */
    Map<String, Object> getDataMap() {
        return positionResolver.makeMap(data);
    }

    Map<String, Object> getOldDataMap() {
        return positionResolver.makeMap(oldData);
    }

    /**
     * Returns the live array, not a copy; writes through it bypass the status flags.
     */
    Object[] getDataArray() {
        return data;
    }

    Object[] getOldDataArray() {
        return oldData;
    }

    @Override
    public void setOverride(String columnName, Object value) {
        // Only columns the entity marks overridable accept an override; any other column causes an
        // IllegalStateException.
        INmeMasterColumn column = entity.getColumnByName(columnName);
        if(column != null && column.isOverridable()) {
            // The override record is created lazily on the first override of any column.
            if (override == null) {
                this.override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
            }
            Value<Object> original = override.getValue(columnName);
            // The pre-override value is saved only on a column's first override, so after
            // overriding A with B and then with C the stored original is still A.
            if (original == null) {
                Object originalValue = getValue(columnName);
                override.setValue(columnName, originalValue);
            }
            // Calls setValueInternal directly so the value lands in data instead of being routed
            // into the override record by setValue.
            setValueInternal(columnName, value);
        } else {
            throw new IllegalStateException("Internal error: you cannot create override on entity: " + entity.getEntityId() + ", column "
                    + columnName);
        }
    }

    @Override
    public void setOriginalValue(String columnName, Object value) throws NmeException {
        // Activity has no column object, so it is checked against the entity's activity
        // overridability instead of a column lookup.
        if("eng_active".equals(columnName)){
            if(!entity.getOverridable().activity()) {
                throw new IllegalStateException("Internal error: you cannot set original activity value on entity: " + entity.getEntityId());
            }
            setOriginalValueInternal(columnName, value);
        } else {// i.e. it is column
            INmeMasterColumn column = entity.getColumnByName(columnName);
            if(column == null || !column.isOverridable()) {
                throw new IllegalStateException("Internal error: you cannot set original value on entity: " + entity.getEntityId() + ", column "
                        + columnName);
            }
            setOriginalValueInternal(columnName, value);
        }        
    }
    
    /**
     * Creates the override record if needed, then hands it the original value; data is not
     * changed.
     */
    private void setOriginalValueInternal(String columnName, Object value) throws NmeException {
        if (override == null) {
            this.override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
        }
        override.setOriginalValue(columnName, value);
    }

    @Override
    public void removeOverride(String columnName) {
        INmeMasterColumn column = entity.getColumnByName(columnName);
        if(column != null && column.isOverridable()) {
            // Removing an override on a record that never had an override record is an
            // IllegalArgumentException.
            if (override == null) {
                throw new IllegalArgumentException("There is no override value for " + columnName + " on record " + getEntity().getName() + "("
                        + getId() + ")");
            }
            // The saved original comes back from the override record and is written into data; if
            // it differs, CHANGED is set unless NEW or DELETED already is.
            Object originalValue = override.removeValue(columnName);
            setValueInternal(columnName, originalValue);
        } else {
            throw new IllegalStateException("Internal error: you cannot remove override on entity: " + entity.getEntityId() + ", column "
                    + columnName);
        }
    }

    @Override
    public void removeOverrideRecord() {
        // Removes the stored value for every overridden key of the resolver; unlike
        // removeOverride, it writes no originals back into data.
        for (String col : positionResolver.getAllKeys()) {
            if (override.isActive(col))
                override.removeValue(col);
        }
    }

    @Override
    public NmeOverrideValue getOverride(String columnName) {
        // Returns null when there is no override record, the column is not an override column, or
        // no original was stored for it.
        if(override == null || entity.getOverrideColumnByName(columnName) == null) 
            return null;
        Value<Object> originalValue = override.getValue(columnName);
        if (originalValue != null) {
            // For activity the current value is the active flag rather than a data slot.
            Object overrideValue = "eng_active".equals(columnName) ? isActive() : getValue(columnName);
            return new NmeOverrideValue(originalValue.getValue(), overrideValue);
        }
        return null;
    }

    @Override
    public void setActiveOverride(Boolean overrideValue) {
        if(!entity.getOverridable().activity())
            throw new IllegalStateException("Internal error: you cannot create active override on entity: " + entity.getEntityId());

        String activeColName = "eng_active";
        if (override == null) {
            this.override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
        }
        Value<Object> original = override.getValue(activeColName);
        // Follows the same first-override rule as setOverride: the activity from before the first
        // override is kept.
        if (original == null) {
            Object originalValue = isActive();
            override.setValue(activeColName, originalValue);
        }
        // Calls setActiveInternal so the overriding value reaches the active flag instead of the
        // override record.
        setActiveInternal(overrideValue);
    }

    @Override
    public void removeActiveOverride() {
        if(!entity.getOverridable().activity()) 
            throw new IllegalStateException("Internal error: you cannot remove active override on entity: " + entity.getEntityId());
        String activeColName = "eng_active";
        if (override == null) {
            throw new IllegalArgumentException("There is no override value for " + activeColName + " on record " + getEntity().getName() + "("
                    + getId() + ")");
        }
        Object originalValue = override.removeValue(activeColName);
        // The stored original activity is cast to Boolean and written back as the active flag.
        setActiveInternal((Boolean) originalValue);

    }

    @Override
    public NmeBatchOverrideRecord getOverrideRecord() {
        return override;
    }

    @Override
    public NmeRecordMetadata getMetadata() {
        return metadata;
    }

    @Override
    public void updateMetadataFromStatus() {
        metadata.updateFromStatus(this, owner);        
    }

    void setRestartDataArray(Object[] data) {
        this.restartData = data;
    }

    Object[] getRestartDataArray() {
        return restartData;
    }

    @Override
    public Object getRestartValue(String columnName) {
        // Restart slots are found through the resolver's restart positions, not the data
        // positions.
        if (restartData != null)
            return restartData[positionResolver.getRestartValue(columnName)];
        else
            return null;
    }

    @Override
    public void markForReprocessing() {
        this.status |= STATUS_REPROCESS;
    }

    @Override
    public void fillRestartColumns(INmeBatchMasterRecord from) {
        // Both records must share the same entity instance; identity is compared, not equality.
        if (from.getEntity() != entity) {
            throw new IllegalArgumentException("NmeBatchMasterRecord type mismatch");
        }
        // Values are copied in the iteration order of getRestartColumns, which has to match the
        // order the resolver's restart positions expect.
        Collection<INmeMasterColumn> restartColumns = entity.getRestartColumns();
        Object[] restartData = new Object[restartColumns.size()];
        int index = 0;
        for (INmeMasterColumn rCol : restartColumns) {
            restartData[index++] = from.getValue(rCol.getName());
        }
        setRestartDataArray(restartData);

    }

    @Override
    public boolean isCombine() throws NmeException {
        // Only a record of a MIXED entity whose nature is true can combine; every other record
        // gets false without a query.
        if((entity.getMasterType() == MasterEntityType.MIXED) && getNature()){
            INmeBatchInstanceAccessor instanceAccessor = owner.getInstanceAccessor(entity.getConsolidation().getCorrespondingInstanceEntity());
            HashMap<String, Object> params = new HashMap<String, Object>();
            String groupingColumn = entity.getConsolidation().getGroupingColumn();
            // Looks for existing instance records whose grouping column holds this master id.
            params.put(groupingColumn, id);
            
            INmeDisposableIterable<INmeBatchInstanceRecord> instanceRecords = instanceAccessor.findInstanceRecords(params, 
                    SearchScope.EXISTING, Collections.singleton(groupingColumn)); 
            try{
                // A single matching instance record is enough for true, and the iterable is
                // disposed in every case.
                return instanceRecords.iterator().hasNext();        
            } finally {
                instanceRecords.dispose();
            }
        }
        return false;
    }
    
    /**
     * Pairs the saved original activity with the current active flag, or returns null when no
     * activity original is stored.
     */
    public NmeOverrideValue getActiveOverride() {
        if(override != null){
            Value<Object> originalValue = override.getValue("eng_active");
            if(originalValue != null) {
                return new NmeOverrideValue(originalValue.getValue(), this.active);
            }
        }
        return null;
    }
    
    @Override
    public boolean hasOverride() {
        // Without an override record there is nothing to report; otherwise the override record
        // decides.
        if(override != null) 
            return override.isActive();
        return false;
    }
    
    @Override
    public String toString(){
        return "MasterRecord(" + this.entity.getView().getName() + "." + this.entity.getName() + ", id = " + id + ")";
    }
}
