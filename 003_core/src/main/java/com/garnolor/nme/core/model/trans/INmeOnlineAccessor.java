package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeRelationshipBase;

import java.util.Collection;

/**
 * T is the mutable record type this accessor creates as temporary records.
 */
public interface INmeOnlineAccessor<T extends INmeMutableBaseRecord<?, ? extends INmeRelationshipBase>> {
    /**
     * Returns all records that were created as temporary records by this accessor
     *
     * @return collection of temporary records
     */
    Collection<T> getTemporaryRecords();
}
