/*
 * Immutable holder for a parsed setMasterOverrides request: the view name, the master entity
 * resolved under that view, the record id and the override values. OverridesRequestElementParser
 * builds it, and SetMasterOverridesServiceImpl reads the record id, the overrides and the entity
 * when it applies the change.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.google.common.collect.ImmutableList;

class SetMasterOverridesElement {
	private final String viewName;
	private final INmeMasterEntity entityType;
	private final Long recordId;
	private final ImmutableList<NmeOverrideColumnValue> overrides;

	/**
	 * The parameters are ordered as recordId, viewName, overrides, entityType, which differs from
	 * the field order. The parser calls the constructor in exactly this order.
	 */
	public SetMasterOverridesElement(Long recordId, String viewName, ImmutableList<NmeOverrideColumnValue> overrides, INmeMasterEntity entityType) {
		this.viewName = viewName;
		this.entityType = entityType;
		this.recordId = recordId;
		this.overrides = overrides;
	}

	public INmeMasterEntity getEntityType() {
		return entityType;
	}

	public Long getRecordId() {
		return recordId;
	}

	public ImmutableList<NmeOverrideColumnValue> getOverrides() {
		return overrides;
	}

	public String getViewName() {
		return viewName;
	}
}
