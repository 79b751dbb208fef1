// Stand-in for the host's record implementation: an array of values in the column order of its format.
package com.garnolor.dqc.model.elements.data;


import java.util.Arrays;

/**
 * Array-backed {@link IRecord}.
 */
public class Record implements IRecord {

    private final IRecordFormat format;
    private final Object[] values;
    private long recordId;

    public Record(IRecordFormat format) {
        this.format = format;
        this.values = new Object[format.getColumns().length];
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long id) {
        this.recordId = id;
    }

    @Override
    public Object internalGet(int index) {
        return values[index];
    }

    @Override
    public void internalSet(int index, Object value) {
        values[index] = value;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return format;
    }

    @Override
    public IRecord createCopy() {
        Record copy = new Record(format);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        copy.recordId = recordId;
        return copy;
    }

    @Override
    public String toString() {
        return recordId + Arrays.toString(values);
    }
}
