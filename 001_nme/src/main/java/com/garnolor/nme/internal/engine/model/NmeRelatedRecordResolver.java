/*
 * Works out, once per master entity, which relationships carry related-record rules that need
 * action, and which of three parent events must be handled. The constructor walks the entity's
 * relationships and keeps those whose INmeRelatedRecordBehavior asks for something other than
 * keeping records. It splits them by whether the entity is the parent or the child. The three
 * flags are then derived from the parent-side list only, and the getters return this precomputed
 * state. A virtual master gets empty lists and all flags false.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of {@link com.garnolor.nme.core.model.related.INmeRelatedRecordResolver}
 */
public class NmeRelatedRecordResolver implements INmeRelatedRecordResolver {

    /**
     * True when at least one parent-side relationship needs that event handled. A relationship in
     * which this entity is only the child never sets them.
     */
    private final boolean resolveDeleteAuthored;
    private final boolean resolveLoseOwnership;
    private final boolean resolveDeleteConsolidated;

    /**
     * Both lists are filled only in the constructor, and the getters return these same ArrayList
     * instances.
     */
    private final Collection<INmeMasterRelationship> parentRelationship = new ArrayList<>();
    private final Collection<INmeMasterRelationship> childRelationship = new ArrayList<>();

    public NmeRelatedRecordResolver(INmeMasterEntity entity) {
        if (entity.getMasterType() != MasterEntityType.VIRTUAL) {
            for (INmeMasterRelationship relationship: entity.getRelationships()) {
                // A self-referencing relationship is skipped, so it lands in neither list even
                // though the entity would be both parent and child.
                if (relationship.getChild().equals(relationship.getParent())) {
                    continue;
                }
                INmeRelatedRecordBehavior relatedRecordBehavior = relationship.getRelatedRecordBehavior();
                // A null behavior, or one where every option is a no-op, is dropped. This keeps
                // both lists to relationships that need work.
                if (relatedRecordBehavior == null || !mustResolve(relatedRecordBehavior)) {
                    continue;
                }

                // After the self-reference skip, at most one of these two checks can match.
                // Neither matches for a relationship that does not involve this entity.
                if (relationship.getParent().equals(entity)) {
                    parentRelationship.add(relationship);
                }
                if (relationship.getChild().equals(entity)) {
                    childRelationship.add(relationship);
                }
            }
        }

        // Example: take one parent relationship whose authored and ownership flags are all false,
        // whose followerExist and followerMissing are KEEP, and whose allInstancesDeleted is
        // another value. Only resolveDeleteConsolidated becomes true.
        resolveDeleteAuthored = parentRelationship.stream().anyMatch(rel -> mustResolveDeleteAuthored(rel.getRelatedRecordBehavior()));
        resolveLoseOwnership = parentRelationship.stream().anyMatch(rel -> mustResolveLoseOwnership(rel.getRelatedRecordBehavior()));
        resolveDeleteConsolidated = parentRelationship.stream().anyMatch(rel -> mustResolveDeleteConsolidated(rel.getRelatedRecordBehavior()));

    }

    /**
     * if must resolve on authored parent delete
     * @return must resolve
     */
    @Override
    public boolean resolveDeleteAuthored() {
        return resolveDeleteAuthored;
    }

    /**
     * if must resolve on parent lose ownership
     * @return must resolve
     */
    @Override
    public boolean resolveLoseOwnership() {
        return resolveLoseOwnership;
    }

    /**
     * if must resolve on consolidated parent delete
     * @return must resolve
     */
    @Override
    public boolean resolveDeleteConsolidated() {
        return resolveDeleteConsolidated;
    }

    /**
     * relationships where this entity is the parent and related records must be resolved
     * @return relationships
     */
    @Override
    public Collection<INmeMasterRelationship> getParentRelationship() {
        return parentRelationship;
    }

    /**
     * relationships where this entity is the child and related records must be resolved
     * @return relationships
     */
    @Override
    public Collection<INmeMasterRelationship> getChildRelationship() {
        return childRelationship;
    }

    private static boolean mustResolveDeleteAuthored(INmeRelatedRecordBehavior behavior) {
        INmeRelatedRecordBehavior.INmeOnAuthoredParentDelete parentDelete = behavior.onAuthoredParentDelete();

        return parentDelete.canDeleteAuthoredRecord() || parentDelete.canFollowSurvivor() || parentDelete.canLoseRecordOwnership();
    }

    private static boolean mustResolveLoseOwnership(INmeRelatedRecordBehavior behavior) {
        INmeRelatedRecordBehavior.INmeOnParentLoseOwnership loseOwnership = behavior.onParentLoseOwnership();

        return loseOwnership.canDeleteAuthoredRecord() || loseOwnership.canLoseRecordOwnership();
    }

    private static boolean mustResolveDeleteConsolidated(INmeRelatedRecordBehavior behavior) {
        INmeRelatedRecordBehavior.INmeOnConsolidatedParentDelete consolidatedDelete = behavior.onConsolidatedParentDelete();

        // Each enum is compared to KEEP by identity, and any other choice means records must be
        // resolved.
        return consolidatedDelete.followerExist() != INmeRelatedRecordBehavior.FollowerExistType.KEEP
                || consolidatedDelete.followerMissing() != INmeRelatedRecordBehavior.FollowerMissingType.KEEP
                || consolidatedDelete.allInstancesDeleted() != INmeRelatedRecordBehavior.AllInstanceDeletedType.KEEP;
    }

    /**
     * Used as the filter in the constructor. It is true if any of the three event checks is true.
     */
    private static boolean mustResolve(INmeRelatedRecordBehavior behavior) {
        return mustResolveDeleteAuthored(behavior) || mustResolveLoseOwnership(behavior) || mustResolveDeleteConsolidated(behavior);
    }
}
