package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;

import java.util.Collection;

/**
 * Instance entity meta-data for relationships between data entities.
 */
public interface INmeInstanceRelationship extends INmeRelationshipBase {

    /**
     * Narrowed so callers get the instance-specific satisfiesRelationship overloads.
     */
    @Override
    INmeInstanceRelationshipType getRelationshipType();

    /**
     * Returns name of reverse direction associated relationship.
     *
     * @return name
     */
    String getReverseRelationshipName();

    /**
     * Parent and child are always instance entities for this relationship kind.
     */
    @Override
    INmeInstanceEntity getParent();

    @Override
    INmeInstanceEntity getChild();

    /**
     * Traverse relationship in child-to-parent order with given maximal depth.
     *
     * @param rec record to traverse from
     * @param maxDepth max look-up depth
     * @return collection of resulting records
     * @throws NmeException if traverse fails
     */
    Collection<INmeInstanceRecord> traverse(INmeInstanceRecord rec, int maxDepth) throws NmeException;

    /**
     * Returns entity related by relationship. If traversing against relationship, returns parent entity
     * If travelsing child-to-parent (TODO: "in relationship direction") returns child entity
     *
     * @return target entity
     */
    INmeInstanceEntity getTargetEntity();
}
