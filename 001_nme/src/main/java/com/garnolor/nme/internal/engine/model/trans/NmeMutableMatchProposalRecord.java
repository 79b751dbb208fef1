/*
 * Read-only match proposal record backed by a column map supplied by its creator. The ID is fixed
 * at construction, the record always reports itself active, and metadata is unavailable.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.util.Map;

public class NmeMutableMatchProposalRecord implements INmeMatchProposalRecord {
	
	private final INmeMatchProposalEntity entity;
	private final INmeOnlineTransaction trans;
	private final long id;
	
	private final Map<String, Object> data;
	
	public NmeMutableMatchProposalRecord(INmeMatchProposalEntity entity, INmeOnlineTransaction trans, long id, Map<String, Object> data) {
		this.entity = entity;
		this.trans = trans;
		this.id = id;
		// The caller's map is kept by reference and gets an id entry. It must therefore accept
		// put, and any later change the caller makes to it shows through getValue.
		this.data = data;
		this.data.put("id", id);
	}
	
	public long getId() {
		return id;
	}
	
	@Override
	public INmeMatchProposalEntity getEntity() {
		return entity;
	}
	
	@Override
	public Object getValue(final String columnName) {
		return data.get(columnName);
	}
	
	public INmeOnlineTransaction getTransaction() {
		return trans;
	}
	
	public INmeRecordMetadata getMetadata() {
		// There is no stored row behind this record, so asking for metadata always throws
		// IllegalStateException.
		throw new IllegalStateException("getRecordMetadata() cannot be called on virtual records.");
	}
	
	public boolean isActive() {
		return true;
	}
	
	@Override
	public String toString() {
		return "MutableMatchProposalRecord(" + entity.getName() + ", id = " + id + ")";
	}
	
}
