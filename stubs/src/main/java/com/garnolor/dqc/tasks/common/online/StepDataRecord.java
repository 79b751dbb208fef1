// Stand-in for the host's StepDataRecord: one record handed to or taken from a record-cache step of a plan:
// values by column name (LONG columns hold BigInteger) and the id of the record it stems from.
package com.garnolor.dqc.tasks.common.online;

import java.util.LinkedHashMap;
import java.util.Map;

public class StepDataRecord {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private long id;

    public void setValue(String column, Object value) {
        values.put(column, value);
    }

    public Object getValue(String column) {
        return values.get(column);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The values by column name (a copy). */
    public Map<String, Object> asMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return id + values.toString();
    }
}
