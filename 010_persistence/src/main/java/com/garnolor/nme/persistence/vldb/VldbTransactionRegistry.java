package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.WeakReversedHashMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.persistence.database.DbIdService;
import com.garnolor.nme.persistence.database.DbTemporaryTableProvider;
import com.garnolor.nme.persistence.vldb.jmx.VldbJmxStatus;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class maintains information about known transactions and their states. Also it collects obsolete data from
 * the history tables.
 * <p/>
 * The tran info is stored in a persistent table which has the following structure:
 * <li>Transaction id
 * <li>Transaction status
 * <li>Transaction phase
 * <li>Transaction starting date
 * <li>Transaction end date
 * <p>
 * This table is maintained in the memory for performance.
 * <p>
 * Transaction ids are strictly increasing by at least +1, however there may be numerous holes.
 */
public class VldbTransactionRegistry {

    private static final long COMMIT_SIZE = VldbPersistenceParameters.LTC_COMMIT_SIZE;
    private static final long LTC_XID_MEMORY_SIZE_TOTAL = VldbPersistenceParameters.LTC_XID_MEMORY_SIZE_TOTAL;

    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_COMMITTED = 2;
    private static final int STATUS_ROLLED_BACK = 3;

    private static final String[] TX_STATUS = {"0", "active", "committed", "rolled_back"};

    private static final int PHASE_RUNNING = 1;
    private static final int PHASE_RB_REVERTING = 2;
    private static final int PHASE_USABLE = 3;
    private static final int PHASE_EXPUNGED = 4;

    private static final String[] TX_PHASE = {"0", "running", "rb_reverting", "usable", "expunged"};

    private final int vrTxCountThreshold =
            VldbPersistenceParameters.VISIBILITY_RESOLVER_THRESHOLD.getValue();
    private final boolean ltcEnabled = VldbPersistenceParameters.LTC_ENABLED.getValue();
    private final String prefix;
    private final IDataSource dataSource;
    private final DbIdService dbIdService;
    private final String regTableName;

    private final ILogger logger;
    private final String tregInsertSql;
    private final String tregUpdateSql;
    private final String tregDeleteSql;

    private long xidMemorySize = 0;
    private final Object xidMemorySizeLock = new Object();

    /**
     * Known persistent tables.
     */
    private final List<VldbPersistentTable> tables = new ArrayList<VldbPersistentTable>();

    /**
     * Transaction information, they are always sorted in increasing transaction id.
     */
    private final SortedSet<TransactionInfo> transactions = new TreeSet<TransactionInfo>(new TidComparator());

    /**
     * Map transactions by id
     */
    private final Map<Long, TransactionInfo> transById = new WeakReversedHashMap<Long, TransactionInfo>();

    /**
     * True if table is in consistent state and there is not reason to save it.
     */
    private boolean tableIsConsistent;

    /**
     * Maximum transaction id which is known to be in the known transactions registry.
     */
    private long maxKnownTransactionId;

    /**
     * Minimum transaction id which is known to be in the known transactions registry. There should be no known tid below
     * this one and active transaction cannot start below this one. However, it is unknown whether this tran was
     * committed, rolled back or not.
     */
    private long minKnownTransactionId;

    /**
     * Current least active transaction id
     */
    private long minActiveTransactionId = Long.MAX_VALUE;

    /**
     * Transaction data collector
     */
    private final VldbLtCollector ltc;

    private final DbTemporaryTableProvider.DbTemporaryTable tregTmpTable;

    private volatile INmeReadWriteModeSwitcher.ReadWriteMode readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;

