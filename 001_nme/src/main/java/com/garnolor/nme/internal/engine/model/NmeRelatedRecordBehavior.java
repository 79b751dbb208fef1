/*
 * Adapts the configuration beans nested in AbstractMasterEntityBean.RelatedRecordBehaviorBean to
 * the INmeRelatedRecordBehavior interface, with one wrapper for each parent event: authored parent
 * delete, parent losing ownership, and consolidated parent delete. The constructor builds the
 * three wrappers once, and the accessors hand out those same instances. Each wrapper keeps a
 * reference to its bean and reads it on every call, so its answers follow the bean rather than a
 * snapshot taken at construction. NmeRelatedRecordResolver uses these answers to decide which
 * relationships need handling.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;

/**
 * implementation of interface {@link INmeRelatedRecordBehavior}
 */
public class NmeRelatedRecordBehavior implements INmeRelatedRecordBehavior {

    /**
     * Each of the three fields holds a wrapper created in the constructor, so the accessors never
     * return null.
     */
    private final INmeOnAuthoredParentDelete authoredParentDelete;
    private final INmeOnParentLoseOwnership parentLoseOwnership;
    private final NmeOnConsolidatedParentDelete consolidatedParentDelete;

    /**
     * The argument is dereferenced here, so a null relatedRecordBehavior fails with
     * NullPointerException. A null sub-bean is only stored, and it fails later, on the first
     * wrapper method call.
     */
    public NmeRelatedRecordBehavior(AbstractMasterEntityBean.RelatedRecordBehaviorBean relatedRecordBehavior) {
        this.authoredParentDelete = new NmeOnAuthoredParentDelete(relatedRecordBehavior.getOnAuthoredParentDelete());
        this.parentLoseOwnership = new NmeOnParentLoseOwnership(relatedRecordBehavior.getOnParentLoseOwnership());
        this.consolidatedParentDelete = new NmeOnConsolidatedParentDelete(relatedRecordBehavior.getOnConsolidatedParentDelete());
    }

    @Override
    public INmeOnAuthoredParentDelete onAuthoredParentDelete() {
        return authoredParentDelete;
    }

    @Override
    public INmeOnParentLoseOwnership onParentLoseOwnership() {
        return parentLoseOwnership;
    }

    @Override
    public INmeOnConsolidatedParentDelete onConsolidatedParentDelete() {
        return consolidatedParentDelete;
    }

    /**
     * Answers the three authored-delete flags straight from the bean. NmeRelatedRecordResolver
     * treats the relationship as needing handling if any of them is true.
     */
    private static class NmeOnAuthoredParentDelete implements INmeOnAuthoredParentDelete {

        private final AbstractMasterEntityBean.OnAuthoredParentDeleteBean onAuthoredParentDelete;

        public NmeOnAuthoredParentDelete(AbstractMasterEntityBean.OnAuthoredParentDeleteBean onAuthoredParentDelete) {
            this.onAuthoredParentDelete = onAuthoredParentDelete;
        }

        @Override
        public boolean canDeleteAuthoredRecord() {
            return onAuthoredParentDelete.isDeleteAuthoredRecord();
        }

        @Override
        public boolean canFollowSurvivor() {
            return onAuthoredParentDelete.isFollowSurvivor();
        }

        @Override
        public boolean canLoseRecordOwnership() {
            return onAuthoredParentDelete.isLoseRecordOwnership();
        }
    }

    /**
     * Same pattern for a parent losing ownership, with two flags and no follow-survivor option.
     */
    private static class NmeOnParentLoseOwnership implements INmeOnParentLoseOwnership {

        private final AbstractMasterEntityBean.OnParentLoseOwnershipBean onParentLoseOwnership;

        public NmeOnParentLoseOwnership(AbstractMasterEntityBean.OnParentLoseOwnershipBean onParentLoseOwnership) {
            this.onParentLoseOwnership = onParentLoseOwnership;
        }

        @Override
        public boolean canDeleteAuthoredRecord() {
            return onParentLoseOwnership.isDeleteAuthoredRecord();
        }

        @Override
        public boolean canLoseRecordOwnership() {
            return onParentLoseOwnership.isLoseRecordOwnership();
        }
    }

    /**
     * Returns enum choices rather than flags. A value other than KEEP in any of the three is what
     * makes the resolver act on a consolidated parent delete.
     */
    private static class NmeOnConsolidatedParentDelete implements INmeOnConsolidatedParentDelete {

        private final AbstractMasterEntityBean.OnConsolidatedParentDeleteBean onConsolidatedParentDelete;

        public NmeOnConsolidatedParentDelete(AbstractMasterEntityBean.OnConsolidatedParentDeleteBean onConsolidatedParentDelete) {
            this.onConsolidatedParentDelete = onConsolidatedParentDelete;
        }

        @Override
        public AllInstanceDeletedType allInstancesDeleted() {
            return onConsolidatedParentDelete.getAllInstancesDeleted();
        }

        @Override
        public FollowerExistType followerExist() {
            return onConsolidatedParentDelete.getFollowerExist();
        }

        @Override
        public FollowerMissingType followerMissing() {
            return onConsolidatedParentDelete.getFollowerMissing();
        }
    }
}
