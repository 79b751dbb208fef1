/*
 * Holds in-memory match proposal records for one match proposal entity within an online
 * transaction. createTemporaryRecord wraps a caller's column map as a record with an ID drawn from
 * the transaction. The record stays in a list until clearTemporaryRecords is called.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.persistence.INmeTableAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NmeMatchProposalAccessor implements INmeMatchProposalAccessor {
	
	private final INmeTableAccessor tableAcc;
	private final INmeMatchProposalEntity entity;
	private final NmeOnlineTransaction trans;
	private final List<INmeMatchProposalRecord> tempRecords = new ArrayList<INmeMatchProposalRecord>();
	
	
	public NmeMatchProposalAccessor(INmeTableAccessor tableAcc, INmeMatchProposalEntity entity, NmeOnlineTransaction trans) {
		this.tableAcc = tableAcc;
		this.entity = entity;
		this.trans = trans;
	}
	
	@Override
	public Collection<INmeMatchProposalRecord> getTemporaryRecords() {
		// The live list is returned, not a copy.
		return tempRecords;
	}
	
	@Override
	public void clearTemporaryRecords() {
		tempRecords.clear();
	}
	
	/**
	 * The given map becomes the record's data and gains an id entry. Nothing is returned, so
	 * callers reach the new record through getTemporaryRecords.
	 */
	public void createTemporaryRecord(final Map<String, Object> record) throws NmeException {
		final long id = trans.nextTemporartyId();
		final NmeMutableMatchProposalRecord rec;
		rec = new NmeMutableMatchProposalRecord(entity, trans, id, record);
		tempRecords.add(rec);
	}
	
}
