package com.garnolor.nme.engine.model;

/**
 * Keeps the first non-null value accumulated, so the result depends on the order of the input.
 */
public class FirstValue extends AbstractValueSelectionAggregationConfig {

    @Override
    protected boolean shouldReplace(Object currentResult, Object newItem) {
        return false; // never replace existing value (i.e. value which was first)
    }
}
