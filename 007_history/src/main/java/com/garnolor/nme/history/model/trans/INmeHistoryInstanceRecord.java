package com.garnolor.nme.history.model.trans;

import com.garnolor.nme.core.model.INmeOriginId;

import java.util.Date;

/**
 * A single instance record from history
 */
public interface INmeHistoryInstanceRecord {

    /**
     * Get id in source table.
     * @return id of a record
     */
    public long getId();

    /**
     * Get start of validity period.
     * @return active record validity from time
     */
    public Date getValidFrom();

    /**
     * Get end of validity period.
     * @return active record validity to time
     */
    public Date getValidTo();

    /**
     * Identifies whether the instance record was active in its period.
     * @return record status
     */
    public boolean isActive();

    /**
     * The origin of the instance record.
     * @return origin id
     */
    public INmeOriginId getOrigin();

    /**
     * Source timestamp of the instance record.
     * @return source timestamp
     */
    public Date getSourceTimestamp();

    /**
     * Gets instance data value by a column name.
     * @param columnName column data to fetch.
     * @return fetched value.
     */
    public Object getValue(String columnName);
}
