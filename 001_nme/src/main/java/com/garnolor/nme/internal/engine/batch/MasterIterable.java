/*
 * Presents master-entity batch records as maps, with the column list taken from the entity. It
 * skips the column named "id", so the record id stored by the base class is kept. It adds the
 * master metadata transaction ids and dates, plus nature and modified-by, under "eng_" keys.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;

import java.util.Collection;
import java.util.Map;

public class MasterIterable extends BatchRecordsIterable<INmeMasterEntity, INmeBatchMasterRecord, INmeMasterColumn> {
    public MasterIterable(INmeMasterEntity entity, INmeDisposableIterable<INmeBatchMasterRecord> recs) {
        super(entity, recs);
    }

    /**
     * The match is exact and case-sensitive; a column named "ID" would still be read and stored
     * under its own key.
     */
    protected boolean skipColumn(INmeMasterColumn column) {
        return "id".equals(column.getName());
    }

    protected Collection<? extends INmeMasterColumn> getColumns() {
        return this.entity.getColumns();
    }

    /**
     * Unlike the instance variant, no origin, last-source-update or source timestamp entries are
     * added. These puts come after the column values, so they overwrite same-named columns.
     */
    protected void additionalReturnValues(INmeBatchMasterRecord record, Map<String, Object> ret) {
        INmeRecordMetadata metadata = record.getMetadata();
        ret.put("eng_creation_tid", metadata.getCreationTid());
        ret.put("eng_last_update_tid", metadata.getLastUpdateTid());
        ret.put("eng_deletion_tid", metadata.getDeletionTid());
        ret.put("eng_activation_tid", metadata.getActivationTid());
        ret.put("eng_deactivation_tid", metadata.getDeactivationTid());
        ret.put("eng_creation_date", metadata.getCreationDate());
        ret.put("eng_last_update_date", metadata.getLastUpdateDate());
        ret.put("eng_deletion_date", metadata.getDeletionDate());
        ret.put("eng_activation_date", metadata.getActivationDate());
        ret.put("eng_deactivation_date", metadata.getDeactivationDate());
        ret.put("eng_nature", record.getNature());
        ret.put("eng_modified_by", record.getModifiedBy());
    }
}