    /**
     * Create new Transaction Registry
     *
     * @param prefix        prefix of the system tables
     * @param dataSource    data source
     * @param dbIdService   id service provider
     * @param tmpTableProvider tmp table provider
     * @param separationStrategy collector separation strategy
     * @param logger        logger
     * @param ctx           nme context
     */
    public VldbTransactionRegistry(String prefix, IDataSource dataSource, DbIdService dbIdService, DbTemporaryTableProvider tmpTableProvider,
                                   IVldbCollectorSeparationStrategy separationStrategy, ILogger logger, INmeConfigContext ctx) throws SQLException {
        this.prefix = prefix;
        this.logger = logger;
        this.regTableName = prefix + "_TREG";
        this.dataSource = dataSource;
        this.dbIdService = dbIdService;
        this.ltc = new VldbLtCollector(this, prefix, dataSource, separationStrategy, logger, ctx);
        tregInsertSql = "insert into " + regTableName + " (tid, tstatus, tphase, start_ts) values (?, ?, ?, ?) ";
        tregUpdateSql = "update " + regTableName + " set tstatus = ?, tphase = ?, end_ts = ? WHERE tid = ?";
        tregDeleteSql = "delete from " + regTableName + " where tid = ?";
        
        tregTmpTable = tmpTableProvider.registerTable("_TREG_TMP_TIDS", Collections.singletonList(
                new NmeColumn("tid", EntityColumnType.LONG_INT)), "tid");

        VldbJmxStatus.register(this, ltc, prefix, logger);
    }

    /**
     * Prepare for a new transaction
     *
     * @param conn the database the transaction is run against
     * @return the new visibility resolver
     * @throws SQLException if a DB error occurs
     */
    public VldbVisibilityResolver prepareForTransaction(IConnection conn, boolean readOnly) throws SQLException {
        // A node that is not in RW mode reloads the registry from the table on every read-only
        // request, because another node owns the registry and its in-memory copy may be stale. A
        // read-write request is refused here.
        synchronized (this) {
            if (readWriteMode != INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
                if (readOnly) {
                    loadRegistry(conn);
                    return createVisibilityResolver(null);
                } else {
                    throw new IllegalStateException("Tried to create read-write transaction on a read-only node");
                }
            }
        }

        if (readOnly) {
            synchronized (this) {
                if (!tableIsConsistent) {
                    saveTable(conn);
                }

                return createVisibilityResolver(null);
            }
        }

        // The loop repeats until no rolled-back transaction is still waiting to be reverted. The
        // revert runs outside the monitor because it can delete many rows, and a new transaction
        // may only start once no such revert is pending.
        while (true) {

            synchronized (this) {
                //save table if it is not consistent
                if (!tableIsConsistent) {
                    saveTable(conn);
                }

                //revert rollback transactions (possibly outdated)
                if (!isRollbackRevertNecessary()) {

                    //Find the next available id and put it in both in-memory and persistent storage
                    long tranId = dbIdService.nextVal(conn);
                    maxKnownTransactionId = Math.max(maxKnownTransactionId, tranId);
                    // requiredTid is taken from minActiveTransactionId after it has been lowered
                    // to include this transaction. It is therefore never above the new tid, and
                    // collection holds back everything from the oldest transaction that was active
                    // when this one started.
                    minActiveTransactionId = Math.min(minActiveTransactionId, tranId);
                    /* It is possible that this method is called multiple times between commit/rollback. Therefore the
                     * number of recently started transactions may be arbitrarily high. However, in the worst case such
                     * transactions affect only performance of the read operations, without other significant side effects. */
                    TransactionInfo ti = new TransactionInfo(tranId, new Date(), minActiveTransactionId);
                    // The row is written and committed before the transaction is added to memory.
                    // If the insert fails, the in-memory registry stays unchanged.
                    insertTranInfo(ti, conn);
                    transactions.add(ti);
                    transById.put(tranId, ti);

                    //Create a new visibility resolver
                    return createVisibilityResolver(tranId);
                }
            }

            //this should not happen ordinarily => was it committed between the two synchronized blocks?
            revertRollbackTransactions(conn);
        }
    }

