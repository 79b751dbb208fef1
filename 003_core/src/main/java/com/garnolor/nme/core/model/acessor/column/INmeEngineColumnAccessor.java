package com.garnolor.nme.core.model.acessor.column;

import com.garnolor.nme.core.model.trans.INmeRecordBase;

/**
 * Column accessor that retrieves a column of a record from an engine.
 */
public interface INmeEngineColumnAccessor {
    /**
     * Reads this accessor's column from the given record; the record must not be null.
     */
    Object getValue(INmeRecordBase tmpRecord);
}
