/*
 * Wraps a batch match-proposal record as a change event, using the same change-type mapping as the
 * master record event, and forwards entity, record id and related id queries to the record.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.nme.core.events.INmeMatchProposalRecordEvent;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;

public class NmeMatchProposalRecordEvent extends NmeRecordEventBase implements INmeMatchProposalRecordEvent {
	private final INmeBatchMatchProposalRecord rec;
	
	private NmeMatchProposalRecordEvent(INmeBatchMatchProposalRecord rec, NmeEventType eventType) {
		super(rec, eventType);
		this.rec = rec;
	}

	/**
	 * DELETE and PURGE both map to a DELETE event; any other change type returns null.
	 */
	public static NmeMatchProposalRecordEvent create(INmeBatchMatchProposalRecord record, RecordChangeType change) {
		switch (change) {
		case INSERT:
			return new NmeMatchProposalRecordEvent(record, NmeEventType.INSERT);

		case UPDATE:
			return new NmeMatchProposalRecordEvent(record, NmeEventType.UPDATE);

		case DELETE:
		case PURGE:
			return new NmeMatchProposalRecordEvent(record, NmeEventType.DELETE);

		default:
		}
		return null;
	}

	@Override
	public INmeMatchProposalEntity getEntity() {
		return rec.getEntity();
	}
	
	/**
	 * Overrides the base version, which uses the record's getId, so that the id comes from the
	 * record's getRecordId instead.
	 */
	@Override
	public long getRecordId() {
		return rec.getRecordId();
	}
	
	public long getRelatedId() {
		return rec.getRelatedId();
	}
}
