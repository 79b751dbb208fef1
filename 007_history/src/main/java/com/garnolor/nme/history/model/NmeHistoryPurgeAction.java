/*
 * Collects record ids to delete from the history tables of historized entity types and deletes
 * them together in one persistence transaction. addPurge resolves each type to its history table
 * once and queues ids in an accessor kept for that type. execute then opens a transaction and lets
 * every accessor find and delete the rows for its ids before committing. Any exception during the
 * deletes or the commit rolls the whole transaction back.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purges historized data from persistence.
 */
public class NmeHistoryPurgeAction implements INmeHistoryModel.INmeHistoryPurgeAction {

    private final INmePersistenceLayer persistenceLayer;

    private final INmeHistoryModel model;

    /**
     * One accessor per entity type, created on the first addPurge for that type; execute does not
     * clear this map, so queued ids remain after a run.
     */
    private final Map<INmeEntityBase, NmeHistoryPurgeAccessor> accessors = new HashMap<>();

    /**
     * Creates the action.
     *
     * @param persistenceLayer persistence layer
     * @param model model
     */
    public NmeHistoryPurgeAction(INmePersistenceLayer persistenceLayer,
            INmeHistoryModel model) {
        this.persistenceLayer = persistenceLayer;
        this.model = model;
    }

    /**
     * Only queues the id; nothing touches persistence until execute. Throws
     * IllegalArgumentException when the model has no history entity for the type, and in that case
     * nothing is queued.
     */
    public void addPurge(INmeEntityBase type, long id) {
        NmeHistoryPurgeAccessor acc = accessors.get(type);
        if (acc == null) {
            INmeHistoryEntity he = model.getHistoryEntity(type);
            if (he == null) {
                throw new IllegalArgumentException("Type " + type +
                        " is not historized.");
            }
            acc = new NmeHistoryPurgeAccessor(he.getTable());
            accessors.put(type, acc);
        }
        acc.addPurge(id);
    }

    public void execute() throws NmeException {
        INmePersistentTransaction transaction = persistenceLayer
                .createTransaction(false);
        // Set only after commit returns, so the finally block rolls back on any exception from
        // publishPurges or commit and leaves a committed transaction alone.
        boolean ok = false;
        try {
            for (NmeHistoryPurgeAccessor acc : accessors.values()) {
                acc.publishPurges(transaction);
            }
            transaction.commit();
            ok = true;
        } finally {
            if (!ok) {
                transaction.rollback();
            }
        }
    }

    private static class NmeHistoryPurgeAccessor {

        /**
         * Ids in the order they were added; duplicates are kept.
         */
        private final List<Long> ids = new ArrayList<>();

        private final INmePersistentTable table;

        public NmeHistoryPurgeAccessor(INmePersistentTable table) {
            this.table = table;
        }

        public void addPurge(long id) {
            ids.add(id);
        }

        public void publishPurges(INmePersistentTransaction transaction)
                throws NmeException {
            INmeTableAccessor acc = transaction.getTableAccessor(table);
            for (Long id : ids) {
                // Matching rows are gathered into this list and the find result is disposed first,
                // so no delete runs while that result is still open.
                List<INmeTableRecord> records = new ArrayList<>();
                INmeDisposableIterable<INmeTableRecord> iterable = null;
                try {
                    iterable = acc.find(new NmeSearchParameters("id", id),
                            ExpectedDataSize.SMALL);
                    for (INmeTableRecord rec : iterable) {
                        records.add(rec);
                    }
                } finally {
                    DisposableHolder.safeDispose(iterable);
                }
                for (INmeTableRecord rec : records) {
                    // One id may match several rows; each is deleted by its own xid.
                    acc.deleteRecord(rec.getXid(), id);
                }
                // Changes are flushed after every id, also when nothing matched.
                acc.flushChanges();
            }
        }
    }
}
