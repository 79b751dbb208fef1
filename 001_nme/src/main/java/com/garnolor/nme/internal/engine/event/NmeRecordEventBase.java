/*
 * Holds the batch record and event type shared by every record event. Reads of values, old values,
 * metadata and the active, deleted, purge and undelete flags are forwarded to that record on each
 * call, so the event reflects the record's current state.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;

public abstract class NmeRecordEventBase implements INmeRecordEventBase {
	private final INmeBatchRecordBase rec;
	/**
	 * Fixed at construction; the subclass factories choose it from the record's change type.
	 */
	private final NmeEventType eventType;
	
	public NmeRecordEventBase(INmeBatchRecordBase rec, NmeEventType eventType) {
		this.rec = rec;
		this.eventType = eventType;
	}
	
	@Override
	public long getRecordId() {
		return rec.getId();
	}
	
	@Override
	public Object getOldValue(String columnName) {
		return rec.getOldValue(columnName);
	}
	
	@Override
	public Object getValue(String columnName) {
		return rec.getValue(columnName);
	}
	
	@Override
	public INmeEntityBase getEntity() {
		return rec.getEntity();
	}

	@Override
	public NmeEventType getEventType() {
		return eventType;
	}

	@Override
	public INmeRecordMetadata getRecordMetadata() {
		return rec.getMetadata();
	}

	@Override
	public boolean isActive() {
		return rec.isActive();
	}
	
	public boolean isDeleted() {
		return rec.isDeleted();
	}

	@Override
	public boolean wasActive() {
		return rec.wasActive();
	}

	/**
	 * Reports the record's shouldPurge flag, which lets callers tell a purge apart from a plain
	 * delete even though both produce a DELETE event.
	 */
	public boolean isPurge() {
		return rec.shouldPurge();
	}

	public boolean isUndelete() {
		return rec.isUndelete();
	}
}
