/*
 * Lists the kinds of master entity, each with two fixed flags for consolidation and authoring;
 * MIXED sets both, while VIRTUAL and EXTERNAL set neither.
 */
package com.garnolor.nme.core.model;

public enum MasterEntityType {
    
    CONSOLIDATED(true, false), 
    AUTHORED(false, true), 
    MIXED(true, true), 
    VIRTUAL(false, false), 
    EXTERNAL(false, false);
    
    /**
     * Both flags are set once per constant and only read through the getters.
     */
    private final boolean hasConsolidation;
    private final boolean hasAuthoring;
    
    private MasterEntityType(boolean hasConsolidation, boolean hasAuthoring) {
        this.hasConsolidation = hasConsolidation;
        this.hasAuthoring = hasAuthoring;
    }

    public boolean hasConsolidation() {
        return hasConsolidation;
    }

    public boolean hasAuthoring() {
        return hasAuthoring;
    }

}
