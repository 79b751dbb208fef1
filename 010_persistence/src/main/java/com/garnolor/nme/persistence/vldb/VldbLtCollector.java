package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Long-transaction collector: removes, in a background thread, the row versions that finished
 * transactions left behind, and then reports the transactions collected to the registry.
 * <p>
 * For a committed transaction these are the data rows it superseded (their xid is marked with the
 * transaction's id as xdtid in the companion "x" table) and then those companion rows; for a
 * rolled-back one, the data rows it created (xctid). The deletes are sent in JDBC batches of
 * LTC_BATCH_SIZE statements (a batch waiting LTC_BATCH_WAIT ms is sent unfilled, if that is set)
 * and committed every LTC_COMMIT_SIZE rows, after which the collector pauses LTC_COMMIT_WAIT ms.
 * Before it touches a table, the collector waits until the separation strategy lets it.
 */
public class VldbLtCollector {

    /**
     * These are copied into constants once, when the class loads.
     */
    private static final long BATCH_SIZE = VldbPersistenceParameters.LTC_BATCH_SIZE;
    private static final long BATCH_WAIT = VldbPersistenceParameters.LTC_BATCH_WAIT;
    private static final long COMMIT_SIZE = VldbPersistenceParameters.LTC_COMMIT_SIZE;
    private static final long COMMIT_WAIT = VldbPersistenceParameters.LTC_COMMIT_WAIT;

    private final VldbTransactionRegistry registry;
    private final String prefix;
    private final IDataSource dataSource;
    private final IVldbCollectorSeparationStrategy separationStrategy;
    private final ILogger logger;

    /**
     * Tables known at startup; the collector starts with them.
     */
    private final List<VldbPersistentTable> tables = new ArrayList<>();

    /**
     * Guards triggered and stopped; the collector thread waits on it for a trigger.
     */
    private final Object lock = new Object();
    private boolean triggered;
    private boolean stopped;
    private Thread thread;

    private volatile boolean running;
    private volatile long ltcCount;
    private volatile long timeSpent;
    private volatile Throwable lastError;

    public VldbLtCollector(VldbTransactionRegistry registry, String prefix, IDataSource dataSource, IVldbCollectorSeparationStrategy separationStrategy, ILogger logger, INmeConfigContext ctx) {
        this.registry = registry;
        this.prefix = prefix;
        this.dataSource = dataSource;
        this.separationStrategy = separationStrategy;
        this.logger = logger;
    }

    /**
     * Takes the known tables and starts the collector thread; triggers that came earlier are
     * served now.
     */
    public void onStartupComplete(Collection<VldbPersistentTable> knownTables) {
        // Under the lock because collectTransactions copies the list under the same lock while the
        // thread runs.
        synchronized (lock) {
            tables.addAll(knownTables);
            // Only one thread is ever started, and none after stop; later calls only add tables.
            if (thread == null && !stopped) {
                thread = new Thread(this::runLoop, "VLDB collector " + prefix);
                // A daemon thread, so the collector does not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Asks for a collection run; it runs in the collector thread. Triggers coming while a run is
     * going on make one more run after it.
     */
    public void triggerLtc() {
        synchronized (lock) {
            // A flag, not a count: any number of triggers before the thread wakes make a single
            // run.
            triggered = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops the collector thread after its current step.
     */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }

    /**
     * Number of finished collection runs.
     */
    public long getLtcCount() {
        return ltcCount;
    }

    /**
     * Time spent in collection runs, in milliseconds.
     */
    public long getTimeSpent() {
        return timeSpent;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The error of the last failed run, or null if none failed.
     */
    public Throwable getLastError() {
        return lastError;
    }

    /**
     * Serves triggers one at a time until stop or an interrupt.
     */
    private void runLoop() {
        while (true) {
            synchronized (lock) {
                // The loop handles spurious wakeups, and stop wins over a pending trigger.
                while (!triggered && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, with the interrupt flag set again.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (stopped) {
                    return;
                }
                // Cleared before the run starts, so a trigger during the run sets the flag again
                // and causes one more run.
                triggered = false;
            }

            // A disabled collector takes triggers but does nothing with them.
            if (!VldbPersistenceParameters.LTC_ENABLED.getValue()) {
                // The parameter is read on every trigger, so enabling it takes effect at the next
                // one; triggers taken while it is disabled are not kept.
                continue;
            }

            running = true;
            long started = System.currentTimeMillis();
            try {
                collect();
                // Only this thread writes the counters, so the unsynchronized increments are not
                // lost. A run cut short by stop also counts.
                ltcCount++;
            } catch (Throwable t) {
                // Throwable is caught so one failed run does not end the thread; lastError keeps
                // the failure until the next one.
                lastError = t;
                logger.warn("VLDB collector run failed", t);
            } finally {
                // Failed runs count toward the time too.
                timeSpent += System.currentTimeMillis() - started;
                running = false;
            }
        }
    }

    private boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    /**
     * Collects the transactions that the registry reports collectable, until it reports none.
     */
    private void collect() throws SQLException {
        List<VldbTransactionRegistry.TransactionInfo> tis = registry.getCollectableTransactions();
        // Each round takes a fresh connection. The loop ends when the registry reports no
        // collectable transactions or stop is called.
        while (!tis.isEmpty() && !isStopped()) {
            IConnection conn = dataSource.getTransactionalConnection();
            try {
                // On false the registry is not told these transactions were collected. Deletes
                // already committed stay done, and a later run that deletes them again finds no
                // rows.
                if (!collectTransactions(tis, conn)) {
                    return;
                }
                // The registry commits the connection, with the deletes still pending on it.
                registry.transactionsCollected(tis, conn);
            } finally {
                // Closed on every path, including after a failed delete or commit.
                conn.close();
            }
            tis = registry.getCollectableTransactions();
        }
    }

    /**
     * Deletes the rows the given transactions left behind, table by table.
     *
     * @return false if the collector was stopped or the separation wait was interrupted
     */
    private boolean collectTransactions(List<VldbTransactionRegistry.TransactionInfo> tis, IConnection conn) throws SQLException {
        List<VldbPersistentTable> tablesNow;
        synchronized (lock) {
            // Copied under the lock so tables added by onStartupComplete do not disturb this loop.
            tablesNow = new ArrayList<>(tables);
        }
        long uncommitted = 0;
        for (VldbPersistentTable table : tablesNow) {
            // The separator may block here until the collector is allowed to use this table.
            if (isStopped() || !separationStrategy.getTableSeparator(table).waitForCollectorAvailability(logger)) {
                return false;
            }

            // A superseded row is found through its xid in the companion table, filed under the
            // committing transaction's id as xdtid.
            String dataSql = "DELETE FROM " + table.getFullName() + " WHERE " + VldbPersistentTable.COL_XID + " IN (SELECT "
                    + VldbPersistentTable.COL_XID + " FROM " + table.getFullObsName() + " WHERE " + VldbPersistentTable.COL_XDTID + " = ?)";
            String obsSql = "DELETE FROM " + table.getFullObsName() + " WHERE " + VldbPersistentTable.COL_XDTID + " = ?";
            String createdSql = "DELETE FROM " + table.getFullName() + " WHERE " + VldbPersistentTable.COL_XCTID + " = ?";

            // The superseded data rows go before their companion rows, which name them.
            try (StatementBatch data = new StatementBatch(conn, dataSql);
                 StatementBatch obs = new StatementBatch(conn, obsSql);
                 StatementBatch created = new StatementBatch(conn, createdSql)) {
                for (VldbTransactionRegistry.TransactionInfo ti : tis) {
                    // Only the tables the transaction wrote, when they are known.
                    if (ti.writtenRecordsXids != null && ti.writtenRecordsXids.getByTable(table) == null) {
                        // Only reached when the written tables are known; a null
                        // writtenRecordsXids sends every table through.
                        continue;
                    }
                    if (ti.isCommitted()) {
                        // Counts come only from batches sent now; statements still waiting in a
                        // batch are not counted yet.
                        uncommitted += data.add(ti.tid);
                        uncommitted += obs.add(ti.tid);
                    } else {
                        uncommitted += created.add(ti.tid);
                    }
                    if (uncommitted >= COMMIT_SIZE) {
                        // In the middle of a table, the pending batches are sent before the commit
                        // so that the commit covers them.
                        uncommitted = commit(conn, data, obs, created);
                    }
                }
                // All three batches are sent before try-with-resources closes their statements.
                uncommitted += data.flush() + obs.flush() + created.flush();
            }
            // Below COMMIT_SIZE, the remaining rows stay pending on conn into the next table.
            // Whatever is left after the last table is committed by the registry in collect.
            if (uncommitted >= COMMIT_SIZE) {
                // The batches are already sent and closed, so only the connection is committed.
                uncommitted = commit(conn);
            }
        }
        return true;
    }

    /**
     * Sends the pending batches, commits and pauses LTC_COMMIT_WAIT ms.
     *
     * @return 0, the rows left uncommitted
     */
    private long commit(IConnection conn, StatementBatch... batches) throws SQLException {
        for (StatementBatch b : batches) {
            b.flush();
        }
        conn.commitTransaction();
        if (COMMIT_WAIT > 0) {
            try {
                Thread.sleep(COMMIT_WAIT);
            } catch (InterruptedException e) {
                // The restored flag makes later pauses end at once and makes the next lock.wait in
                // runLoop throw, which ends the thread; the current run goes on.
                Thread.currentThread().interrupt();
            }
        }
        // Returning 0 lets callers reset their row counter in the same statement.
        return 0;
    }

    /**
     * One delete statement taking a transaction id, run in JDBC batches.
     */
    private static class StatementBatch implements AutoCloseable {
        private final PreparedStatement ps;
        private int size;
        private long firstAdded;

        StatementBatch(IConnection conn, String sql) throws SQLException {
            this.ps = conn.prepareStatement(sql);
        }

        /**
         * Adds the statement for one transaction and sends the batch when it is full or has waited
         * long enough.
         *
         * @return the number of rows deleted by a batch sent now, else 0
         */
        long add(long tid) throws SQLException {
            ps.setLong(1, tid);
            ps.addBatch();
            // The first statement of a batch starts its wait clock.
            if (size++ == 0) {
                firstAdded = System.currentTimeMillis();
            }
            // Time is checked only when a statement is added, so a batch past BATCH_WAIT is sent
            // on the next add or flush. For example, with BATCH_SIZE 100 the 100th add sends the
            // batch.
            if (size >= BATCH_SIZE || (BATCH_WAIT > 0 && System.currentTimeMillis() - firstAdded >= BATCH_WAIT)) {
                return flush();
            }
            return 0;
        }

        /**
         * Sends the pending statements.
         *
         * @return the number of rows they deleted
         */
        long flush() throws SQLException {
            if (size == 0) {
                return 0;
            }
            // Cleared before executing, so after a failing batch a later flush returns 0 without
            // executing again.
            size = 0;
            long count = 0;
            // There is one update count per statement; negative codes, EXECUTE_FAILED (-3) among
            // them, add nothing.
            for (int c : ps.executeBatch()) {
                // drivers that do not count report SUCCESS_NO_INFO (-2)
                count += Math.max(c, 0);
            }
            return count;
        }

        @Override
        public void close() throws SQLException {
            ps.close();
        }
    }
}
