// Stand-in for the host's ShadowColumnDef: a reader column holding a copy of another column's raw value.
package com.garnolor.dqc.tasks.common.column;

public class ShadowColumnDef extends ColumnDef {

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
