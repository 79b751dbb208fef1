/*
 * Extends the history event format for instance entities by adding the event's numeric origin id
 * and source-system name to every non-insert map, with matching LONG_INT and STRING entries in the
 * type map. Inserts still use the inherited id-only map.
 */
package com.garnolor.nme.history.events;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;

import java.util.Map;

public class NmeHistoryEventInstanceFormat extends NmeHistoryEventFormat {
    public NmeHistoryEventInstanceFormat(INmeHistoryEntityEx entity) {
        super(entity);
    }

    @Override
    public Map<String, Object> convert(INmeRecordEventBase event) throws NmeException {
        // The base map, including the serialized blob, is built before the type check, so a
        // non-instance event fails with IllegalArgumentException only after that work is done.
        Map<String, Object> dataMap = super.convert(event);
        
        if (!(event instanceof INmeInstanceRecordEvent)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " encountered non-instance event");
        }
        INmeInstanceRecordEvent instEvent = (INmeInstanceRecordEvent) event;
        dataMap.put("eng_origin", instEvent.getOriginId().getNumericId());
        dataMap.put("eng_source_system", instEvent.getOriginId().getSystem().getName());
        
        return dataMap;
    }
    
    @Override
    protected Map<String, EntityColumnType> getTypeMap() {
        Map<String, EntityColumnType> typeMap = super.getTypeMap();
        // These keys are inserted after eng_blob in the inherited LinkedHashMap, so they are the
        // last two entries of the type map.
        typeMap.put("eng_origin", EntityColumnType.LONG_INT);
        typeMap.put("eng_source_system", EntityColumnType.STRING);
        
        return typeMap;
    }
}
