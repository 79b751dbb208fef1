/*
 * Holds one instance-entity record inside a batch transaction: current and previous column values
 * sit in two arrays indexed through the position resolver, next to an active flag and a bit set of
 * change flags. A write to an overridden column goes to the override record; any other write goes
 * through setValueInternal, which sets the change bit and keeps a history collector column up to
 * date. The status bits are turned into change types and fed to NmeInstanceRecordMetadata together
 * with the owning transaction. For entities with a master, one MatchingKeyEntries per matching
 * compares stored keys with newly computed ones, and rematch flags mark matchings to redo.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeOverridableRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Batch instance entity record implementation.
 */
public class NmeBatchInstanceRecord implements INmeBatchInstanceRecord, INmeOverridableRecord {
    /**
     * Status bits are ORed into one int, so several can be set at once; getChangeType reads them
     * in a fixed priority order.
     */
    private static final int STATUS_NEW = 0x01;
    private static final int STATUS_CHANGED = 0x02;
    private static final int STATUS_DELETED = 0x04;
    private static final int STATUS_REPROCESS = 0x08;
    /**
     * Written as hex 0x010, which is 16, the fifth distinct bit after 1, 2, 4 and 8.
     */
    private static final int STATUS_PURGE = 0x010;
    private static final int STATUS_UNDELETED = 0x20;
    /**
     * A record counts as modified when it is new, changed or deleted; REPROCESS, PURGE and
     * UNDELETED alone do not count.
     */
    public static final int MASK_MODIFIED = STATUS_NEW | STATUS_CHANGED | STATUS_DELETED;

    /**
     * Transaction the record belongs to; its transaction id and reference timestamp feed the
     * activity change type and the source timestamp check.
     */
    private final INmeBatchTransaction owner;


    private final INmeInstanceEntity entity;
    private final INmeOriginId origin;
    private final long id;

    /**
     * Stored identifier of a loaded record; null for records created in this batch.
     */
    private final Object xid;

    private final NmeInstanceRecordMetadata metadata;

    /**
     * Activity as it was when the record was created or loaded, kept to compare against the
     * current flag.
     */
    private final boolean oldActive;
    protected boolean active;

    /**
     * Holds the original values of overridden columns, while data holds the overriding values;
     * created lazily on the first override or original value.
     */
    protected NmeBatchOverrideRecord override;

    /**
     * False once the record is deleted; isDeleted is its negation.
     */
    private boolean existing;
    private int status;
    /**
     * Values as created or loaded, at the same positions as data, so old and new values of a
     * column share one index.
     */
    private final Object[] oldData;
    private final Object[] data;

    /**
     * Maps a column name to its history collector settings; both the source column and the history
     * column may be keys.
     */
    private final Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector;
    private final NmeRestartAwarePositionResolver positionResolver;

    // keys vs xids
    private final MatchingKeyEntries[] matchingKeys;
    /**
     * One flag per matching, set by markForRematch; null, like matchingKeys, when the entity has
     * no master.
     */
    private final boolean[] rematchFlags;

    /**
     * Values of the entity's restart columns, in the order of entity.getRestartColumns; null until
     * set.
     */
    private Object[] restartData;

    /**
     * Only used for FAKE: every reference field is null and id is -1, so nothing that reads data,
     * metadata or the resolver can work on it.
     */
    private NmeBatchInstanceRecord() {
        owner = null;
        entity = null;
        origin = null;
        id = -1;
        xid = null;
        metadata = null;
        oldActive = false;
        data = null;
        oldData = null;
        col2Collector = null;
        positionResolver = null;
        matchingKeys = null;
        rematchFlags = null;
        override = null;
    }

    /**
     * Shared sentinel record with no data, used where a record object is needed but none exists.
     */
    public static final NmeBatchInstanceRecord FAKE = new NmeBatchInstanceRecord();

