package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeExternalDataResult;

/**
 * Meta-data for external relationship representing access to related data through configured service.
 */
public interface INmeMasterExternalRelationship {

    /**
     * Returns name of relationship.
     *
     * @return name
     */
    String getName();

    /**
     * Returns direction of this relationship. Forward- defined directly on this master entity, backward - defined
     * on other master entity.
     *
     * @return true if relationship is backward (defined from other master entity)
     */
    boolean isBackward();

    /**
     * Master entity on the parent side of the external link.
     */
    INmeMasterEntity getParent();

    /**
     * Master entity on the child side of the external link.
     */
    INmeMasterEntity getChild();

    /**
     * Return related data for given master record.
     *
     * @param mrId master id
     * @param depth depth traverse depth
     * @return corresponding data or null
     */
    INmeExternalDataResult getData(long mrId, int depth) throws NmeException;

}
