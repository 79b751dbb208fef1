/*
 * Change event for a master-layer record, adding override data, a current and an old nature flag,
 * and the name of whoever modified it.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeOverrideRecord;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

public interface INmeMasterRecordEvent extends INmeRecordEventBase {
    INmeMasterEntity getEntity();

    INmeOverrideRecord getOverrideRecord();

    NmeOverrideValue getOverride(String attributeName);

    boolean getNature();

    boolean getOldNature();

    String getModifiedBy();
}
