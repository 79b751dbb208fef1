/*
 * Gives int, long and string id bindings one long-valued get and set, so callers handle record ids
 * alike whatever the column's type. create picks an anonymous adapter by the binding's class and
 * rejects any other class with IllegalStateException.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

import java.math.BigInteger;

public abstract class IdBinding {

    public static IdBinding create(final Binding b) {
        if (b instanceof IntBinding) {
            return new IdBinding() {
                private final IntBinding binding = (IntBinding) b;
                @Override
                public void set(IRecord rec, long val) {
                    // The narrowing cast wraps values outside int range, so 2147483648 is stored
                    // as -2147483648.
                    binding.setInt(rec, (int) val);
                }

                @Override
                public long get(IRecord rec) {
                    Integer v = binding.getInteger(rec);
                    // A null value reads as 0, the same as a stored zero.
                    return v == null ? 0 : v.longValue();
                }
            };
        } else if (b instanceof LongBinding) {
            return new IdBinding() {
                private final LongBinding binding = (LongBinding) b;
                @Override
                public void set(IRecord rec, long val) {
                    binding.setLong(rec, BigInteger.valueOf(val));
                }

                @Override
                public long get(IRecord rec) {
                    BigInteger v = binding.getLong(rec);
                    // BigInteger.longValue keeps only the low 64 bits of larger values.
                    return v == null ? 0 : v.longValue();
                }
            };
        } else if (b instanceof StringBinding) {
            return new IdBinding() {
                private final StringBinding binding = (StringBinding) b;
                @Override
                public void set(IRecord rec, long val) {
                    binding.setString(rec, Long.toString(val));
                }

                @Override
                public long get(IRecord rec) {
                    String v = binding.getString(rec);
                    // Text that is not a decimal long, such as "" or "12a", makes parseLong throw
                    // NumberFormatException.
                    return v == null ? 0 : Long.parseLong(v);
                }
            };
        } else {
            throw new IllegalStateException(b.getClass() + " is not supported as id binding");
        }
    }

    public abstract long get(IRecord rec);

    public abstract void set(IRecord rec, long val);
}
