/*
 * Gives a name and type to a column that filters can refer to. isEngine is false unless an
 * implementation overrides it.
 */
package com.garnolor.nme.core.mda.api.filter;

import com.garnolor.nme.core.model.EntityColumnType;

public interface IMdmFilterColumn {
    String getName();

    EntityColumnType getType();

    default boolean isEngine() {
        return false;
    }

}
