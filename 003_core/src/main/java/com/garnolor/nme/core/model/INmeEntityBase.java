/*
 * Common contract of model entities: name, columns, relationships, usage type, id and engine
 * column access. The engine column lookups have defaults that report none, so an implementation
 * without engine columns need not override them.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.INmeAdaptable;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;

import java.util.Collection;
import java.util.Collections;

public interface INmeEntityBase extends INmeAdaptable {

    /**
     * Columns that flag a record as existing or active are typed BOOLEAN.
     */
    public static final EntityColumnType COL_EXISTING_FLAG_TYPE = EntityColumnType.BOOLEAN;
    public static final EntityColumnType COL_ACTIVE_FLAG_TYPE = EntityColumnType.BOOLEAN;

    String getName();

    int getColumnCount();

    INmeColumnBase getColumnByName(String colName);

    /**
     * Returns null by default, so callers have to handle a missing engine column.
     */
    default INmeColumnBase getEngineColumn(String colName) {
        return null;
    }

    default Collection<? extends INmeColumnBase> getEngineColumns() {
        return Collections.emptyList();
    }

    /**
     * Has no default, so each implementation supplies its own accessor.
     */
    INmeEngineColumnAccessor getEngineColumnAccessor(String colName);

    Collection<? extends INmeColumnBase> getColumns();

    INmeRelationshipBase getRelationshipByName(String relationshipName);

    EntityUsageType getEntityUsage();

    NmeEntityId getEntityId();

    Collection<? extends INmeRelationshipBase> getRelationships();
}
