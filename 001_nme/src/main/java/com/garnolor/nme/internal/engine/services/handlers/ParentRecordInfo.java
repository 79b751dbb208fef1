package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.model.INmeMasterRelationship;

/**
 * Information about a parent record that was just inserted or updated and now is child record
 * with master relationship should be referencing it.
 *
 */
public class ParentRecordInfo {
	
	/**
	 * Master relationship through which the child record references this parent.
	 */
	private final INmeMasterRelationship relationship;
	
	/** MID of the parent record */
	private final Long id;
	
	/** true if the parent was just inserted, otherwise it was just updated */
	private final boolean isInsert;
	
	/**
	 * Plain immutable holder; no argument is checked, so id and relationship may be null.
	 */
	public ParentRecordInfo(INmeMasterRelationship relationship, Long id, boolean isInsert) {
		this.id = id;
		this.isInsert = isInsert;
		this.relationship = relationship;
	}

	public INmeMasterRelationship getRelationship() {
		return relationship;
	}

	public Long getId() {
		return id;
	}

	public boolean isInsert() {
		return isInsert;
	}
}
