/*
 * Holds one generated row as an array of values, in the column order of its NmePerfTestRecordType.
 */
package com.garnolor.nme.tool.perf;

public class NmePerfTestRecord {
    private final Object[]  data;

    public NmePerfTestRecord(Object[] data) {
        this.data = data;
    }

    public Object[] getData() {
        return data;
    }
}
