package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

/**
 * Adds count capabilities
 */
public interface INmeCountableAccessor {
    /**
     * Returns total number of records
     *
     * @param searchParameters parameters for search
     * @param includeOverrides whether records with override should be included
     * @return total number of records
     */
    long count(NmeSearchParameters searchParameters, boolean includeOverrides) throws NmeException;

}
