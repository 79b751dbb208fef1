package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.internal.engine.model.NmeVirtualInstanceMasterEntity;

/**
 * The {@link INmeMasterRecord} wrap of the {@link INmeInstanceRecord}.
 *
 */
public class NmeVirtualInstanceMasterRecord implements INmeMasterRecord {

	/** Record that is wrapped. */
	private final INmeInstanceRecord instance;

	/** Entity linked to this record. */
	private final NmeVirtualInstanceMasterEntity entity;

	/** Related transaction. */
	private final INmeOnlineTransaction trans;

	/**
	 * Constructor.
	 *
	 * @param row
	 *            instance record to be wrapped
	 * @param entity
	 *            entity linked to this record
	 * @param trans
	 *            transaction
	 */
	public NmeVirtualInstanceMasterRecord(INmeInstanceRecord row, NmeVirtualInstanceMasterEntity entity, INmeOnlineTransaction trans) {
		// The wrapper holds the instance row itself, not a copy; values are read from it on each
		// call.
		this.instance = row;
		this.entity = entity;
		this.trans = trans;
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getId()
	 */
	@Override
	public long getId() {
		// The master id is the wrapped instance's id, so master and instance share one identifier.
		return instance.getId();
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getEntity()
	 */
	@Override
	public INmeMasterEntity getEntity() {
		return entity;
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getValue(java.lang.String)
	 */
	@Override
	public Object getValue(String columnName) {
		// Values come straight from the instance; no override is ever applied to them.
		return instance.getValue(columnName);
	}

	/**
	 * Overrides are not supported for virtual instances.
	 *
	 * @param columnName
	 *            column name
	 * @param throwException
	 *            unused
	 * @return never returns
	 */
	public NmeOverrideValue getOverride(String columnName, boolean throwException) {
		// Throws regardless of throwThrowException, so no caller can get a null override back from
		// here.
		throw new UnsupportedOperationException("Virtual instances - loading overrides is not implemented yet.");
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getTransaction()
	 */
	@Override
	public INmeOnlineTransaction getTransaction() {
		return trans;
	}

	/**
	 * Returns origin id of the wrapped instance.
	 *
	 * @return origin id of the instance
	 */
	public INmeOriginId getInstanceOriginId() {
		return instance.getOriginId();
	}

	/**
	 * Returns metadata of the wrapped instance.
	 *
	 * @return metadata of the instance
	 */
	public INmeInstanceRecordMetadata getInstanceMetadata() {
		return instance.getMetadata();
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#isActive()
	 */
	@Override
	public boolean isActive() {
		return instance.isActive();
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getModifiedBy()
	 */
	@Override
	public String getModifiedBy() {
		// Throws rather than returning null, so generic code reading engine columns must skip
		// virtual instances.
		throw new IllegalStateException("Virtual instance does not have modifiedBy column.");
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterRecord#getNature()
	 */
	@Override
	public boolean getNature() {
		// Throws rather than returning a default, because false would be indistinguishable from a
		// real nature value.
		throw new IllegalStateException("Virtual instance does not have nature column.");
	}
    
    /**
	 * Returns instance record metadata.
	 *
	 * @return metadata of the instance
     *
	 * @see INmeMasterRecord#getMetadata()
	 */
    @Override
    public INmeRecordMetadata getMetadata() {
        // Instance metadata is exposed as the master metadata, because there is no separate master
        // row.
        return instance.getMetadata();
    }

	/**
	 * Get record identifier as text.
	 *
	 * @return record as text
	 */
	@Override
	public String toString() {
		// Example: entity "party" wrapping instance X gives "MasterRecord(party, X)".
		return "MasterRecord(" + entity.getName() + ", " + instance.toString() + ")";
	}

}
