/*
 * Holds one decoded row of an instance history table: the id and validity bounds come from table
 * columns, the origin is resolved by the caller, and the active flag and source timestamp are read
 * out of the decoded data map.
 */
package com.garnolor.nme.history.model.trans;

import com.garnolor.nme.core.model.INmeOriginId;

import java.util.Date;
import java.util.Map;

/**
 * Instance record from records history (instance table).
 */
public class NmeHistoryInstanceRecord implements com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord {

    private final long id;

    private final Date validTo;

    private final Date validFrom;

    private final boolean active;

    private final INmeOriginId origin;

    private final Date sourceTimestamp;

    private final Map<String, Object> dataMap;

    /**
     * dataMap must contain a non-null Boolean under eng_active, since unboxing null throws
     * NullPointerException; the map is kept by reference, so later changes to it show through
     * getValue.
     */
    public NmeHistoryInstanceRecord(long id, Date validFrom, Date validTo, INmeOriginId origin, Map<String, Object> dataMap) {
        this.id = id;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.origin = origin;
        this.active = (Boolean) dataMap.get("eng_active");
        this.sourceTimestamp = (Date) dataMap.get("eng_source_timestamp");
        this.dataMap = dataMap;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Date getValidFrom() {
        return validFrom;
    }

    @Override
    public Date getValidTo() {
        return validTo;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public INmeOriginId getOrigin() {
        return origin;
    }

    @Override
    public Date getSourceTimestamp() {
        return sourceTimestamp;
    }

    @Override
    public Object getValue(String name) {
        return dataMap.get(name);
    }
}
