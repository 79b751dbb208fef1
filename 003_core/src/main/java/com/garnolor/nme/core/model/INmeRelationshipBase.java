package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.Collection;

/**
 * Common contract for instance and master relationships; subinterfaces narrow the types.
 */
public interface INmeRelationshipBase {

    /**
     * Returns name of relationship.
     *
     * @return name
     */
    String getName();

    /**
     * Returns direction of this relationship. Forward- defined directly on this master entity, backward - defined
     * on other master entity.
     *
     * @return true if relationship is backward (defined from other master entity)
     */
    boolean isBackward();

    /**
     * Returns parent entity on relationship in relationship definition direction.
     *
     * @return parent entity
     */
    INmeEntityBase getParent();

    /**
     * Returns child entity on relationship in relationship definition direction.
     *
     * @return child entity
     */
    INmeEntityBase getChild();

    /**
     * Key column on the parent side that the child refers to.
     */
    String getParentKeyColumn();

    /**
     * Key column on the child side holding the reference to the parent.
     */
    String getChildKeyColumn();

    /**
     * Untyped traversal that works on any record kind; the typed traverse methods narrow it.
     */
    Collection<INmeRecordBase> traverseGeneric(INmeRecordBase rec, int maxDepth) throws NmeException;

    /**
     * Subinterfaces narrow this to the instance or master type.
     */
    INmeBaseRelationshipType getRelationshipType();
}
