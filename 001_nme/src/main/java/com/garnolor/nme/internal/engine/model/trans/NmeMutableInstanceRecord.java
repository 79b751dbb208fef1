/*
 * In-memory instance record whose column values live in a map that callers fill through setValue.
 * Related records of the same kind are attached per relationship. Its ID and origin are fixed at
 * construction, and it always reports itself active. Metadata and override lookups always throw,
 * since no table row backs it.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeMutableInstanceRecord implements INmeMutableInstanceRecord {
	
	private final INmeInstanceEntity entity;
	private final INmeOnlineTransaction trans;
	private final INmeOriginId origin;
	private final long id;
	
	private Map<String, Object> data = new HashMap<String, Object>();
	
	private final MultiHashMap<INmeInstanceRelationship, INmeMutableInstanceRecord> relatedRecs = new MultiHashMap<INmeInstanceRelationship, INmeMutableInstanceRecord>();
	
	public NmeMutableInstanceRecord(INmeInstanceEntity type, INmeOnlineTransaction trans, long id, INmeOriginId origin) {
		this.entity = type;
		this.trans = trans;
		this.id = id;
		this.origin = origin;
		// The id is stored in the map as well, so getValue("id") returns it. A later
		// setValue("id", ...) changes only the map, never getId.
		data.put("id", id); 
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public INmeInstanceEntity getEntity() {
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
		// Overrides exist only for rows read from storage, so this always throws.
		throw new IllegalStateException("getOverride() cannot be called on virtual records.");
	}
	
	@Override
	public INmeOnlineTransaction getTransaction() {
		return trans;
	}

	@Override
	public INmeOriginId getOriginId() {
		return origin;
	}

	@Override
	public void addRelatedRecord(INmeInstanceRelationship rel, INmeMutableInstanceRecord rec) {
		// The relationship is matched by name against this entity. One unknown to the entity fails
		// with IllegalArgumentException before anything is stored.
		if (entity.getRelationshipByName(rel.getName()) == null) {
			throw new IllegalArgumentException("Unknown relationship " + rel + " on type " + entity);
		}
		relatedRecs.put(rel, rec);
	}

	@Override
	public Collection<INmeMutableInstanceRecord> getRelatedRecords(INmeInstanceRelationship rel) {
		// A relationship with no records yields an immutable empty list instead of null, so
		// callers cannot add to it.
		List<INmeMutableInstanceRecord> list = relatedRecs.get(rel);
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	@Override
	public INmeInstanceRecordMetadata getMetadata() {
		throw new IllegalStateException("getMetadata() cannot be called on virtual records.");
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public String toString() {
		return "MutableInstanceRecord(" + entity.getName() + ", id = " + id + ")";
	}
	
}
