package com.garnolor.nme.core.model.trans;

import java.util.Collection;

/**
 * Results of external data search returned by data provider. Can contain either result or error message.
 */
public interface INmeExternalDataResult {
    /**
     * Empty or meaningless when the provider returned an error message instead.
     */
    Collection<INmeExternalMasterRecord> getRecords();

    /**
     * Total hits at the provider, which may exceed the number of records returned.
     */
    long getTotalCount();

    String getErrorMessage();
}
