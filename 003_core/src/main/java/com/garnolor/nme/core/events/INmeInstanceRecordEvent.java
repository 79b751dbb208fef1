/*
 * Change event for an instance-layer record, adding origin id, source system, instance metadata
 * and override data to the base event.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeOverrideRecord;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;

public interface INmeInstanceRecordEvent extends INmeRecordEventBase {
    INmeInstanceEntity getEntity();

    INmeOriginId getOriginId();

    INmeSourceSystem getSourceSystem();

    INmeInstanceRecordMetadata getRecordMetadata();

    INmeOverrideRecord getOverrideRecord();

    /**
     * Looks up a single override by attribute name, while getOverrideRecord returns the whole
     * override record.
     */
    NmeOverrideValue getOverride(String attributeName);
}