    // new
    public NmeBatchInstanceRecord(INmeInstanceEntity entity, NmeRestartAwarePositionResolver positionResolver,
                                  Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector, long id, NmeInstanceRecordMetadata metadata, INmeOriginId origin, String sourceId, INmeBatchTransaction owner) {
        // A new record starts with NEW and CHANGED set, active true and oldActive false, so
        // getActivityChangeType sees an activity change; only source_id is filled in data.
        this.positionResolver = positionResolver;
        status = STATUS_NEW | STATUS_CHANGED;
        this.entity = entity;
        this.origin = origin;
        this.id = id;
        xid = null;
        oldData = new Object[positionResolver.getSize()];
        data = new Object[positionResolver.getSize()];
        data[positionResolver.getValue("source_id")] = sourceId;
        this.active = true;
        oldActive = false;
        existing = true;
        this.col2Collector = col2Collector;
        this.metadata = metadata;
        this.owner = owner;
        override = null;
        if (entity.hasMaster()) {
            int s = entity.getMatchings().length;
            matchingKeys = new MatchingKeyEntries[s];
            this.rematchFlags = new boolean[s];
            for (int i = 0; i < matchingKeys.length; i++) {
                matchingKeys[i] = new MatchingKeyEntries();
                rematchFlags[i] = false;
            }
        } else {
            matchingKeys = null;
            rematchFlags = null;
        }
    }

    /**
     * The given columns are copied into both data and oldData, so they match the old values and
     * setValueInternal will not treat rewriting them as a change, although the status set by the
     * delegated constructor stays NEW and CHANGED.
     */
    public NmeBatchInstanceRecord(INmeInstanceEntity entity, NmeRestartAwarePositionResolver positionResolver,
                                  Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector, long id, NmeInstanceRecordMetadata metadata, INmeOriginId origin, String sourceId, Map<String, Object> recordData,
                                  Collection<INmeInstanceColumn> setColumns, INmeBatchTransaction owner) {
        this(entity, positionResolver, col2Collector, id, metadata, origin, sourceId, owner);

        for (INmeInstanceColumn col : setColumns) {
            int idx = positionResolver.getValue(col.getName());
            oldData[idx] = data[idx] = recordData.get(col.getName());
        }
    }

