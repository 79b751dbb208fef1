// Stand-in for the host's ComparableComparator: orders Comparable values by their natural order, nulls first.
package com.garnolor.dqc.commons.util.compare;

import java.util.Comparator;

/**
 * Natural order comparator; null is lower than any value.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ComparableComparator<T extends Comparable> implements Comparator<T> {

    public static final ComparableComparator INSTANCE = new ComparableComparator();

    @Override
    public int compare(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
