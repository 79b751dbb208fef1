// Stand-in for the host's AbstractRecordFormat: the base of record formats, making bindings by column index.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

/**
 * Base record format; bindings are typed after the column (LONG, INTEGER, STRING, BOOLEAN, else plain).
 */
public abstract class AbstractRecordFormat implements IRecordFormat {

    /** Index of the named column, or -1. */
    @Override
    public int getColumnPosition(String name) {
        ColumnInfo[] cols = getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Binding createBinding(String name, AccessMode mode) {
        int idx = getColumnPosition(name);
        if (idx < 0) {
            throw new IllegalArgumentException("Column '" + name + "' not found in format");
        }
        DataTypeEnum type = getColumns()[idx].getType().getDataType();
        switch (type) {
            case LONG:
                return new LongBinding(idx);
            case INTEGER:
                return new IntBinding(idx);
            case STRING:
                return new StringBinding(idx);
            case BOOLEAN:
                return new BooleanBinding(idx);
            default:
                return new Binding(idx);
        }
    }

    /** Accessor of the column for the expression stand-in; null for an unknown column. */
    @Override
    public IObjectAttributeAccessor createBinding(String columnName) {
        final int idx = getColumnPosition(columnName);
        if (idx < 0) {
            return null;
        }
        return new IObjectAttributeAccessor() {
            @Override
            public Object get(IObject object) {
                return ((IRecord) object).internalGet(idx);
            }

            @Override
            public void set(IObject object, Object value) {
                ((IRecord) object).internalSet(idx, value);
            }
        };
    }

    @Override
    public IObject createNewObject() {
        return createNewRecord();
    }
}
