/*
 * Hands out per-entity accessors for instance, master, match proposal and dataset data, and
 * exposes the underlying persistent transaction. Temporary records can be enriched from
 * consolidation actions or cleared. A typed attribute store keyed by class and name lets callers
 * attach values. Because close is redeclared without checked exceptions, try-with-resources needs
 * no catch for closing.
 */
package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;

import java.util.List;

public interface INmeOnlineTransaction extends AutoCloseable {
    public final static String MATCHING_COLUMN_ATTRIBUTE = "MATCHING_ID";

    INmeInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException;

    INmeMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException;

    INmeMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException;

    INmeDatasetAccessor getDatasetAccessor(INmeDatasetEntity entity) throws NmeException;

    INmePersistentTransaction getPersistenceTransaction();

    @Override
    void close();

    /**
     * Enriches temporary records with information from given actions.
     *
     * @param actions consolidation actions
     */
    void enrichTemporaryRecords(List<INmeConsolidationAction> actions) throws NmeException;

    /**
     * Clears all temporary records
     */
    void clearTemporaryRecords();

    <T> void setAttribute(Class<T> clazz, String name, T value);

    <T> T getAttribute(Class<T> clazz, String name);
}
