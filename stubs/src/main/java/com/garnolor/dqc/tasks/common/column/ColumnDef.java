// Stand-in for the host's ColumnDef: a named, typed column a reader step produces.
package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.commons.type.DataType;

public class ColumnDef {

    public static final ColumnDef[] EMPTY = new ColumnDef[0];

    private String name;
    private DataType type = DataType.STRING;

    public ColumnDef() {
    }

    public ColumnDef(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }
}
