/*
 * Immutable holder for a parsed setInstanceOverrides request: the record id, the resolved instance
 * entity and the list of override values. OverridesRequestElementParser builds it, and
 * SetInstanceOverridesServiceImpl reads it inside its override callback.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.google.common.collect.ImmutableList;

class SetInstanceOverridesElement {
	private final INmeInstanceEntity entityType;
	private final Long recordId;
	private final ImmutableList<NmeOverrideColumnValue> overrides;

	/**
	 * The parameter order (recordId, overrides, entityType) differs from the field order. Callers
	 * must pass the arguments in this order.
	 */
	public SetInstanceOverridesElement(Long recordId, ImmutableList<NmeOverrideColumnValue> overrides, INmeInstanceEntity entityType) {
		this.entityType = entityType;
		this.recordId = recordId;
		this.overrides = overrides;
	}

	public INmeInstanceEntity getEntityType() {
		return entityType;
	}

	public Long getRecordId() {
		return recordId;
	}

	public ImmutableList<NmeOverrideColumnValue> getOverrides() {
		return overrides;
	}
}
