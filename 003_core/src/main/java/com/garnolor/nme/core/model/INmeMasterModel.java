package com.garnolor.nme.core.model;

import java.util.Collection;

/** Part of data model describing master data. */
public interface INmeMasterModel {

    /** 
     * @return <b>UNMODIFIABLE</b> collection of master views 
     */
    Collection<INmeMasterView> getMasterViews();

    /** 
     * @return master view with given name
     */
    INmeMasterView getMasterView(String name);
}
