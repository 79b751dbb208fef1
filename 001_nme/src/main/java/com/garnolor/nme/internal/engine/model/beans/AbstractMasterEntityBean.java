/*
 * Describes a master entity as mutable configuration: a name, an array of relationships to parent
 * entities, and, for each relationship, the handling of related records under three parent events.
 * Concrete subclasses turn the bean into a model type through createType, using the instance
 * model, the master view and the config context. Nested beans are created with defaults when their
 * owner is constructed. A fresh bean therefore has a full behaviour tree without any setter being
 * called. Setters store the object or array they are given as is, with no copy and no null check.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior.AllInstanceDeletedType;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior.FollowerExistType;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior.FollowerMissingType;
import com.garnolor.nme.engine.model.INmeRelationshipTypeConfig;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeMasterView;

/**
 * Abstraktni bean pro konfiguraci master entity.
 */
public abstract class AbstractMasterEntityBean {

	/**
	 * Starts as an empty array, so iteration works when no relationships are configured, though
	 * setRelationships can still store null.
	 */
	private MasterRelationshipBean[] relationships = new MasterRelationshipBean[0];

	private String name;

	/**
	 * Builds the runtime master entity from this bean's settings; the result depends on the
	 * subclass, and the call can fail with NmeException.
	 */
	public abstract AbstractMasterEntity createType(INmeInstanceModel instanceModel, NmeMasterView masterView,
			INmeConfigContext configContext) throws NmeException;

	public MasterRelationshipBean[] getRelationships() {
		return relationships;
	}

	public String getName() {
		return name;
	}

	public void setRelationships(MasterRelationshipBean[] relationships) {
		this.relationships = relationships;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Relationship of a master entity that adds a relationship type and related record behaviour
	 * to the name, reverse name and key columns inherited from AbstractRelationshipBean.
	 */
	public static class MasterRelationshipBean extends AbstractRelationshipBean {

		/**
		 * Has no initializer, so it is null until set, unlike InstanceRelationshipBean, whose
		 * constructor assigns a SameSystemRelationship.
		 */
		private INmeRelationshipTypeConfig type;

		/**
		 * Created eagerly, so getRelatedRecordBehavior returns a default object unless a caller
		 * sets null.
		 */
		private RelatedRecordBehaviorBean relatedRecordBehavior = new RelatedRecordBehaviorBean();

		public INmeRelationshipTypeConfig getType() {
			return type;
		}

		public RelatedRecordBehaviorBean getRelatedRecordBehavior() {
			return relatedRecordBehavior;
		}

		public void setType(INmeRelationshipTypeConfig type) {
			this.type = type;
		}

		public void setRelatedRecordBehavior(RelatedRecordBehaviorBean relatedRecordBehavior) {
			this.relatedRecordBehavior = relatedRecordBehavior;
		}

	}

	/**
	 * Groups the three reactions configured per relationship. Each one starts as its own default
	 * bean, so configuring one reaction leaves the other two at their defaults.
	 */
	public static class RelatedRecordBehaviorBean {

		private OnAuthoredParentDeleteBean onAuthoredParentDelete = new OnAuthoredParentDeleteBean();

		private OnParentLoseOwnershipBean onParentLoseOwnership = new OnParentLoseOwnershipBean();

		private OnConsolidatedParentDeleteBean onConsolidatedParentDelete = new OnConsolidatedParentDeleteBean();

		public OnAuthoredParentDeleteBean getOnAuthoredParentDelete() {
			return onAuthoredParentDelete;
		}

		public OnParentLoseOwnershipBean getOnParentLoseOwnership() {
			return onParentLoseOwnership;
		}

		public OnConsolidatedParentDeleteBean getOnConsolidatedParentDelete() {
			return onConsolidatedParentDelete;
		}

		public void setOnAuthoredParentDelete(OnAuthoredParentDeleteBean onAuthoredParentDelete) {
			this.onAuthoredParentDelete = onAuthoredParentDelete;
		}

		public void setOnParentLoseOwnership(OnParentLoseOwnershipBean onParentLoseOwnership) {
			this.onParentLoseOwnership = onParentLoseOwnership;
		}

		public void setOnConsolidatedParentDelete(OnConsolidatedParentDeleteBean onConsolidatedParentDelete) {
			this.onConsolidatedParentDelete = onConsolidatedParentDelete;
		}

	}

	public static class OnAuthoredParentDeleteBean {

		/**
		 * All three flags in this bean start true, so every reaction is on unless configuration
		 * sets it false.
		 */
		private boolean deleteAuthoredRecord = true;

		private boolean followSurvivor = true;

		private boolean loseRecordOwnership = true;

		public boolean isDeleteAuthoredRecord() {
			return deleteAuthoredRecord;
		}

		public boolean isFollowSurvivor() {
			return followSurvivor;
		}

		public boolean isLoseRecordOwnership() {
			return loseRecordOwnership;
		}

		public void setDeleteAuthoredRecord(boolean deleteAuthoredRecord) {
			this.deleteAuthoredRecord = deleteAuthoredRecord;
		}

		public void setFollowSurvivor(boolean followSurvivor) {
			this.followSurvivor = followSurvivor;
		}

		public void setLoseRecordOwnership(boolean loseRecordOwnership) {
			this.loseRecordOwnership = loseRecordOwnership;
		}

	}

	public static class OnParentLoseOwnershipBean {

		/**
		 * Both flags start false, the opposite of OnAuthoredParentDeleteBean, so nothing is
		 * enabled on ownership loss unless configured.
		 */
		private boolean deleteAuthoredRecord = false;

		private boolean loseRecordOwnership = false;

		public boolean isDeleteAuthoredRecord() {
			return deleteAuthoredRecord;
		}

		public boolean isLoseRecordOwnership() {
			return loseRecordOwnership;
		}

		public void setDeleteAuthoredRecord(boolean deleteAuthoredRecord) {
			this.deleteAuthoredRecord = deleteAuthoredRecord;
		}

		public void setLoseRecordOwnership(boolean loseRecordOwnership) {
			this.loseRecordOwnership = loseRecordOwnership;
		}

	}

	public static class OnConsolidatedParentDeleteBean {

		/**
		 * Defaults are KEEP for all instances deleted, FOLLOW when a follower exists and KEEP when
		 * it is missing; each can be replaced by its setter.
		 */
		private AllInstanceDeletedType allInstancesDeleted = AllInstanceDeletedType.KEEP;

		private FollowerExistType followerExist = FollowerExistType.FOLLOW;

		private FollowerMissingType followerMissing = FollowerMissingType.KEEP;

		public AllInstanceDeletedType getAllInstancesDeleted() {
			return allInstancesDeleted;
		}

		public FollowerExistType getFollowerExist() {
			return followerExist;
		}

		public FollowerMissingType getFollowerMissing() {
			return followerMissing;
		}

		public void setAllInstancesDeleted(AllInstanceDeletedType allInstancesDeleted) {
			this.allInstancesDeleted = allInstancesDeleted;
		}

		public void setFollowerExist(FollowerExistType followerExist) {
			this.followerExist = followerExist;
		}

		public void setFollowerMissing(FollowerMissingType followerMissing) {
			this.followerMissing = followerMissing;
		}

	}

}
