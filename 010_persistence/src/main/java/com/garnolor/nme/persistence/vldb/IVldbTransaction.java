/*
 * Declares what a persistent transaction exposes to VLDB code: its connection, a visibility
 * resolver, a hook to prepare visibility conditions, and the collector separation strategy.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

public interface IVldbTransaction extends INmePersistentTransaction {
    IConnection getConnection();

    VldbVisibilityResolver getVisibilityResolver();

    void prepareForVisibilityCondition();

    IVldbCollectorSeparationStrategy getCollectorSeparationStrategy();

}