    /**
     * Create visibility resolver for given transaction id (possible <b>null</b>);
     *
     * @param tranId transaction id - can be <b>null</b> (in which case no transaction-local changes will be visible)
     * @return the new visibility resolver.
     */
    synchronized VldbVisibilityResolver createVisibilityResolver(Long tranId) {

        //collect all uncommitted transactions
        HashSet<Long> ct = new HashSet<Long>();
        // Starts at the lowest id that may still be unresolved; every id below
        // minKnownTransactionId is treated as committed for visibility.
        long committedBelow = minKnownTransactionId;
        boolean soFarAllTransactionsCommitted = true;
        // Walks in increasing tid order. While every entry so far is committed, committedBelow
        // advances past it, so a run of 5, 6, 7 committed before an active 8 gives committedBelow
        // = 8. Committed ids after the first non-committed one are listed one by one in ct
        // instead.
        for (TransactionInfo ti : transactions) {
            if (ti.status != STATUS_COMMITTED) {
                soFarAllTransactionsCommitted = false;
                continue;
            } else if (soFarAllTransactionsCommitted) {
                committedBelow = ti.tid + 1;
            } else {
                ct.add(ti.tid);
            }
        }

        // When ct holds at least vrTxCountThreshold ids, the resolver also gets the temporary tid
        // table; below the threshold it gets null.
        return new VldbVisibilityResolver(tranId, committedBelow, maxKnownTransactionId, ct, ct.size() >= vrTxCountThreshold ? tregTmpTable : null);
    }

