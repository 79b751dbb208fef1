/*
 * Holds off the long-term collector while any writing transaction is open and for sepTimeout after
 * the last one ends. One instance acts as the separator for every table, so writes are not tracked
 * per table and recordWrite does nothing. transactionStarted and the commit and rollback callbacks
 * maintain the set of open transactions that waitForCollectorAvailability checks.
 */
package com.garnolor.nme.persistence.vldb.tran;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.persistence.vldb.IVldbTransaction;

import java.util.HashSet;
import java.util.Set;

public class TransactionCollectorSeparationStrategy implements IVldbCollectorSeparationStrategy, IVldbCollectorSeparationStrategy.ITableCollectorSeparator {
    private final long sepTimeout;
    /**
     * Read-only transactions are never added; because this is a set, a transaction started twice
     * counts once.
     */
    private final Set<IVldbTransaction> activeTrans = new HashSet<IVldbTransaction>();
    private long nextPossibleRun;

    public TransactionCollectorSeparationStrategy(long sepTimeout) {
        this.sepTimeout = sepTimeout;
    }

    public ITableCollectorSeparator getTableSeparator(INmePersistentTable table) { return this; }

    public void onStartupComplete() { }
    public void transactionCommitted(IVldbTransaction trans) {
        onTransactionComplete(trans);
    }

    public void transactionRolledBack(IVldbTransaction trans) {
        onTransactionComplete(trans);
    }

    private void onTransactionComplete(IVldbTransaction trans) {
        synchronized (this) {
            // Ending a transaction while none is tracked, such as a read-only one, leaves
            // nextPossibleRun unchanged.
            if (activeTrans.isEmpty())
                return;

            activeTrans.remove(trans);
            // Only the end of the last open transaction starts the quiet period.
            if (activeTrans.isEmpty())
                nextPossibleRun = System.currentTimeMillis() + sepTimeout;
        }
    }

    public void transactionStarted(IVldbTransaction trans) {
        if (trans.isReadOnly())
            return;

        synchronized (this) {
            activeTrans.add(trans);
        }
    }

    public void recordWrite() { }

    public boolean waitForCollectorAvailability(ILogger logger) {
        synchronized (this) {
            final long now = System.currentTimeMillis();
            if (activeTrans.isEmpty() && (nextPossibleRun <= now))
                return true;

            logger.debug("Suspending collector process due to active transactions.");

            try {
                while (true) {
                    if (activeTrans.isEmpty()) {
                        final long now2 = System.currentTimeMillis();
                        if (nextPossibleRun <= now2) {
                            logger.debug("Resuming collector process.");
                            return true;
                        }

                        // Example: with sepTimeout 5000, the last writer commits at 10000 and the
                        // collector asks at 12000, so it waits the remaining 3000 ms; while
                        // transactions are open it rechecks every sepTimeout.
                        wait(nextPossibleRun - now2);
                    } else
                        wait(sepTimeout);
                }
            } catch (InterruptedException e) {
                Thread.interrupted();
                return false;
            }
        }
    }
}
