package com.garnolor.nme.core.model;

import java.util.Collection;

/**
 * Represents collection of master entities that can be authored together. 
 */
public interface INmeMasterView {

    /**
     * Name that identifies the view, as used by INmeMasterModel.getMasterView.
     */
    public String getName();
    /**
     * @return <b>UNMODIFIABLE</b> collection of master entities representing this view. 
     */
    Collection<INmeMasterEntity> getEntities();

    /** 
     * @return master entity with given name in this view
     */
    INmeMasterEntity getEntity(String name);

    /**
     * @return <b>UNMODIFIABLE</b> collection of external master entities representing this view. 
     */
    Collection<INmeMasterEntity> getExternalEntities();

    /** 
     * @return external master entity with given name in this view
     */
    INmeMasterEntity getExternalEntity(String name);
}
