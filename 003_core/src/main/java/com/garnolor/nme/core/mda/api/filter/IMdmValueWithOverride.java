/*
 * Holds a value together with an original value wrapped in Value.
 */
package com.garnolor.nme.core.mda.api.filter;

import com.garnolor.dqc.commons.util.Value;

public interface IMdmValueWithOverride {
    Object getValue();

    Value<Object> getOriginalValue();
}
