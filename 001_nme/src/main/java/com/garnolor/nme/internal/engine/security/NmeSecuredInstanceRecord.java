/*
 * Wraps an instance record so that column values and overrides are read only for names in the
 * allowed set, while id, state, metadata, entity, origin and transaction come from the delegate
 * unchanged.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

import java.util.Set;

public class NmeSecuredInstanceRecord implements INmeInstanceRecord {
	
	private final INmeInstanceRecord delegate;
	/**
	 * Held as given, not copied; names are matched exactly through contains.
	 */
	private final Set<String> allowedColumns; 

	public NmeSecuredInstanceRecord(INmeInstanceRecord delegate, Set<String> allowedColumns) {
		this.delegate = delegate;
		this.allowedColumns = allowedColumns;
	}
	
	@Override
	public long getId() {
		return delegate.getId();
	}
	
	@Override
	public boolean isActive() {
		return delegate.isActive();
	}
	
	@Override
	public INmeInstanceRecordMetadata getMetadata() {
		return delegate.getMetadata();
	}
	
	@Override
	public INmeInstanceEntity getEntity() {
		return delegate.getEntity();
	}
	
	@Override
	public INmeOriginId getOriginId() {
		return delegate.getOriginId();
	}
	
	@Override
	public INmeOnlineTransaction getTransaction() {
		return delegate.getTransaction();
	}
	
	@Override
	public Object getValue(String columnName) {
		// A hidden column returns null, the same as a visible column whose value is null.
		if (!allowedColumns.contains(columnName)) { 
			return null;
		}
		return delegate.getValue(columnName);
	}
	
	public NmeOverrideValue getOverride(String columnName, boolean throwException) {
		if (!allowedColumns.contains(columnName)) {
			return null;
		}
		return delegate.getOverride(columnName);
	}
	
	@Override
	public String toString() {
		// The entity name comes from the delegate's entity, not a secured one.
		return "SecuredInstanceRecord(" + getEntity().getName() + ", id = " + getId() + ", or = " + getOriginId() + ")";
	}
}
