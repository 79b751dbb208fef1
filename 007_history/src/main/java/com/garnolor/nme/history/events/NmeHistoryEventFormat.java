/*
 * Turns record events for one history entity into flat name-to-value maps and supplies the
 * serializer that writes those maps. An insert becomes just the record id. Other events carry the
 * id, the old value of each searchable column and a binary blob produced by the entity's own
 * serializer. The type map behind the serializer lists the entity's columns in order, then the id
 * and blob keys.
 */
package com.garnolor.nme.history.events;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.io.serialized.StringMapSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NmeHistoryEventFormat {
    private final INmeHistoryEntityEx entity;

    public NmeHistoryEventFormat(INmeHistoryEntityEx entity) {
        this.entity = entity;
    }

    public String getName() {
        return entity.getName();
    }

    public String getInsertName() {
        return entity.getName() + ".insert";
    }

    public static class NmeHistoryEvent {
        private boolean isInsert;

        private Map<String, Object> data;

        public Object getValue(String name) {
            return data.get(name);
        }
    }

    public Map<String, Object> convertInsert(INmeRecordEventBase event) {
        return Collections.singletonMap("id", event.getRecordId());
    }

    /**
     * Searchable columns get their old value, so the map records the state before the change.
     */
    public Map<String, Object> convert(INmeRecordEventBase event) throws NmeException {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", event.getRecordId());

        for (INmeHistoryEntity.INmeHistoryColumn hc : entity.getColumnsSearchable()) {
            dataMap.put(hc.getName(), event.getOldValue(hc.getName()));
        }

        ByteArrayOutputStream blobColumns;
        try {
            // An IO failure while building the blob is rethrown as NmeException, so callers handle
            // one checked exception type.
            blobColumns = entity.getBlobSerializer().serialize(event);
        } catch (IOException e) {
            throw new NmeException("Cannot serialize event", e);
        }
        dataMap.put("eng_blob", blobColumns.toByteArray());
        return dataMap;
    }

    /**
     * This is identical to getSerializer: insert maps, which hold only id, are written with the
     * same full type map.
     */
    public ISerializer<Map<String, Object>> getInsertSerializer() {
        return (ISerializer) new StringMapSerializer(getTypeMap());
    }

    public ISerializer<Map<String, Object>> getSerializer() {
        return (ISerializer) new StringMapSerializer(getTypeMap());
    }

    protected Map<String, EntityColumnType> getTypeMap() {
        Map<String, EntityColumnType> typeMap = new LinkedHashMap<>();
        for (INmeHistoryEntity.INmeHistoryColumn hc : entity.getColumns()) {
            typeMap.put(hc.getName(), hc.getType());
        }
        // id and eng_blob go after the entity columns. An entity column with the same name would
        // keep its earlier position but take these types, because LinkedHashMap keeps the first
        // insertion order when a key is overwritten.
        typeMap.put("id", EntityColumnType.LONG_INT);
        typeMap.put("eng_blob", EntityColumnType.BINARY);
        return typeMap;
    }
}
