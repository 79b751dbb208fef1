/*
 * Wraps a batch master record as a change event, mapping the record's change type to an event type
 * and forwarding entity, override, nature and modified-by queries to the record. getMdmRecord
 * exposes the same event as an IMdmRecord. Engine columns resolve through getSystemValue to fixed
 * values with no original value. Other columns read their current value through getValue and their
 * pre-override value through getOverride, and the column named "id" answers with the record id.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeOverrideRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

public class NmeMasterRecordEvent extends NmeRecordEventBase implements INmeMasterRecordEvent {
	private final INmeBatchMasterRecord rec;
	
	private NmeMasterRecordEvent(INmeBatchMasterRecord rec, NmeEventType eventType) {
		super(rec, eventType);
		this.rec = rec;
	}

	/**
	 * Maps the change type to an event type: DELETE and PURGE both become a DELETE event, and any
	 * other change type falls through to return null, so callers must handle a null result.
	 */
	public static NmeMasterRecordEvent create(INmeBatchMasterRecord record, RecordChangeType change) {
		switch (change) {
		case INSERT:
			return new NmeMasterRecordEvent(record, NmeEventType.INSERT);

		case UPDATE:
			return new NmeMasterRecordEvent(record, NmeEventType.UPDATE);

		case DELETE:
		case PURGE:
			return new NmeMasterRecordEvent(record, NmeEventType.DELETE);

		default:
		}
		return null;
	}
	
	/**
	 * Builds an event of type NONE, for a record that is reported without a change.
	 */
	public static NmeMasterRecordEvent createNoChangeOf(INmeBatchMasterRecord record) {
		return new NmeMasterRecordEvent(record, NmeEventType.NONE);
	}
	
	@Override
	public INmeMasterEntity getEntity() {
		return rec.getEntity();
	}
	
	public NmeOverrideValue getOverride(String columnName) {
		return rec.getOverride(columnName);
	}
	
	public INmeOverrideRecord getOverrideRecord() {
		return rec.getOverrideRecord();
	}
	
	@Override
	public boolean getNature() {
		return rec.getNature();
	}
	
	@Override
	public boolean getOldNature() {
		return rec.getOldNature();
	}
	
	@Override
	public String getModifiedBy() {
		return rec.getModifiedBy();
	}

	/**
	 * Each call returns a new view backed by this event, so its values are read from the
	 * underlying record at the time of each query.
	 */
	public IMdmRecord getMdmRecord() {
		return new IMdmRecord() {
			public IMdmValueWithOverride getMdmValue(final IMdmFilterColumn column) {
				// Engine columns are answered by getSystemValue, which throws for any engine
				// column name it does not list.
				if (column.isEngine()) {
					return getSystemValue(column);
				}
				
				return new IMdmValueWithOverride() {
					public Object getValue() {
						// The column named "id" is answered from the record id rather than from
						// the column values, and it never reports an original value.
						if ("id".equals(column.getName())) {
							return getId();					
						}
						return NmeMasterRecordEvent.this.getValue(column.getName());
					}
					
					public Value<Object> getOriginalValue() {
						if ("id".equals(column.getName())) {
							return null;						
						}
						NmeOverrideValue override = NmeMasterRecordEvent.this.getOverride(column.getName());
						// An original value is reported only when the column has an override: null
						// means no override, while a Value wrapping null means the override's
						// original value was itself null.
						return override == null ? null : new Value<>(override.getOriginalValue());
					}
				};
			}
			
			@Override
			public long getId() {
				return NmeMasterRecordEvent.this.getRecordId();
			}
		};
	}
	
	/**
	 * Resolves a fixed set of engine column names against the record; for example "eng_active"
	 * yields isActive(), and any unlisted name throws a RuntimeException naming the column.
	 */
	final IMdmValueWithOverride getSystemValue(final IMdmFilterColumn column) {
		switch (column.getName()) {
		case "eng_nature":
			return createSystemValue(getNature());
		case "eng_active":
			return createSystemValue(isActive());
		case "eng_modified_by":
			return createSystemValue(getModifiedBy());
		case "eng_last_update_date":
			return createSystemValue(getRecordMetadata().getLastUpdateDate());
		default:
			throw new RuntimeException("Cannot get system value: " + column.getName());
		}
	}
	
	/**
	 * The value is captured once at creation, and system values carry no override, so
	 * getOriginalValue is always null.
	 */
	private IMdmValueWithOverride createSystemValue(final Object value) {
		return new IMdmValueWithOverride() {
			public Object getValue() {
				return value;
			}
			
			public Value<Object> getOriginalValue() {
				return null;
			}
		};
	}
}
