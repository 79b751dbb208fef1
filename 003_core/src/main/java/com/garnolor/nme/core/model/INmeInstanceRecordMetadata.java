package com.garnolor.nme.core.model;

import java.util.Date;

/**
 * Data entity instance record metadata.
 */
public interface INmeInstanceRecordMetadata extends INmeRecordMetadata {

    /**
     * Returns TID of last update of source data.
     *
     * @return TID
     */
    public Long getLastSourceUpdateTid();

    /**
     * Returns date of last update of source data.
     *
     * @return date
     */
    public Date getLastSourceUpdateDate();

    /**
     * Returns date form last source system timestamp.
     *
     * @return date
     */
    public Date getSourceTimestamp();
}
