package com.garnolor.nme.core.model;

import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;

/**
 * Master relationship type marker interface.
 */
public interface INmeMasterRelationshipType extends INmeBaseRelationshipType {

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord  child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(INmeMasterRecord parentRecord, INmeMasterRecord childRecord);

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord  child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(INmeBatchMasterRecord parentRecord, INmeBatchMasterRecord childRecord);

}
