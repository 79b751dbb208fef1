package com.garnolor.nme.core.model;

import java.util.Date;

/**
 * Base data entity record metadata.
 */
public interface INmeRecordMetadata {

    /**
     * Returns TID of creation.
     *
     * @return TID
     */
    public Long getCreationTid();

    /**
     * Returns TID of deletion.
     *
     * @return TID
     */
    public Long getDeletionTid();

    /**
     * Returns TID of last update.
     *
     * @return TID
     */
    public Long getLastUpdateTid();

    /**
     * Returns TID of last activation.
     *
     * @return TID
     */
    public Long getActivationTid();

    /**
     * Returns TID of last deactivation.
     *
     * @return TID
     */
    public Long getDeactivationTid();

    /**
     * Returns date of creation.
     *
     * @return date
     */
    public Date getCreationDate();

    /**
     * Returns date of deletion.
     *
     * @return date
     */
    public Date getDeletionDate();

    /**
     * Returns date of last update.
     *
     * @return date
     */
    public Date getLastUpdateDate();

    /**
     * Returns date of last activation.
     *
     * @return date
     */
    public Date getActivationDate();

    /**
     * Returns date of last deactivation.
     *
     * @return date
     */
    public Date getDeactivationDate();
}
