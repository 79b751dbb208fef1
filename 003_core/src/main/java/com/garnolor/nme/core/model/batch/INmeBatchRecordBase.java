/*
 * Common contract of batch records: entity and metadata, current and old column values, dirty and
 * change-type state, and flags for deletion, purge and activity. Deletion can be undone and
 * queried through isUndelete. Activity keeps its previous state through wasActive.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRecordMetadata;

public interface INmeBatchRecordBase extends IMdmRecord {
    INmeRecordMetadata getMetadata();
    INmeEntityBase getEntity();

    @Override
    long getId();

    RecordChangeType getChangeType();
    boolean isDirty();

    Object getValue(String masterColumnName);
    Object getOldValue(String masterColumnName);
    /**
     * Throws UnsupportedOperationException unless an implementation overrides it.
     */
    default Object getRestartValue(String columnName) {throw new UnsupportedOperationException();}//TODO add to interface if possible
    //TODO if possible change to typed methods? definitely getters
    void setValue(String masterColumnName, Object value);

    boolean isDeleted();
    void delete();
    void undelete();
    boolean isUndelete();

    void markForPurge();
    boolean shouldPurge();

    boolean isActive();
    void setActive(boolean active);
    boolean wasActive();

    void updateMetadataFromStatus();

    @Override
    default IMdmValueWithOverride getMdmValue(IMdmFilterColumn column) {
        return new IMdmValueWithOverride() {
            @Override
            public Object getValue() {
                if ("id".equals(column.getName())) {
                    return INmeBatchRecordBase.this.getId();
                }
                return INmeBatchRecordBase.this.getValue(column.getName());
            }

            @Override
            public Value<Object> getOriginalValue() {
                return null;
            }
        };
    }
}
