package com.garnolor.nme.core.model;

import java.util.Collection;

/** 
 * NME meta-data for source data system. 
 */
public interface INmeSourceSystem {

    /**
     * Returns system name.
     *
     * @return name
     */
    String getName();

    /**
     * Returns all instance IDs defined for this system.
     *
     * @return collection of origin ids
     */
    Collection<INmeOriginId> getOriginIds();
}
