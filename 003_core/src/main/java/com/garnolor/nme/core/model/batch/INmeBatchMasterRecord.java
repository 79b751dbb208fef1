/*
 * Master view of a batch record that adds a boolean nature with its old value, a modified-by
 * field, key updates by position, marking for reprocessing and copying restart columns into a
 * clone.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterEntity;

public interface INmeBatchMasterRecord extends INmeBatchRecordBase, INmeOverridableRecord {
    @Override
    INmeMasterEntity getEntity();

    boolean getNature();
    void setNature(boolean flag);
    boolean getOldNature();
    String getModifiedBy();
    void setModifiedBy(String value);

    void addKeyUpdate(int position, Object value, String auxColumnName);

    void markForReprocessing();

    void fillRestartColumns(INmeBatchMasterRecord cloneRecordForRestart);

    @Deprecated
    boolean isCombine() throws NmeException;
}
