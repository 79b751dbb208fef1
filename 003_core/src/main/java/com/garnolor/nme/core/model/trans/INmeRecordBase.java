package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.INmeAdaptable;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRecordMetadata;

/**
 * General record. Holds values for columns specified in its entity.
 */
public interface INmeRecordBase extends IMdmRecord, INmeAdaptable {
    /**
     * Whether the record is currently active.
     */
    boolean isActive();

    INmeEntityBase getEntity();

    INmeOnlineTransaction getTransaction();

    INmeRecordMetadata getMetadata();

    /**
     * Returns value of a column.
     *
     * @param name Name of the column
     * @return Value of the column.
     */
    Object getValue(String name);

    /**
     * Record types without override support throw here; instance and master records override it.
     */
    @Override
    default IMdmValueWithOverride getMdmValue(IMdmFilterColumn attribute) {
        throw new UnsupportedOperationException();
    }
}
