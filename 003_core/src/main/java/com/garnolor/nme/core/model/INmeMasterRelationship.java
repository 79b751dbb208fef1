package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;

import java.util.Collection;

/**
 * Master entity meta-data for relationships between data entities.
 */
public interface INmeMasterRelationship extends INmeRelationshipBase {

    /**
     * Narrowed so the master record overloads of satisfiesRelationship are available.
     */
    @Override
    INmeMasterRelationshipType getRelationshipType();

    /**
     * Both ends of a master relationship are master entities.
     */
    @Override
    INmeMasterEntity getParent();

    /**
     * Child side in the direction the relationship is defined.
     */
    @Override
    INmeMasterEntity getChild();

    /**
     * Traverse relationship in child-to-parent order with given maximal depth.
     *
     * @param rec          record to traverse from
     * @param maxDepth     max look-up depth
     * @return collection of resulting records
     * @throws NmeException if traverse fails
     */
    Collection<INmeMasterRecord> traverse(INmeMasterRecord rec, int maxDepth) throws NmeException;
    
    /**
     * Behaviour applied to related records along this relationship.
     */
    INmeRelatedRecordBehavior getRelatedRecordBehavior();
}
