package com.garnolor.nme.dqc.external;

/**
 * A column of an entity passed to a plan input, by name; the plan input column has the same name.
 */
public class ColumnBean {

    /**
     * Null until set; the same string names the entity column and the plan input column.
     */
    private String name;

    public ColumnBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
