/*
 * Mutable holder for one entity's history settings: its name, layer, master view, source-system
 * names and an array of column beans. Arrays are stored and returned as the same references, so a
 * caller that changes an array after setting it also changes what the bean returns.
 */
package com.garnolor.nme.history.beans;

public class NmeHistoryEntityBean {
    private String name;
    private String layer;
    private String[] sourceSystems;
    private String masterView;
    private NmeHistoryColumnBean[] columns;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getLayer() {
        return layer;
    }
    public void setLayer(String layer) {
        this.layer = layer;
    }
    public String[] getSourceSystems() {
        return sourceSystems;
    }
    public void setSourceSystems(String[] sourceSystems) {
        this.sourceSystems = sourceSystems;
    }
    public String getMasterView() {
        return masterView;
    }
    public void setMasterView(String masterView) {
        this.masterView = masterView;
    }
    public NmeHistoryColumnBean[] getColumns() {
        return columns;
    }
    public void setColumns(NmeHistoryColumnBean[] columns) {
        this.columns = columns;
    }
}
