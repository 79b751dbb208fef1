package com.garnolor.nme.persistence.vldb.tran;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.persistence.vldb.IVldbTransaction;

/**
 * Decides when the long-term collector may run, relative to write activity.
 */
public interface IVldbCollectorSeparationStrategy {
    public static interface ITableCollectorSeparator {
        /**
         * @param logger
         * @return <code>true</code> if run of the collector is possible; <code>false</code> if the wait was interrupted
         */
        public boolean waitForCollectorAvailability(ILogger logger);
        /**
         * Called on every write to a table; implementations may ignore it.
         */
        public void recordWrite();
    }

    public ITableCollectorSeparator getTableSeparator(INmePersistentTable table);
    public void transactionStarted(IVldbTransaction trans);
    public void transactionCommitted(IVldbTransaction trans);
    public void transactionRolledBack(IVldbTransaction trans);
    /**
     * Called once startup has finished; background work may be started here.
     */
    public void onStartupComplete();
}
