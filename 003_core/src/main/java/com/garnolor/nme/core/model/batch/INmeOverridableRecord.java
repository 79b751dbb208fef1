/*
 * Each column can carry an override beside its original value and can set, read or remove it as
 * NmeOverrideValue. The active flag has its own override, and a whole override record can be read
 * or removed.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

public interface INmeOverridableRecord extends INmeBatchRecordBase {
    void setOriginalValue(String masterColumnName, Object value) throws NmeException;
    void setOverride(String masterColumnName, Object value);
    void removeOverride(String masterColumnName);
    NmeOverrideValue getOverride(String masterColumnName);

    void setActiveOverride(Boolean overrideValue);
    void removeActiveOverride();
    NmeOverrideValue getActiveOverride();

    INmeOverrideRecord getOverrideRecord();
    void removeOverrideRecord();

    boolean hasOverride();
}
