/*
 * Presents instance-entity batch records as maps. It takes the column list from the entity and
 * leaves out the instance-id column. It adds the origin name and source system name, plus the
 * instance metadata transaction ids, dates and source timestamp, under "eng_" keys.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;

import java.util.Collection;
import java.util.Map;

public class InstanceIterable extends BatchRecordsIterable<INmeInstanceEntity, INmeBatchInstanceRecord, INmeInstanceColumn> {
    public InstanceIterable(INmeInstanceEntity entity, INmeDisposableIterable<INmeBatchInstanceRecord> recs) {
        super(entity, recs);
    }

    /**
     * Columns whose origin is INSTANCE_ID are left out of the map; the record's own id still
     * appears under "id" from the base convert.
     */
    protected boolean skipColumn(INmeInstanceColumn column) {
        return column.getOrigin() == InstanceColumnOrigin.INSTANCE_ID;
    }

    protected Collection<? extends INmeInstanceColumn> getColumns() {
        return this.entity.getColumns();
    }

    /**
     * Runs after the column values are put, so these "eng_" entries overwrite any column with the
     * same name. Both origin and source system are read through record.getOriginId(), and the
     * metadata object is dereferenced directly, so a null from either call ends in a
     * NullPointerException.
     */
    protected void additionalReturnValues(INmeBatchInstanceRecord record, Map<String, Object> ret) {
        ret.put("eng_origin", record.getOriginId().getName());
        ret.put("eng_source_system", record.getOriginId().getSystem().getName());
        ret.put("eng_origin", record.getOriginId().getName());
        INmeInstanceRecordMetadata metadata = record.getMetadata();
        ret.put("eng_creation_tid", metadata.getCreationTid());
        ret.put("eng_last_update_tid", metadata.getLastUpdateTid());
        ret.put("eng_deletion_tid", metadata.getDeletionTid());
        ret.put("eng_activation_tid", metadata.getActivationTid());
        ret.put("eng_deactivation_tid", metadata.getDeactivationTid());
        ret.put("eng_last_source_update_tid", metadata.getLastSourceUpdateTid());
        ret.put("eng_creation_date", metadata.getCreationDate());
        ret.put("eng_last_update_date", metadata.getLastUpdateDate());
        ret.put("eng_deletion_date", metadata.getDeletionDate());
        ret.put("eng_activation_date", metadata.getActivationDate());
        ret.put("eng_deactivation_date", metadata.getDeactivationDate());
        ret.put("eng_last_source_update_date", metadata.getLastSourceUpdateDate());
        ret.put("eng_source_timestamp", metadata.getSourceTimestamp());
    }
}
