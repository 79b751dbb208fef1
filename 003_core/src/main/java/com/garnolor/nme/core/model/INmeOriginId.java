package com.garnolor.nme.core.model;

/** 
 * NME meta-data of origin id, globally unique identifier of particular record. 
 */
public interface INmeOriginId {

    /**
     * Returns numeric code of origin id.
     *
     * @return code
     */
    long getNumericId();

    /**
     * Returns name origin id.
     *
     * @return name
     */
    String getName();

    /**
     * Returns source system to which this origin id belongs.
     *
     * @return source system
     */
    INmeSourceSystem getSystem();
    
    /**
     * Instance entity whose records carry this origin id.
     */
    public INmeInstanceEntity getInstanceEntity();
}
