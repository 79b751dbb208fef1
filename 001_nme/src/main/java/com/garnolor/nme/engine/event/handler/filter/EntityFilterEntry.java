/*
 * A configuration entry naming one entity by name, layer and master view, with an optional boolean
 * filter expression. The name, layer and master-view setters write straight into the same
 * NmeEntityId object that getEntityId returns, rather than into fields of their own.
 */
package com.garnolor.nme.engine.event.handler.filter;

import com.garnolor.nme.core.model.NmeEntityId;

public class EntityFilterEntry {
    
    private NmeEntityId id = new NmeEntityId();
    
    private String filterExpression;

    public String getName() {
        return id.getName();
    }

    public void setName(String name) {
        id.setName(name);
    }

    public String getLayer() {
        return id.getLayer();
    }

    public void setLayer(String layer) {
        id.setLayer(layer);
    }

    public String getMasterView() {
        return id.getMasterView();
    }

    public void setMasterView(String masterView) {
        id.setMasterView(masterView);
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public NmeEntityId getEntityId() {
        return id;
    }
}
