/*
 * In-memory master record with a map of column values set through setValue and related master
 * records grouped by relationship. It carries no origin. getId, isActive and the map-backed
 * getters work, while metadata, override, modifiedBy and nature queries always throw
 * IllegalStateException because no stored row exists.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeMutableMasterRecord implements INmeMutableMasterRecord {
	
	private final INmeMasterEntity entity;
	private final INmeOnlineTransaction trans;
	private final long id;
	
	private Map<String, Object> data = new HashMap<String, Object>();
	
	private final MultiHashMap<INmeMasterRelationship, INmeMutableMasterRecord> relatedRecs = new MultiHashMap<INmeMasterRelationship, INmeMutableMasterRecord>();
	
	public NmeMutableMasterRecord(INmeMasterEntity entity, INmeOnlineTransaction trans, long id) {
		this.entity = entity;
		this.trans = trans;
		this.id = id;
		
		// Seeding the map with the id makes getValue("id") agree with getId until setValue
		// replaces that entry.
		data.put("id", id);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public INmeMasterEntity getEntity() {
		return entity;
	}

	@Override
	public Object getValue(String columnName) {
		return data.get(columnName);
	}

	@Override
	public void setValue(String columnName, Object value) {
		data.put(columnName, value);
	}
	
	public NmeOverrideValue getOverride(String columnName, boolean throwException) {
		throw new IllegalStateException("getOverride() cannot be called on virtual records.");
	}

	public INmeOnlineTransaction getTransaction() {
		return trans;
	}

	@Override
	public void addRelatedRecord(INmeMasterRelationship rel, INmeMutableMasterRecord rec) {
		// Relationships are looked up by name on this entity, and unknown ones are rejected before
		// being stored.
		if (entity.getRelationshipByName(rel.getName()) == null) {
			throw new IllegalArgumentException("Unknown relationship " + rel + " on type " + entity);
		}
		relatedRecs.put(rel, rec);
	}

	@Override
	public Collection<INmeMutableMasterRecord> getRelatedRecords(INmeMasterRelationship rel) {
		// A missing entry becomes an immutable empty list, so callers can iterate without a null
		// check.
		List<INmeMutableMasterRecord> list = relatedRecs.get(rel);
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	@Override
	public INmeRecordMetadata getMetadata() {
		throw new IllegalStateException("getMetadata() cannot be called on virtual records.");
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Virtual records have no stored modification data, so this method and getNature always throw.
	 */
	public String getModifiedBy() {
		throw new IllegalStateException("getModifiedBy() cannot be called on virtual records.");
	}

	public boolean getNature() {
		throw new IllegalStateException("getNature() cannot be called on virtual records.");
	}

	@Override
	public String toString() {
		return "MutableMasterRecord(" + entity.getName() + ", id = " + id + ")";
	}
	
}
