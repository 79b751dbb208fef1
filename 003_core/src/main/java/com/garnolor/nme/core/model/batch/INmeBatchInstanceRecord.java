/*
 * Adds instance-only state to the base record: the origin id, a change type for activity, rematch
 * flags held as a boolean array, matching-key entries, a source-timestamp check and copying of
 * restart columns into a clone record. The entity and metadata getters are narrowed to their
 * instance types.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeOriginId;

import java.util.Date;

public interface INmeBatchInstanceRecord extends INmeBatchRecordBase, INmeOverridableRecord {
    @Override
    INmeInstanceEntity getEntity();
    INmeOriginId getOriginId();
    RecordChangeType getActivityChangeType();
    void markForReprocessing();
    void markForRematch(boolean[] orig);
    boolean[] getRematchFlags();
    boolean checkAndUpdateSourceTimestamp(Date timestamp);

    @Override
    INmeInstanceRecordMetadata getMetadata();
    void updateMetadataFromSourceStatus();

    void addKeyUpdate(int position, Object value, String auxColumnName);
    INmeMatchingKeyEntries[] getMatchingKeys();

    void fillRestartColumns(INmeBatchInstanceRecord cloneRecordForRestart);

    public static interface INmeMatchingKeyEntries {
        String[] getKeys();
    }
}
