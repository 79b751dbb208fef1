/*
 * Read view of a master record that exposes its master entity, the last modifier, a nature flag
 * and a per-column override lookup. It also gives an MDM filter value that pairs the current
 * column value with the original value behind an override.
 */
package com.garnolor.nme.core.model.trans;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;
import com.garnolor.nme.core.model.INmeMasterEntity;

public interface INmeMasterRecord extends INmeRecordBase {

    @Override
    INmeMasterEntity getEntity();

    String getModifiedBy();

    boolean getNature();

    default NmeOverrideValue getOverride(String columnName) {
        return getOverride(columnName, true);
    }

    NmeOverrideValue getOverride(String columnName, boolean includeNature);

    @Override
    default IMdmValueWithOverride getMdmValue(IMdmFilterColumn column) {
        // Captured at construction, so the view's getValue is fixed, whereas getOriginalValue
        // re-reads the override on every call.
        final Object value = getValue(column.getName());
        return new IMdmValueWithOverride() {
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public Value<Object> getOriginalValue() {
                // Unlike the one-argument getOverride, passes includeNature false; returns null
                // when there is no override, and otherwise wraps the original value, which may
                // itself be null.
                NmeOverrideValue nmeOverrideValue = INmeMasterRecord.this.getOverride(column.getName(), false);
                return nmeOverrideValue == null ? null : new Value<>(nmeOverrideValue.getOriginalValue());
            }
        };
    }
}