    public synchronized void onStartupComplete(Collection<VldbPersistentTable> knownTables) throws NmeException {
        tables.addAll(knownTables);
        ltc.onStartupComplete(knownTables);

        try {
            IConnection conn = dataSource.getNonTransactionalConnection();
            try {
                loadRegistry(conn);
                // In read-only mode the registry is only loaded. Recovery writes to the shared
                // table and is left to the node that runs in RW mode.
                if (readWriteMode == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
                    // Any transaction still active in the table at startup cannot be running
                    // anymore. It is marked rolled back first, so that the next step reverts its
                    // rows.
                    killActiveTransactions(conn);
                    revertRollbackTransactions(conn);
                    triggerLtc();
                    if (!ltcEnabled) {
                        logger.warn("VLDB data collector is not enabled, performance may be degraded.");
                    }
                }
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            throw new NmeException("VLDB persistence startup failed: " + ExceptionUtil.getExceptionMessage(e), e);
        }
    }

    void stop() {
        VldbJmxStatus.unregister(prefix, logger);
        ltc.stop();
    }


    /*-----------*/
    /*- INTERNAL -*/
    /*-----------*/

    /**
     * Revert all rolled back transactions.
     *
     * @param conn the database to execute statements against
     * @throws SQLException if a DB error occurs
     */
    private void revertRollbackTransactions(IConnection conn) throws SQLException {
        List<TransactionInfo> toDo = new ArrayList<TransactionInfo>();
        synchronized (this) {
            for (TransactionInfo ti : transactions) {
                if ((ti.status == STATUS_ROLLED_BACK) && (ti.phase == PHASE_RB_REVERTING)) {
                    toDo.add(ti);
                }
            }
        }

        for (TransactionInfo ti : toDo) {
            doRevertRollback(ti, conn);
        }
    }

    private void doRevertRollback(TransactionInfo ti, IConnection conn) throws SQLException {
        /* This is basically a simple LTC for only one transaction. Unfortunately, we cannot use LTC because the
         * results of rolled back transactions cannot be distinguished from active ones. */
        synchronized (ti) {

            //check again
            synchronized (this) {
                if (ti.phase != PHASE_RB_REVERTING) {
                    return;
                }
            }

            long count = 0;
            for (VldbPersistentTable table : tables) {
                // When the written-xid set was kept in memory, only tables it names are touched.
                // When it is null (memory budget exceeded, or the entry was loaded from the
                // table), every known table is scanned.
                if (ti.writtenRecordsXids != null && ti.writtenRecordsXids.getByTable(table) == null) {
                    continue;
                }

                String sql = "delete from " + table.getFullObsName() + " where xdtid = ? ";

                PreparedStatement ps = conn.prepareStatement(sql);
                try {
                    ps.setLong(1, ti.tid);
                    count += ps.executeUpdate();
                } finally {
                    ps.close();
                }

                // On a transactional connection, deleted rows are committed in batches once the
                // running count passes COMMIT_SIZE. The check happens per table, so one batch may
                // be much larger than COMMIT_SIZE.
                if (conn.isTransactional() && count > COMMIT_SIZE) {
                    conn.commitTransaction();
                    count = 0;
                }
            }
        }

        // The phase becomes usable only after every delete has run. If an exception escapes
        // earlier, the phase stays rb_reverting and the revert is retried on a later call.
        synchronized (this) {
            ti.phase = PHASE_USABLE;
            updateTranInfo(ti, conn);
        }
    }

    /**
     * Find whether the rollback reverts are necessary before new transactions can be started.
     *
     * @return whether the rollback reverts are necessary before new transactions can be started.
     */
    private synchronized boolean isRollbackRevertNecessary() {
        for (TransactionInfo ti : transactions) {
            if ((ti.status == STATUS_ROLLED_BACK) && (ti.phase == PHASE_RB_REVERTING)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Insert new tran info into the persistent table.
     *
     * @param ti   transaction info
     * @param conn connection to use
     * @throws SQLException if a database error occurs.
     */
    private void insertTranInfo(TransactionInfo ti, IConnection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(tregInsertSql);
        try {
            ps.setLong(1, ti.tid);
            ps.setInt(2, ti.status);
            ps.setInt(3, ti.phase);
            ps.setLong(4, ti.dateStarted.getTime());
            ps.executeUpdate();
        } finally {
            ps.close();
        }

        // Each registry row is committed at once, so that other connections reading the registry
        // are not blocked by the lock.
        if (conn.isTransactional()) {
            //commit th transaction immediately (otherwise it could be locked for a very long time)
            conn.commitTransaction();
        }
    }

    /**
     * Trigger LTC by a separate thread.
     */
    public void triggerLtc() {
        ltc.triggerLtc();
    }

    /**
     * Return a list of transactions which can be collected.
     *
     * @return a list of collectable transactions
     */
    List<TransactionInfo> getCollectableTransactions() {
        List<TransactionInfo> collectableTransactions = new ArrayList<TransactionInfo>();
        synchronized (this) {

            //First get the minimum tid of running transactions. Only transactions below that threshold can be collected.
            long minRequiredId = Long.MAX_VALUE;
            // The lowest requiredTid among active transactions marks the collection boundary. With
            // no active transaction it stays Long.MAX_VALUE and every usable finished transaction
            // qualifies.
            for (TransactionInfo ti : transactions) {
                if (ti.status == STATUS_ACTIVE) {
                    minRequiredId = Math.min(minRequiredId, ti.requiredTid);
                }
            }

            for (TransactionInfo ti : transactions) {
                //stop if reached a transaction to high to be collectable
                if (ti.tid >= minRequiredId) {
                    break;
                }

                //all transactions below the mentioned threshold must be usable but not yet expunged
                if (ti.phase != PHASE_USABLE) {
                    continue;
                }

                if ((ti.status == STATUS_COMMITTED) || (ti.status == STATUS_ROLLED_BACK)) {
                    collectableTransactions.add(ti);
                }
            }
        }

        return collectableTransactions;
    }

    /**
     * All the given transactions have been successfully collected and therefore it is safe to remove them from the persistent registry.
     *
     * @param tis   transactions which have been successfully collected
     * @param conn  database connection the update was performed on
     * @throws SQLException if a database error occurs
     */
    synchronized void transactionsCollected(List<TransactionInfo> tis, IConnection conn) throws SQLException {
        for (TransactionInfo ti : tis) {
            //move transaction to the expunged phase
            ti.phase = PHASE_EXPUNGED;
            updateTranInfo(ti, conn);

            // Returns this transaction's share of the global xid memory budget, so that later
            // commits can keep their sets.
            freeWrittenRecordsXids(ti);
        }

        //forget about the transactions
        cleanupKnownTransactionWindow(conn);
    }

    /**
     * Save the inconsistent transaction infos into the database
     *
     * @param conn the registry database
     * @throws SQLException if a DB error occurs
     */
    private synchronized void saveTable(IConnection conn) throws SQLException {
        for (TransactionInfo ti : transactions) {
            if (!ti.consistent) {
                updateTranInfo(ti, conn);
            }
        }

        // Set only after every inconsistent entry was written. If updateTranInfo throws, the flag
        // stays false and the next transaction start retries.
        tableIsConsistent = true;
    }

    /**
     * Mark all unfinished transactions as rolled back (their actual state is actually unknown at this time but we have to mark them finished).
     *
     * @param conn the registry database
     * @throws SQLException if a DB error occurs
     */
    private void killActiveTransactions(IConnection conn) throws SQLException {
        for (TransactionInfo ti : transactions) {
            // Everything not finished counts as crashed. The actual outcome is unknown, so the
            // transaction is rolled back and its rows are reverted.
            if ((ti.status != STATUS_COMMITTED) && (ti.status != STATUS_ROLLED_BACK)) {

                logger.info("Recovering crashed transaction #" + ti.tid);
                ti.dateFinished = new Date();
                ti.status = STATUS_ROLLED_BACK;
                ti.phase = PHASE_RB_REVERTING;
                ti.consistent = false;
                updateTranInfo(ti, conn);

            }
        }
    }

    /**
     * Update the transaction information in the resistry table.
     *
     * @param conn the database the statement is run against
     * @throws SQLException if a DB error occurs
     */
    private void updateTranInfo(TransactionInfo ti, IConnection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(tregUpdateSql);
        try {
            ps.setInt(1, ti.status);
            ps.setInt(2, ti.phase);
            if (ti.dateFinished != null) {
                ps.setLong(3, ti.dateFinished.getTime());
            } else {
                // A null end date is written as an SQL null, so getLongDate reads it back as null.
                ps.setNull(3, Types.INTEGER);
            }
            ps.setLong(4, ti.tid);
            ps.executeUpdate();
        } finally {
            ps.close();
        }

        if (conn.isTransactional()) {
            //commit th transaction immediately (otherwise it will be locked for a very long time)
            conn.commitTransaction();
        }
        // The entry is marked consistent only after the write and commit have both succeeded. On
        // an exception it keeps its previous flag.
        ti.consistent = true;
    }

    /**
     * Load the transaction states table in the registry table. If empty, load values from known transactions table.
     *
     * @param conn the registry database
     * @throws SQLException if a DB error occurs
     */
    private void loadRegistry(IConnection conn) throws SQLException {
        String sql = "select tid, tstatus, tphase, start_ts, end_ts from " + regTableName;
        long minTid = Long.MAX_VALUE;
        long maxTid = -1;

        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ResultSet rs = ps.executeQuery();
            try {
                // The in-memory state is replaced completely by the table contents. Entries loaded
                // this way carry no written-xid set and use Long.MAX_VALUE - 1 as requiredTid.
                transactions.clear();
                transById.clear();
                while (rs.next()) {
                    TransactionInfo ti = new TransactionInfo(rs);
                    transactions.add(ti);
                    transById.put(ti.tid, ti);
                    minTid = Math.min(minTid, ti.tid);
                    maxTid = Math.max(maxTid, ti.tid);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }

        // An empty registry table means every transaction was cleaned up. The id window bounds are
        // then taken from the known-tids table that deleteTranInfo keeps up to date.
        if (transactions.isEmpty()) {
            loadKnownTids(conn);
        } else {
            minKnownTransactionId = minTid;
            maxKnownTransactionId = maxTid;
        }
    }


    /*------------------------------------------*/
    /* THE FOLLOWING METHODS ARE NOTIFICATIONS! */
    /*------------------------------------------*/


    /**
     * The given transaction has been committed! This method will be called <b>after</b> the actual DB commit has
     * succeeded!
     *
     * @param trans         transaction
     * @param transactionId id of the transaction
     * @param conn          the registry database
     * @throws SQLException if a DB error occurs
     */
    synchronized void transactionCommitted(VldbTransaction trans, long transactionId, IConnection conn) throws SQLException {
        TransactionInfo ti = transById.get(transactionId);
        if (ti == null) {
            logger.fatal("Could not find entry for tran " + transactionId + " during commit");
            return;
        }

        //this should not happen ordinarily
        if (ti.status == STATUS_ROLLED_BACK) {
            throw new IllegalStateException("already rolled back");
        } else if (ti.status == STATUS_ACTIVE) {
            ti.status = STATUS_COMMITTED;
            ti.phase = PHASE_USABLE;

            copyWrittenRecordsXids(trans, ti);

            boolean ok = false;
            try {
                updateTranInfo(ti, conn);
                ok = true;
            } finally {
                // If the commit could not be recorded in the table, the in-memory entry is
                // switched to rolled back and marked inconsistent. isRollbackRevertNecessary then
                // forces a revert before the next read-write transaction starts.
                if (!ok) {
                    //if the tran info could not be saved, treat the transaction as rolled back
                    ti.status = STATUS_ROLLED_BACK;
                    ti.phase = PHASE_RB_REVERTING;
                    ti.consistent = false;
                }
                // Runs on success and on failure alike, because the transaction is no longer
                // active either way, and the collection boundary may move.
                refreshMinActiveTransactionId();
                triggerLtc();
            }
        } else if (ti.status != STATUS_COMMITTED) {
            throw new IllegalStateException("Unknown status " + ti.status);
        }
    }

    /**
     * The given transaction has been rolled back! This method will be called <b>after</b> the actual DB rollback has
     * succeeded!
     *
     * @param trans  transaction
     * @param tranId id of the transaction
     * @param conn   the registry database
     */
    void transactionRolledBack(VldbTransaction trans, long tranId, IConnection conn) {
        TransactionInfo ti;
        // The registry state is updated under the monitor; doRevertRollback is called after the
        // monitor has been released.
        synchronized (this) {
            ti = transById.get(tranId);
            if (ti == null) {
                logger.fatal("Could not find entry for tran " + tranId + " during rollback");
                return;
            }

            //this should not happen ordinarily
            if (ti.status == STATUS_COMMITTED) {
                throw new IllegalStateException("already committed");
            } else if (ti.status == STATUS_ACTIVE) {
                ti.status = STATUS_ROLLED_BACK;
                ti.phase = PHASE_RB_REVERTING;
                ti.consistent = false;
                copyWrittenRecordsXids(trans, ti);
                // A failed registry write is only logged. The entry stays inconsistent, so
                // saveTable writes it again before the next transaction starts.
                try {
                    updateTranInfo(ti, conn);
                } catch (Throwable t) {
                    logger.fatal("Failed update transaction info for tid = " + ti.tid, t);
                }
                refreshMinActiveTransactionId();
            } else if (ti.status != STATUS_ROLLED_BACK) {
                throw new IllegalStateException("Unknown status " + ti.status);
            }
        }

        //revert the rollback
        try {
            // The revert uses the caller's connection. Without a usable connection, the entry
            // stays in rb_reverting and is reverted before the next read-write transaction start.
            if (conn != null && !conn.isClosed()) {
                doRevertRollback(ti, conn);
            } else {
                logger.fatal("Ignoring doRevertRollback because connection is not usable.");
            }
        } catch (Throwable t) {
            logger.fatal("Failed rollback of transaction for tid = " + ti.tid, t);
        }
        triggerLtc();
    }

    /**
     * Copy the written records from transaction, if the total memory limit allows it
     *
     * @param trans transaction
     * @param ti    transaction info
     */
    private void copyWrittenRecordsXids(VldbTransaction trans, TransactionInfo ti) {
        long count = trans.getWrittenRecordsXids().getMemoryCount();
        synchronized (xidMemorySizeLock) {
            // Keeps the transaction's xid set only while the combined memory count stays below
            // LTC_XID_MEMORY_SIZE_TOTAL. Otherwise the reference stays null and the revert or
            // collection scans all tables.
            if (xidMemorySize + count < LTC_XID_MEMORY_SIZE_TOTAL) {
                ti.writtenRecordsXids = trans.getWrittenRecordsXids();
                xidMemorySize += count;
            }
        }
    }

    /**
     * Free written records xids for tran info; decrement memory usage counter
     *
     * @param ti transaction info
     */
    private void freeWrittenRecordsXids(TransactionInfo ti) {
        if (ti.writtenRecordsXids == null) {
            return;
        }

        long count = ti.writtenRecordsXids.getMemoryCount();
        ti.writtenRecordsXids = null;
        synchronized (xidMemorySizeLock) {
            xidMemorySize -= count;
        }
    }

    /**
     * Minimum active transaction id has changed. Calculate the new value.
     */
    private synchronized void refreshMinActiveTransactionId() {
        long minId = Long.MAX_VALUE;
        for (TransactionInfo ti : transactions) {
            if (ti.status == STATUS_ACTIVE) {
                minId = Math.min(minId, ti.tid);
            }
        }

        minActiveTransactionId = minId;
    }

    /**
     * After LTC and transaction state update, remove all expunged transactions lower than the minimum tid required by
     * active transactions from the in-memory registry and from the registry table.
     *
     * @param conn the registry database
     * @throws SQLException if a DB error occurs
     */
    private synchronized void cleanupKnownTransactionWindow(IConnection conn) throws SQLException {
        long minRequiredId = Long.MAX_VALUE;
        for (TransactionInfo ti : transactions) {
            if (ti.status == STATUS_ACTIVE) {
                minRequiredId = Math.min(minRequiredId, ti.requiredTid);
            }
        }

        while (!transactions.isEmpty()) {

            TransactionInfo ti = transactions.first();
            // Only a leading run of expunged, non-active entries below the oldest required tid is
            // removed. Removal stops at the first entry that does not meet all three conditions,
            // even if later entries do.
            if (ti.status == STATUS_ACTIVE || ti.phase != PHASE_EXPUNGED || ti.tid >= minRequiredId) {
                break;
            }

            transactions.remove(ti);
            if (transactions.isEmpty()) {

                /* Now, we have an empty window spanning from maxKnownTransactionId+1 up to infinity. This means
                 * that all transactions above this have not been started yet. */
                minKnownTransactionId = maxKnownTransactionId + 1;

            } else {

                /* Now, we have an empty window spanning from the removed tran's id up to the next tran id (exclusive).
                * This means that all ids between the removed tran and the next one do not exist */
                TransactionInfo ti2 = transactions.first();
                // The ids between the removed entry and the next remaining one were never
                // registered, so the window starts at the next remaining tid.
                minKnownTransactionId = ti2.tid;
            }

            //delete the tran info from DB
            deleteTranInfo(ti, conn);
        }
    }

    private void deleteTranInfo(TransactionInfo ti, IConnection conn) throws SQLException {
        try {
            PreparedStatement ps = conn.prepareStatement(tregDeleteSql);
            try {
                ps.setLong(1, ti.tid);
                ps.executeUpdate();
            } finally {
                ps.close();
            }

            // When the registry table becomes empty, its bounds are saved to the known-tids table
            // in the same database transaction as the delete. loadRegistry can then restore them.
            if (transactions.isEmpty()) {
                updateKnownTids(conn);
            }

            conn.commitTransaction();
        } catch (Throwable t) {
            // The delete and the bounds update are rolled back together. The exception is
            // rethrown, so the cleanup loop stops and the entry stays in memory; the in-memory
            // minKnownTransactionId has already been moved.
            conn.rollbackTransaction();
            logger.warn("Failed to delete tran info for id = " + ti.tid, t);
            throw t;
        }
    }

    private void updateKnownTids(IConnection conn) throws SQLException {
        String updateSql = "update " + prefix + "_TREG_KNOWN_TIDS set min_known_tid = ?, max_known_tid = ?";
        try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
            ps.setLong(1, minKnownTransactionId);
            ps.setLong(2, maxKnownTransactionId);
            ps.executeUpdate();
        }
    }

    /**
     * Load known tran ids from known tids table
     *
     * @param conn the registry database
     */
    private void loadKnownTids(IConnection conn) throws SQLException {
        String sql = "select min_known_tid, max_known_tid from " + prefix + "_TREG_KNOWN_TIDS";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            // Expects exactly one row. An empty table makes getLong fail here.
            rs.next();
            this.minKnownTransactionId = rs.getLong(1);
            this.maxKnownTransactionId = rs.getLong(2);
            rs.close();
        }
    }

    /*------------------------------------*/
    /* INTERNAL CLASSES                   */
    /*------------------------------------*/


    /**
     * Transaction information
     * <p>
     * When transaction is started, it is saved in status ACTIVE and phase RUNNING.
     */
    static class TransactionInfo {

        final long tid;
        private int status;
        private int phase;
        private final Date dateStarted;
        private Date dateFinished;
        private boolean consistent = true;
        private final long requiredTid;

        VldbTransaction.VldbWrittenRecordsXids writtenRecordsXids;

        TransactionInfo(long tid, Date dateStarted, long minRequiredTid) {
            this.tid = tid;
            this.dateStarted = dateStarted;
            this.requiredTid = minRequiredTid;
            status = STATUS_ACTIVE;
            phase = PHASE_RUNNING;
        }

        TransactionInfo(ResultSet rs) throws SQLException {
            tid = rs.getLong(1);
            status = rs.getInt(2);
            phase = rs.getInt(3);
            dateStarted = getLongDate(rs, 4);
            dateFinished = getLongDate(rs, 5);
            // The required tid is not stored in the table. A value just below Long.MAX_VALUE means
            // an entry loaded from the table does not hold back collection beyond an unset
            // boundary.
            requiredTid = Long.MAX_VALUE - 1;
        }

        private static Date getLongDate(ResultSet rs, int pos) throws SQLException {
            long val = rs.getLong(pos);
            if (rs.wasNull()) {
                return null;
            } else {
                return new Date(val);
            }
        }

        boolean isCommitted() {
            return (status == STATUS_COMMITTED);
        }

        @Override
        public String toString() {
            return String.format("%d status=%s phase=%s requiredTid=%d consistent=%b",
                    tid, TX_STATUS[status], TX_PHASE[phase], requiredTid, consistent);
        }
    }

    /**
     * Comparator of transactions (in natural order)
     */
    private static class TidComparator implements Comparator<TransactionInfo> {

        @Override
        public int compare(TransactionInfo o1, TransactionInfo o2) {
            return Long.compare(o1.tid, o2.tid);
        }

    }

    public synchronized void switchToRO() {
        readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RO;
    }

    /**
     * The mode is SWITCHING_TO_RW while recovery runs, so prepareForTransaction still treats this
     * node as not read-write. On an SQL failure the mode falls back to RO.
     */
    public synchronized void switchToRW() throws NmeException {
        try {
            IConnection conn = dataSource.getNonTransactionalConnection();
            try {
                readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.SWITCHING_TO_RW;
                // The id service is refreshed before the registry is loaded, so that new ids
                // continue above what other nodes have already allocated.
                dbIdService.refresh();
                loadRegistry(conn);
                killActiveTransactions(conn);
                revertRollbackTransactions(conn);
                triggerLtc();
                if (!ltcEnabled) {
                    logger.warn("VLDB data collector is not enabled, performance may be degraded.");
                }
                readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RO;
            throw new NmeException("VLDB persistence change to RW failed: " + ExceptionUtil.getExceptionMessage(e), e);
        }
    }

    INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
        return readWriteMode;
    }

    public synchronized int getTransactionCount() {
        return transactions.size();
    }

    /*--------------------*/
    /*- DEBUG INFORMATION -*/
    /*--------------------*/

    synchronized List<String> getDebugInfo() {
        List<String> info = new ArrayList<String>();

        info.add("minKnownTransactionId=" + minKnownTransactionId);
        info.add("maxKnownTransactionId=" + maxKnownTransactionId);
        info.add("minActiveTransactionId=" + minActiveTransactionId);
        info.add("tableIsConsistent=" + tableIsConsistent);

        for (TransactionInfo ti : transactions) {
            info.add(ti.toString());
        }

        return info;
    }

    synchronized Map<String, Object> getLtcStats() {
        Map<String, Object> stats = new ListMap<String, Object>();

        stats.put("LTC collection count", ltc.getLtcCount());
        stats.put("LTC time spent", TimeUtil.formatTime(ltc.getTimeSpent()));
        stats.put("Number of known transactions", getTransactionCount());
        stats.put("LTC running", ltc.isRunning());

        Throwable error = ltc.getLastError();
        if (error != null) {
            stats.put("LTC last error", ExceptionUtil.collectFullExceptionDump(error));
        }

        return stats;
    }
}
