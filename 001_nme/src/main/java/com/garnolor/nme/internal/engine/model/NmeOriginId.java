/*
 * Immutable value pairing an origin id name and numeric code with the instance entity and source
 * system it belongs to.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;

public class NmeOriginId implements INmeOriginId {
	private final String name;
	private final long code;
	private final NmeInstanceEntity instanceEntity;
	private final NmeSourceSystem system;

	public NmeOriginId(String name, long code, NmeInstanceEntity instanceEntity, NmeSourceSystem system) {
		this.system = system;
		this.code = code;
		this.name = name;
		this.instanceEntity = instanceEntity;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getNumericId() {
		return code;
	}

	@Override
	public INmeSourceSystem getSystem() {
		return system;
	}

	@Override
	public NmeInstanceEntity getInstanceEntity() {
		return instanceEntity;
	}

	/**
	 * Only the name is printed, so two ids sharing a name but differing in code or system look
	 * alike in messages.
	 */
	@Override
	public String toString() {
		return name;
	}
}
