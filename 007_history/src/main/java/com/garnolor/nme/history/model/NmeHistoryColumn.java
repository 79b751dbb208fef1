/*
 * Immutable description of one history column: its name, type, size, and traced and searchable
 * flags. When these columns are passed to NmeHistoryFormatProvider.registerFormat, only name and
 * type count toward a format's identity and stored text.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;

/**
 * Model of a column in history entity.
 *
 */
public class NmeHistoryColumn implements INmeHistoryEntity.INmeHistoryColumn {
    private final String name;
    private final EntityColumnType type;
    private final int size;
    private final boolean traced;
    private final boolean searchable;

    /**
     * Values are stored as given, with no checks on name or size.
     */
    public NmeHistoryColumn(final String name, final EntityColumnType type, final int size, final boolean traced, final boolean searchable) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.traced = traced;
        this.searchable = searchable;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public EntityColumnType getType() {
        return this.type;
    }

    public int getSize() {
        return this.size;
    }

    public boolean isTraced() {
        return traced;
    }

    public boolean isSearchable() {
        return searchable;
    }
}
