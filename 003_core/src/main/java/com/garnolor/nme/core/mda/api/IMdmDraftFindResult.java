/*
 * Result of a draft search: the drafts plus a total count that defaults to -1.
 */
package com.garnolor.nme.core.mda.api;

import java.util.Collection;

public interface IMdmDraftFindResult<T> {
    Collection<T> getDrafts();

    default long getTotalCount() {
        return -1;
    }
}
