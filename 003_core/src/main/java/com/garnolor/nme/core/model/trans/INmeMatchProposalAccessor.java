package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.NmeException;

import java.util.Collection;
import java.util.Map;

/**
 * Holds temporary match proposal records for the online transaction.
 */
public interface INmeMatchProposalAccessor {
    /**
     * Creates new temporary record with provided values
     *
     * @param values column values of the record
     */
    void createTemporaryRecord(Map<String, Object> values) throws NmeException;

    /**
     * Returns all records that were created via {@link #createTemporaryRecord(Map)}
     *
     * @return collection of temporary records
     */
    Collection<INmeMatchProposalRecord> getTemporaryRecords();

    /**
     * Clears all temporary records
     */
    void clearTemporaryRecords();
}
