// Stand-in for the host matching engine's MduBindingUtil: bindings of the numeric and flag columns the
// matching engine reads and writes (a missing column name gives no binding: reads 0/false, writes nothing).
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;

import java.math.BigInteger;

public final class MduBindingUtil {

    private MduBindingUtil() {
    }

    /** Binding of a LONG, INTEGER or STRING id column; null when the name is null. */
    public static Binding createNumBinding(IRecordFormat fmt, String column, AccessMode mode) {
        return column == null ? null : fmt.createBinding(column, mode);
    }

    /** Binding of a BOOLEAN flag column; null when the name is null or the column is missing. */
    public static BooleanBinding createFlagBinding(IRecordFormat fmt, String column) {
        if (column == null || fmt.getColumnByName(column) == null) {
            return null;
        }
        return (BooleanBinding) fmt.createBinding(column, AccessMode.READ);
    }

    public static long getLong(IRecord rec, Binding b) {
        Object v = b == null ? null : b.get(rec);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public static void setLong(IRecord rec, Binding b, long value) {
        if (b == null) {
            return;
        }
        Object current = rec.getRecordFormat().getColumns()[b.getIndex()].getType().getDataType();
        switch ((com.garnolor.dqc.commons.type.DataTypeEnum) current) {
            case LONG:
                b.set(rec, BigInteger.valueOf(value));
                break;
            case INTEGER:
                b.set(rec, (int) value);
                break;
            default:
                b.set(rec, String.valueOf(value));
        }
    }

    public static boolean getFlag(IRecord rec, BooleanBinding b) {
        return b != null && Boolean.TRUE.equals(b.getBoolean(rec));
    }
}
