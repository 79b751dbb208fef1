/*
 * Keeps the smallest value; the comparison must be strictly smaller, so among equal values the
 * first stays.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.dqc.commons.util.compare.ComparableComparator;

public class MinValue extends AbstractValueSelectionAggregationConfig {

    @Override
    protected boolean shouldReplace(Object currentResult, Object newItem) {
        return ComparableComparator.INSTANCE.compare(currentResult, newItem) > 0;
    }
}
