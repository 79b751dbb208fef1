package com.garnolor.nme.history.model.trans;

import java.util.Date;

/**
 * Master record from records history (master table).
 */
public interface INmeHistoryMasterRecord {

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
     * End of validity period.
     * @return active record validity to time
     */
    public Date getValidTo();

    /**
     * Identifies whether the record was active in its period.
     * @return record status
     */
    public boolean isActive();

    /**
     * Gets data value by a column name.
     * @param columnName column data to fetch.
     * @return fetched value.
     */
    public Object getValue(String columnName);
}
