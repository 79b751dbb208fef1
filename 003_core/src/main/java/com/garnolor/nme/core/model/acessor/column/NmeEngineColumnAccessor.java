/*
 * Wraps one column name, fixed at construction, and reads that column from any given record by
 * delegating to the record's own getValue.
 */
package com.garnolor.nme.core.model.acessor.column;

import com.garnolor.nme.core.model.trans.INmeRecordBase;

public class NmeEngineColumnAccessor implements INmeEngineColumnAccessor {
    private final String engineColumnName;

    public NmeEngineColumnAccessor(String engineColumnName) {
        this.engineColumnName = engineColumnName;
    }

    @Override
    public Object getValue(INmeRecordBase tmpRecord) {
        return tmpRecord.getValue(this.engineColumnName);
    }
}
