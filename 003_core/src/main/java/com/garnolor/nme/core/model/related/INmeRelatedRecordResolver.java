package com.garnolor.nme.core.model.related;

import com.garnolor.nme.core.model.INmeMasterRelationship;

import java.util.Collection;

/**
 * Description of related records affected by state switch of primary record. Unlike related records resolves based on
 * {group/column}-changing behavior, this class describes related records resolves based on artifact state change of
 * their parent entity.
 * <p>
 * Related record resolver is able to fully describe both owning and child relationship, which makes it possible to
 * correctly apply related entities.
 *
 */
public interface INmeRelatedRecordResolver {

  /**
   * Should deleting parent imply deleting its child(ren)?
   *
   * @return true if the children should be deleted
   */
  boolean resolveDeleteAuthored();

  /**
   * Should deleting parent imply losing parent-ship of its children?
   *
   * @return true if the parent-ship should be lost
   */
  boolean resolveLoseOwnership();

  /**
   * Should deleting parent imply deleting its whole consolidation family?
   *
   * @return true if the consolidation family should be deleted
   */
  boolean resolveDeleteConsolidated();

  /**
   * What are the parent relations to deal with?
   *
   * @return collection or relations to the parents
   */
  Collection<INmeMasterRelationship> getParentRelationship();

  /**
   * What are the child relation to deal with?
   *
   * @return collection of relations to the children
   */
  Collection<INmeMasterRelationship> getChildRelationship();

}
