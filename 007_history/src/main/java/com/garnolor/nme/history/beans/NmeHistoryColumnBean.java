/*
 * Mutable holder for one column's history settings: a name plus two flags, with traced on by
 * default and searchable off unless a setter changes it.
 */
package com.garnolor.nme.history.beans;

public class NmeHistoryColumnBean {
    private String name;
    private boolean traced = true;
    private boolean searchable = false;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public boolean isTraced() {
        return traced;
    }
    public void setTraced(boolean traced) {
        this.traced = traced;
    }
    public boolean isSearchable() {
        return searchable;
    }
    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }
}
