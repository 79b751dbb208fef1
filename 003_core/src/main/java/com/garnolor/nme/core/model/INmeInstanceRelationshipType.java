package com.garnolor.nme.core.model;

import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;

import java.util.Map;

/**
 * Instance relationship type marker interface.
 */
public interface INmeInstanceRelationshipType extends INmeBaseRelationshipType {

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(INmeInstanceRecord parentRecord, INmeInstanceRecord childRecord);

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(INmeBatchInstanceRecord parentRecord, INmeBatchInstanceRecord childRecord);

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(INmeBatchInstanceRecord parentRecord, Map<String, Object> childRecord);

    /**
     * Check if given parent and child record pair satisfies relationship. If true is returned, it is expected
     * that link records in correct way to have this relationship (table refer pointing to master_id, ...)
     *
     * @param parentRecord parent record
     * @param childRecord child record
     * @return true, if given records satisfies relationship
     */
    boolean satisfiesRelationship(Map<String, Object> parentRecord, INmeBatchInstanceRecord childRecord);


    /**
     * Returns system name to be used for condition for child records of relationship.
     */
    default String getParentSystemColumn()  {
        // Default origin column used in the system condition on the parent side. Implementations
        // override it when the system is kept in another column.
        return "eng_origin";
    }

    /**
     * Returns system name to be used for condition for parent records of relationship.
     */
    default String getChildSystemColumn()  {
        // Same default as the parent side. Both sides match on eng_origin unless one of them is
        // overridden.
        return "eng_origin";
    }

}
