// Stand-in for the host's LongBinding: access to a LONG column, whose values are BigIntegers.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.math.BigInteger;

public class LongBinding extends Binding {

    public LongBinding(int index) {
        super(index);
    }

    public BigInteger getLong(IRecord rec) {
        return (BigInteger) get(rec);
    }

    public void setLong(IRecord rec, BigInteger value) {
        set(rec, value);
    }
}
