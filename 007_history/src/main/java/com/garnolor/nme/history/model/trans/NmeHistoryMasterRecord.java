/*
 * Holds one decoded row of a master history table: id and validity bounds from table columns, the
 * active flag from the decoded data map, and every other value looked up in that map by name.
 */
package com.garnolor.nme.history.model.trans;

import java.util.Date;
import java.util.Map;

/**
 * Master record from records history (master table).
 */
public class NmeHistoryMasterRecord implements com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord {

    private final long id;

    private final Date validTo;

    private final Date validFrom;

    private final boolean active;

    private final Map<String, Object> dataMap;

    /**
     * dataMap must hold a non-null Boolean under eng_active or unboxing throws
     * NullPointerException; the map is kept by reference.
     */
    public NmeHistoryMasterRecord(long id, Date validFrom, Date validTo, Map<String, Object> dataMap) {
        this.id = id;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.active = (Boolean) dataMap.get("eng_active");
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
    public Object getValue(String name) {
        return dataMap.get(name);
    }
}
