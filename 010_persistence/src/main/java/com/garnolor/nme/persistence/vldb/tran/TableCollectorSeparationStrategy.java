/*
 * Holds off the long-term collector per table. Writers call recordWrite on their table's
 * separator, and the collector calls waitForCollectorAvailability, which blocks until that
 * separator is runnable again. A daemon updater started by onStartupComplete reopens separators: a
 * write marks a separator blocked, the next tick clears the mark, and only a later tick with no
 * new write reopens it. The collector therefore stays off for between one and two sepTimeout
 * periods after the last write.
 */
package com.garnolor.nme.persistence.vldb.tran;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.persistence.vldb.IVldbTransaction;
import com.garnolor.nme.util.NmeLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * There will be no LTC while writes are running to table and for a period after the write ends.
 */
public class TableCollectorSeparationStrategy implements IVldbCollectorSeparationStrategy {
    /**
     * Separators are created lazily and reused per table under this object's lock; the updater
     * copies the values under the same lock.
     */
    protected final Map<INmePersistentTable, TableSeparator> separatorsByTable = new HashMap<INmePersistentTable, TableSeparator>();
    private final long sepTimeout;

    public TableCollectorSeparationStrategy(long sepTimeout) {
        this.sepTimeout = sepTimeout;
    }

    public ITableCollectorSeparator getTableSeparator(INmePersistentTable table) {
        synchronized (this) {
            TableSeparator sep = separatorsByTable.get(table);
            if (sep != null)
                return sep;
            sep = makeTableSeparator(table);
            separatorsByTable.put(table, sep);
            return sep;
        }
    }

    /**
     * Protected so a subclass can hand out another separator, for example one shared by all
     * tables.
     */
    protected TableSeparator makeTableSeparator(INmePersistentTable table) {
        return new TableSeparator(sepTimeout);
    }

    /**
     * Until this runs, a separator that has recorded a write never becomes runnable again, since
     * only the updater resets runPossible.
     */
    public void onStartupComplete() {
        Thread t = new Thread(new UpdateProcess());
        t.setDaemon(true);
        t.setName("VLDB collector separation updater");
        t.start();        
    }

    public void transactionCommitted(IVldbTransaction trans) { }

    public void transactionRolledBack(IVldbTransaction trans) { }

    public void transactionStarted(IVldbTransaction trans) { }

    private class UpdateProcess implements Runnable {
        public void run() {
            while (true) {
                try {
                    Thread.sleep(sepTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    NmeLog.warn(TableCollectorSeparationStrategy.class, "Interrupted VLDB collector separation updater", e);
                    return;
                }

                // Copies the separators under the strategy lock, then updates each one outside it,
                // so getTableSeparator is not held up while separators take their own locks.
                Set<TableSeparator> seps = new HashSet<TableSeparator>();
                synchronized(TableCollectorSeparationStrategy.this) {
                    seps.addAll(separatorsByTable.values());
                }

                for (TableSeparator s : seps) {
                    s.updateRunStatus();
                }
            }
        }
    }

    public static class TableSeparator implements IVldbCollectorSeparationStrategy.ITableCollectorSeparator {
        private final long sepTimeout;
        /**
         * writeRecorded marks a write since the last updater tick; runPossible starts true so the
         * collector may run before any write.
         */
        private volatile boolean writeRecorded;
        private volatile boolean runPossible = true;
        private long nextPossibleRun;

        public TableSeparator(long sepTimeout) {
            this.sepTimeout = sepTimeout;
        }

        public void updateRunStatus() {
            synchronized (this) {
                if (runPossible)
                    return; // next run already scheduled
                // Trace with sepTimeout 1000: a write at 300 blocks the separator, the tick at
                // 1000 clears the mark, and the tick at 2000 reopens it, 1700 ms after the write.
                if (writeRecorded) {
                    writeRecorded = false;
                    return; // there's been another write since, don't tell that the run is schedulable now
                }
                runPossible = true;
                // Setting nextPossibleRun to the current time allows the run immediately, because
                // waitForCollectorAvailability only compares it with the clock.
                nextPossibleRun = System.currentTimeMillis();
            }
        }

        /**
         * Lock-free while a write is already recorded and the run is held off; otherwise takes the
         * lock so the write is ordered with updateRunStatus.
         */
        public void recordWrite() {
            if (writeRecorded && !runPossible)
                return; // a write is already recorded, runPossible is already false
            synchronized (this) {
                writeRecorded = true;
                runPossible = false;
            }
        }

        public boolean waitForCollectorAvailability(ILogger logger) {
            synchronized (this) {
                final long now = System.currentTimeMillis();
                if (runPossible && (nextPossibleRun <= now))
                    return true;

                logger.debug("Suspending collector process due to write activity.");

                try {
                    while (true) {
                        // Waits have timeouts and recheck state: while blocked it polls every
                        // sepTimeout, and once runnable it waits out any time left until
                        // nextPossibleRun.
                        if (runPossible) {
                            final long now2 = System.currentTimeMillis();
                            if (nextPossibleRun <= now2) {
                                logger.debug("Resuming collector process.");
                                return true;
                            }

                            wait(nextPossibleRun - now2);
                        } else
                            wait(sepTimeout);
                    }
                } catch (InterruptedException e) {
                    // On interrupt it returns false with the interrupt flag cleared, telling the
                    // caller not to run the collector.
                    Thread.interrupted();
                    return false;
                }
            }
        }
    }
}
