// Stand-in for the host's SimpleObjectFormat: a record format of given columns whose records hold their values in an array.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Format of the given columns, looked up by name without regard to case; its records keep one value per column.
 */
public class SimpleObjectFormat implements IObjectFormat {

    private final ObjectAttributeInfo[] columns;
    private final Map<String, Integer> indexes = new HashMap<>();

    public SimpleObjectFormat(ObjectAttributeInfo[] columns) {
        this.columns = columns.clone();
        for (int i = 0; i < columns.length; i++) {
            indexes.put(columns[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    @Override
    public ObjectAttributeInfo[] getColumns() {
        return columns.clone();
    }

    @Override
    public ObjectAttributeInfo getColumnByName(String name) {
        Integer index = indexes.get(name.toLowerCase(Locale.ROOT));
        return index == null ? null : columns[index];
    }

    @Override
    public IObjectAttributeAccessor createBinding(String columnName) {
        Integer index = indexes.get(columnName.toLowerCase(Locale.ROOT));
        if (index == null) {
            return null;
        }
        final int i = index;
        return new IObjectAttributeAccessor() {
            @Override
            public Object get(IObject object) {
                return ((SimpleObject) object).values[i];
            }

            @Override
            public void set(IObject object, Object value) {
                ((SimpleObject) object).values[i] = value;
            }
        };
    }

    @Override
    public IObject createNewObject() {
        return new SimpleObject(this, new Object[columns.length]);
    }

    /**
     * A record of a simple format.
     */
    public static class SimpleObject implements IObject {

        private final SimpleObjectFormat format;
        private final Object[] values;

        SimpleObject(SimpleObjectFormat format, Object[] values) {
            this.format = format;
            this.values = values;
        }

        @Override
        public IObject createCopy() {
            return new SimpleObject(format, values.clone());
        }

        @Override
        public IObjectFormat getRecordFormat() {
            return format;
        }
    }
}