    // loaded from stored record
    public NmeBatchInstanceRecord(INmeInstanceEntity entity, NmeRestartAwarePositionResolver positionResolver,
                                  Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector, long id, Object xid, NmeInstanceRecordMetadata metadata, INmeOriginId origin, boolean active, boolean existing, INmeTableRecord recordData, INmeTableRecord overrideRecord,
                                  INmeBatchTransaction owner) {
        // A loaded record starts with status 0 and identical old and new values, so it is clean
        // until something changes it.
        this.positionResolver = positionResolver;
        this.col2Collector = col2Collector;

        status = 0;
        this.entity = entity;
        this.origin = origin;
        this.id = id;
        this.xid = xid;
        oldData = new Object[positionResolver.getSize()];
        data = new Object[positionResolver.getSize()];
        // An override record exists only when the stored override row has a non-null id; otherwise
        // override stays null until an override is set.
        if (overrideRecord != null && overrideRecord.getValue("id") != null) {
            this.override = new NmeBatchOverrideRecord(entity, id, positionResolver.getOverrideResolver(), overrideRecord);
        }

        // Copies by position i, so it relies on getAllKeys returning the column names in the
        // resolver's position order.
        String[] columnNames = positionResolver.getAllKeys();
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            Object value = recordData.getValue(columnName);
            oldData[i] = data[i] = value;
        }
        this.active = active;
        this.oldActive = active;
        this.existing = existing;
        this.metadata = metadata;
        this.owner = owner;
        // One empty key collection and one cleared rematch flag per matching of the entity;
        // entities without a master get none.
        if (entity.hasMaster()) {
            int s = entity.getMatchings().length;
            matchingKeys = new MatchingKeyEntries[s];
            this.rematchFlags = new boolean[s];
            for (int i = 0; i < matchingKeys.length; i++) {
                matchingKeys[i] = new MatchingKeyEntries();
                rematchFlags[i] = false;
            }
        } else {
            matchingKeys = null;
            rematchFlags = null;
        }
    }

    /**
     * The all-params constructor.
     */
    public NmeBatchInstanceRecord(INmeInstanceEntity entity, NmeRestartAwarePositionResolver positionResolver,
                                  Map<String, NmeInstanceEntity.HistoryCollectorInfo> col2Collector, int status, long id, Object xid, NmeInstanceRecordMetadata metadata, INmeOriginId origin, boolean active, boolean oldActive, boolean existing,
                                  Object[] data, Object[] oldData, NmeBatchOverrideRecord override, MatchingKeyEntries[] keys, boolean[] rematchFlags, INmeBatchTransaction owner) {
        // Takes all arrays and the override as given, without copying them, so the caller must not
        // share them with another record.
        this.positionResolver = positionResolver;
        this.status = status;
        this.entity = entity;
        this.origin = origin;
        this.id = id;
        this.xid = xid;
        this.oldData = oldData;
        this.data = data;
        this.override = override;
        this.matchingKeys = keys;
        this.rematchFlags = rematchFlags;
        this.col2Collector = col2Collector;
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

    @Override
    public void setActive(boolean active) {
        // While activity is overridden the visible flag keeps its overriding value and the new
        // value goes into the override record as the original; otherwise the flag itself changes.
        String activeColName = "eng_active";
        if (override != null && override.isActive(activeColName)) {
            override.setValue(activeColName, active);
        } else {
            setActiveInternal(active);
        }
    }

    private void setActiveInternal(boolean active) {
        // Setting the same value is a no-op, so metadata is only refreshed when activity really
        // flips.
        if (active != this.active) {
            this.active = active;
            status |= STATUS_CHANGED;
            metadata.updateFromStatus(this, owner);
        }
    }

    @Override
    public boolean wasActive() {
        return oldActive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public INmeOriginId getOriginId() {
        return origin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public INmeInstanceEntity getEntity() {
        return entity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getOldValue(String columnName) {
        return oldData[positionResolver.getValue(columnName)];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue(String columnName) {
        return data[positionResolver.getValue(columnName)];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty() {
        // Any status bit counts, including REPROCESS and PURGE, as does a dirty override record.
        return status != 0 || (override != null && override.isDirty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return !existing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() {
        // Deleting twice is a no-op, so the DELETED bit and the activity call happen once.
        if (isDeleted()) {
            return;
        }
        // Goes through setActive, so when activity is overridden the false value lands in the
        // override record and the visible active flag is kept.
        setActive(false);
        existing = false;
        status |= STATUS_DELETED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undelete() {
        // Only a deleted record can be undeleted; DELETED is cleared and NEW is set, so
        // getChangeType then reports INSERT.
        if (!isDeleted())
            return;
        existing = true;
        status &= ~STATUS_DELETED;
        status |= STATUS_NEW; // just for undelete marker! we need the proper value on activity...
        status |= STATUS_UNDELETED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUndelete() {
        return (status & STATUS_UNDELETED) != 0;
    }

    @Override
    public RecordChangeType getChangeType() {
        // Bits are checked by priority: DELETE, then INSERT, then UPDATE, then PURGE; for example
        // status NEW|CHANGED gives INSERT and CHANGED|PURGE gives UPDATE.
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

    @Override
    public RecordChangeType getActivityChangeType() {
        // Without NEW, CHANGED or DELETED, a differing active flag is reported as DELETE.
        if ((status & (MASK_MODIFIED)) == 0) {
            // unmodified...
            return active == oldActive ? RecordChangeType.NONE : RecordChangeType.DELETE;
        } else {
            if (active) {
                // An active modified record reports INSERT when it was activated in this very
                // transaction and UPDATE when activated earlier; for example activation tid 7 in
                // transaction 7 gives INSERT, in transaction 9 gives UPDATE.
                if (metadata.getActivationTid().longValue() == owner.getTransactionId())
                    return RecordChangeType.INSERT;
                else
                    return RecordChangeType.UPDATE;
            }
            return RecordChangeType.DELETE;
        }
    }

    @Override
    public boolean checkAndUpdateSourceTimestamp(Date sourceTimestamp) {
        // A null timestamp falls back to the transaction's reference timestamp.
        if (sourceTimestamp == null)
            sourceTimestamp = owner.getReferenceTimestamp();
        if (metadata.getSourceTimestamp() == null) {
            metadata.setSourceTimestamp(sourceTimestamp);
            return true;
        }
        // Rejects only older timestamps: stored 10:00 with incoming 09:00 returns false; 10:00
        // returns true without a write; 11:00 stores 11:00 and returns true.
        int cmpRes = sourceTimestamp.compareTo(metadata.getSourceTimestamp());
        if (cmpRes < 0) {
            return false;
        } else {
            if (cmpRes > 0) {
                metadata.setSourceTimestamp(sourceTimestamp);
            }
            return true;
        }
    }

    @Override
    public void updateMetadataFromSourceStatus() {
        metadata.recordSourceUpdateFromStatus(this, owner);
    }

    public void updateMetadataFromStatus() {
        metadata.updateFromStatus(this, owner);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String columnName, Object value) {
        // When the column is overridden, the write becomes the new original kept in the override
        // record and the visible overriding value stays in data.
        if (override != null && override.isActive(columnName)) {
            override.setValue(columnName, value);
        } else {
            setValueInternal(columnName, value);
        }
    }

    /**
     * Writes straight into data without checking for an override; used by setValue and by the
     * override methods that must set the visible value themselves.
     */
    private void setValueInternal(String columnName, Object value) {
        int idx;
        Object old;

        idx = positionResolver.getValue(columnName);
        old = data[idx];

        // Equal values, with null equal to null, leave data, status and history untouched.
        if (ObjectUtils.objectsEqual(value, old)) {
            return;
        }

        data[idx] = value;
        // Only set CHANGED when no modification bit is present, so NEW or DELETED are not
        // overwritten; other bits such as REPROCESS are kept.
        if ((status & (MASK_MODIFIED)) == 0) {
            status |= STATUS_CHANGED;
        }

        // update a possible history collector column if needed
        NmeInstanceEntity.HistoryCollectorInfo hci = col2Collector.get(columnName);
        if (hci != null) {
            String hcName = hci.getHistoryColumnName();
            if (hcName.equals(columnName)) {
                return; //do not collect history upon change of the history column
            }
            if (hci.getSourceColumnName().equals(columnName)) { //change of a column to be collected
                int hcIdx = positionResolver.getValue(hcName);
                // History values are stored as strings in the same data array, at the history
                // column's position.
                String oldHistVal = (String) data[hcIdx];

                String histVal = collectHistory(value, oldHistVal, hci.getSeparator(), hci.getMaxCount(), hci.getMaxLength());
                //leave null to indicate overflow
                if (!ObjectUtils.objectsEqual(histVal, oldHistVal)) {
                    data[hcIdx] = histVal;
                }
            } else {
                throw new IllegalStateException("attempt to use collector on wrong column");
            }
        }
    }

    /**
     * Builds a history string with the new value first and earlier distinct items after it,
     * limited to maxCount items and maxLength characters. Example with separator ";", maxCount 3,
     * maxLength 10, old history "a;b;c" and new value "c": newItems is [c], maxCount becomes 2,
     * "a" and "b" are appended and "c" is skipped, giving "c;a;b".
     */
    private String collectHistory(Object newValue, String oldHistory, String separator, int maxCount, int maxLength) {
        // A null or blank new value leaves the history as it was.
        if (newValue == null) {
            return oldHistory;
        }
        String newString = newValue.toString().trim();
        if (newString.length() == 0) {
            return oldHistory;
        }
        // With no previous history the trimmed value is returned as is, even when it is longer
        // than maxLength.
        if (oldHistory == null || oldHistory.length() == 0) {
            return newString;
        }

        if (newString.length() > maxLength) {
            return null; //the new value alone already exceeds the maximum length
        }

        String[] histItems = StringUtil.split(oldHistory, separator); //just ensure that some value appearing in the history or the new value is not duplicated
        String[] newItems = StringUtil.split(newString, separator); //just ensure that some value appearing in the history or the new value is not duplicated
        Set<String> known = new HashSet<String>();
        for (String item : newItems) {
            known.add(item);
        }
        StringBuilder sb = new StringBuilder(newString);

        // The new value's own items use up part of the count; old items are added only while the
        // remaining count stays at zero or above.
        maxCount = maxCount - newItems.length; //this much more items can be pasted into the string

        int sepLength = separator.length();

        for (String item : histItems) {
            if (!known.contains(item)) {
                maxCount--;
                if (maxCount < 0) {
                    break;
                }
                // Stops at the first item that would push the string past maxLength, so later
                // shorter items are not tried.
                if (sb.length() + sepLength + item.length() > maxLength) {
                    break;
                }

                sb.append(separator).append(item);
            }
        }
        return sb.toString();
    }

    Object getXid() {
        return xid;
    }

    int getStatus() {
        return status;
    }

    /**
     * Rebuilds a name-to-value map from the array each time it is called.
     */
    Map<String, Object> getDataMap() {
        return positionResolver.makeMap(data);
    }

    Map<String, Object> getOldDataMap() {
        return positionResolver.makeMap(oldData);
    }

    /**
     * Returns the backing array itself, so writes through it bypass status tracking and history
     * collection.
     */
    Object[] getDataArray() {
        return data;
    }

    Object[] getOldDataArray() {
        return oldData;
    }

    @Override
    public void setOverride(String columnName, Object value) {
        // Only a column the entity marks overridable can be overridden; anything else is an
        // IllegalStateException.
        INmeInstanceColumn column = entity.getColumnByName(columnName);
        if (column != null && column.isOverridable()) {
            if (override == null) {
                override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
            }
            // The current value is saved as the original only on the first override, so overriding
            // twice keeps the value from before the first override.
            Value<Object> original = override.getValue(columnName);
            if (original == null) {
                Object originalValue = getValue(columnName);
                override.setValue(columnName, originalValue);
            }

            // The overriding value goes straight into data, so getValue returns it from now on.
            setValueInternal(columnName, value);
        } else {
            throw new IllegalStateException(
                    "Internal error: you cannot create override on entity: " + entity.getEntityId() + ", column " + columnName);
        }
    }

    @Override
    public void setOriginalValue(String columnName, Object value) throws NmeException {
        // The activity pseudo-column is allowed only when the entity permits activity overrides;
        // other columns must be overridable columns.
        if ("eng_active".equals(columnName)) {
            if (!entity.getOverridable().activity()) {
                throw new IllegalStateException(
                        "Internal error: you cannot set original activity value on entity: " + entity.getEntityId());
            }
            setOriginalValueInternal(columnName, value);
        } else {
            INmeInstanceColumn column = entity.getColumnByName(columnName);
            if (column != null && column.isOverridable()) {
                setOriginalValueInternal(columnName, value);
            } else {
                throw new IllegalStateException(
                        "Internal error: you cannot set original value on entity: " + entity.getEntityId() + ", column " + columnName);
            }
        }
    }

    /**
     * Creates the override record on first use, so an original value can be stored before any
     * override value exists.
     */
    private void setOriginalValueInternal(String columnName, Object value) throws NmeException {
        if (override == null) {
            override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
        }
        override.setOriginalValue(columnName, value);
    }

    @Override
    public void removeOverride(String columnName) {
        INmeInstanceColumn column = entity.getColumnByName(columnName);
        if (column != null && column.isOverridable()) {
            if (override == null) {
                throw new IllegalArgumentException("There is no override value for " + columnName + " on record " + getEntity().getName() + "(" + getId() + ")");
            }
            // The original value kept in the override record is written back into data, which ends
            // the override.
            Object originalValue = override.removeValue(columnName);
            setValueInternal(columnName, originalValue);
        } else {
            throw new IllegalStateException(
                    "Internal error: you cannot remove override on entity: " + entity.getEntityId() + ", column " + columnName);
        }
    }

    @Override
    public NmeOverrideValue getOverride(String columnName) {
        // Returns null unless the column has an override column and an original is stored; the
        // result pairs that original with the current visible value.
        if (override != null && entity.getOverrideColumnByName(columnName) != null) {
            Value<Object> originalValue = override.getValue(columnName);
            if (originalValue != null) {
                Object overrideValue = "eng_active".equals(columnName) ? isActive() : getValue(columnName);
                return new NmeOverrideValue(originalValue.getValue(), overrideValue);
            }
        }
        return null;
    }

    @Override
    public void setActiveOverride(Boolean overrideValue) {
        if (!entity.getOverridable().activity()) {
            throw new IllegalStateException(
                    "Internal error: you cannot create active override on entity: " + entity.getEntityId());
        }
        String activeColName = "eng_active";

        // As with setOverride, the current activity is saved as the original only once, then the
        // overriding value becomes the visible flag.
        if (override == null) {
            override = new NmeBatchOverrideRecord(entity, id, null, positionResolver.getOverrideResolver());
        }
        Value<Object> original = override.getValue(activeColName);
        if (original == null) {
            Object originalValue = isActive();
            override.setValue(activeColName, originalValue);
        }

        setActiveInternal(overrideValue);
    }

    @Override
    public void removeActiveOverride() {
        if (!entity.getOverridable().activity()) {
            throw new IllegalStateException(
                    "Internal error: you cannot remove active override on entity: " + entity.getEntityId());
        }

        String activeColName = "eng_active";
        if (override == null) {
            throw new IllegalArgumentException("There is no override value for " + activeColName + " on record " + getEntity().getName() + "(" + getId() + ")");
        }
        // The stored original activity is restored through setActiveInternal, so status and
        // metadata are updated if it differs.
        Object originalValue = override.removeValue(activeColName);
        setActiveInternal((Boolean) originalValue);
    }

    @Override
    public NmeBatchOverrideRecord getOverrideRecord() {
        return override;
    }

    /**
     * Requires an override record to exist; it removes every active override value but does not
     * write the originals back into data.
     */
    public void removeOverrideRecord() {
        String[] columns = positionResolver.getAllKeys();
        for (String col : columns) {
            if (this.override.isActive(col)) {
                override.removeValue(col);
            }
        }
    }

    /**
     * A null xid records a newly computed key, a non-null xid a key already stored under that xid.
     */
    public void addKeyUpdate(int keyIndex, Object xid, String key) {
        matchingKeys[keyIndex].addKeyUpdate(xid, key);
    }

    /**
     * only for usage in the engine
     */
    MatchingKeyEntries[] getKeys() {
        return matchingKeys;
    }

    /**
     * True as soon as any matching's stored keys differ from its newly computed ones; false for
     * entities without a master.
     */
    boolean hasKeyUpdate() {
        if (matchingKeys != null) {
            for (MatchingKeyEntries mk : matchingKeys) {
                if (mk.isDirty()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public INmeMatchingKeyEntries[] getMatchingKeys() {
        return matchingKeys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NmeInstanceRecordMetadata getMetadata() {
        return metadata;
    }


    @Override
    public void markForReprocessing() {
        status |= STATUS_REPROCESS;
    }

    /**
     * Sets REPROCESS once and a rematch flag for every true entry; matchings has one entry per
     * entity matching.
     */
    @Override
    public void markForRematch(boolean[] matchings) {
        // forces reprocessing
        status |= STATUS_REPROCESS;
        // set the flags
        for (int i = 0; i < matchings.length; i++) {
            if (matchings[i]) {
                rematchFlags[i] = true;
                // handle the overrides
                if (override != null) {
                    INmeMatchingOperation.INmeMatchingColumns matching = entity.getMatchings()[i];
                    // main cols are standalone
                    if (this.override.isActive(matching.getMasterIdColumn())) {
                        this.removeOverride(matching.getMasterIdColumn());
                    }
                    // match ones are never standalone
                    if (this.override.isActive(matching.getMatchRuleNameColumn())) {
                        this.removeOverride(matching.getMatchRuleNameColumn());
                        this.removeOverride(matching.getMatchQualityColumn());
                        this.removeOverride(matching.getMatchRelatedIdColumn());
                    }
                }
            }
        }
    }

    @Override
    public boolean[] getRematchFlags() {
        return rematchFlags;
    }

    @Override
    public void markForPurge() {
        status |= STATUS_PURGE;
    }

    @Override
    public boolean shouldPurge() {
        return (status & STATUS_PURGE) != 0;
    }

    void setRestartDataArray(Object[] data) {
        this.restartData = data;
    }

    @Override
    public void fillRestartColumns(INmeBatchInstanceRecord from) {
        // Both records must belong to the same entity object; identity, not equality, is checked.
        if (from.getEntity() != entity) {
            throw new IllegalArgumentException("NmeBatchInstanceRecord type mismatch");
        }

        Collection<INmeInstanceColumn> restartColumns = entity.getRestartColumns();
        // Values are stored in the order of getRestartColumns, which getRestartValue relies on
        // when it maps a name to an index.
        Object[] restartData = new Object[restartColumns.size()];
        int index = 0;
        for (INmeInstanceColumn rCol : restartColumns) {
            restartData[index++] = from.getValue(rCol.getName());
        }

        setRestartDataArray(restartData);
    }

    @Override
    public Object getRestartValue(String columnName) {
        // Returns null until restart data has been filled.
        if (restartData != null) {
            return restartData[positionResolver.getRestartValue(columnName)];
        }

        return null;
    }

    Object[] getRestartDataArray() {
        return restartData;
    }

    @Override
    public String toString() {
        return "InstanceRecord(" + entity.getName() + ", id = " + id + ", or = " + origin + ")";
    }

    public NmeOverrideValue getActiveOverride() {
        // Pairs the stored original activity with the current flag; null when activity has no
        // override.
        if (override != null) {
            Value<Object> originalValue = override.getValue("eng_active");
            if (originalValue != null) {
                return new NmeOverrideValue(originalValue.getValue(), active);
            }
        }
        return null;
    }

    public boolean hasOverride() {
        if (override != null) {
            return override.isActive();
        }
        return false;
    }


    /**
     * Keeps a matching's keys in two sets: keys loaded with their stored xid and keys computed now
     * without one.
     */
    protected static class MatchingKeyEntries implements INmeMatchingKeyEntries {
        private final Collection<KeyEntry> oldKeys;
        private final Collection<KeyEntry> newKeys;

        public MatchingKeyEntries() {
            oldKeys = new HashSet<>();
            newKeys = new HashSet<>();
        }

        public void addKeyUpdate(Object xid, String key) {
            if (xid == null) {
                newKeys.add(new KeyEntry(null, key));
            } else {
                oldKeys.add(new KeyEntry(xid, key));
            }
        }

        /**
         * Dirty when the two sets differ in either direction; since KeyEntry compares keys only,
         * an old and a new entry with the same key match whatever their xids.
         */
        public boolean isDirty() {
            for (KeyEntry newKey : newKeys) {
                if (!oldKeys.contains(newKey))
                    return true;
            }

            for (KeyEntry oldKey : oldKeys) {
                if (!newKeys.contains(oldKey))
                    return true;
            }

            return false;
        }

        public Collection<KeyEntry> getOldKeys() {
            return oldKeys;
        }

        public Collection<KeyEntry> getNewKeys() {
            return newKeys;
        }

        @Override
        public String[] getKeys() {
            // Returns only the newly computed keys, in the set's iteration order, which is not
            // defined.
            String[] ret = new String[newKeys.size()];
            int idx = 0;
            for (KeyEntry ke : newKeys) {
                ret[idx] = ke.getKey();
                idx++;
            }
            return ret;
        }

    }


    protected static class KeyEntry {
        private final Object xid;
        private final String key;

        private KeyEntry(Object xid, String key) {
            this.xid = xid;
            this.key = key;
        }

        public Object getXid() {
            return xid;
        }

        public String getKey() {
            return key;
        }

        /**
         * Hash and equality use the key alone, so sets hold at most one entry per key and the xid
         * plays no part; a null key cannot be used here.
         */
        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof KeyEntry) {
                return key.equals(((KeyEntry) obj).key);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return xid + "=" + key;
        }
    }
}
