/*
 * Turns collector separation off. Every table gets one shared separator that lets the collector
 * run at once and ignores writes, and the transaction and startup callbacks do nothing.
 */
package com.garnolor.nme.persistence.vldb.tran;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.persistence.vldb.IVldbTransaction;

public class NoCollectorSeparationStrategy implements IVldbCollectorSeparationStrategy {
    /**
     * A single instance is enough because it keeps no per-table state.
     */
    private static final ITableCollectorSeparator NO_SEP = new ITableCollectorSeparator() {
        public boolean waitForCollectorAvailability(ILogger logger) {
            return true;
        }

        public void recordWrite() { }
    };

    public ITableCollectorSeparator getTableSeparator(INmePersistentTable table) {
        return NO_SEP;
    }

    public void onStartupComplete() { }

    public void transactionCommitted(IVldbTransaction trans) { }

    public void transactionRolledBack(IVldbTransaction trans) { }

    public void transactionStarted(IVldbTransaction trans) { }
}
