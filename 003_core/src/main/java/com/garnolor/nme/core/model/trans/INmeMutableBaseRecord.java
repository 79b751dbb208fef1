package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeRelationshipBase;

import java.util.Collection;

/**
 * Self-typed so that related records come back with the same mutable record type.
 */
public interface INmeMutableBaseRecord<M extends INmeMutableBaseRecord<M, R>, R extends INmeRelationshipBase> extends INmeRecordBase {

    /**
     * Sets value of a column
     *
     * @param name  column name
     * @param value value
     */
    void setValue(String name, Object value);

    /**
     * Only parent-child relationship is supported
     *
     * @param relationship relationship to follow
     * @return related records
     */
    Collection<M> getRelatedRecords(R relationship);

    /**
     * Only parent-child relationship is supported
     *
     * @param relationship relationship to use
     * @param record       record to relate
     */
    void addRelatedRecord(R relationship, M record);
}
