// Stand-in for the host's CaseInsensitiveSet: a set of strings in which strings differing only in
// case are the same element (the first spelling added is kept), iterated in case-insensitive order.
package com.garnolor.dqc.commons.util;

import java.util.Collection;
import java.util.TreeSet;

public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveSet(Collection<String> values) {
        this();
        addAll(values);
    }
}
