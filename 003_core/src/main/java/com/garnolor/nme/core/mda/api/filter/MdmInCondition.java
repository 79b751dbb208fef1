/*
 * Holds one IN filter condition: a fixed filter column and a list of accepted values. addValue
 * appends to the same list that getValues returns, so values added later show through earlier
 * references.
 */
package com.garnolor.nme.core.mda.api.filter;

import java.util.ArrayList;
import java.util.Collection;

public class MdmInCondition implements IMdmEntityFilter.IMdmInCondition {

    private final IMdmFilterColumn filterColumn;
    /**
     * Starts empty and keeps insertion order and duplicates.
     */
    private final Collection<Object> values = new ArrayList<>();

    public MdmInCondition(IMdmFilterColumn filterColumn) {
        this.filterColumn = filterColumn;
    }

    @Override
    public IMdmFilterColumn getFilterColumn() {
        return filterColumn;
    }

    @Override
    public Collection<Object> getValues() {
        return values;
    }

    public void addValue(Object value) {
        this.values.add(value);
    }
}
