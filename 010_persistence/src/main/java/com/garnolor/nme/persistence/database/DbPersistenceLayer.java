/*
 * Implements the persistence layer on a relational data source, naming its tables from a common
 * prefix. The constructor creates or empties the two in-list tables and seeds the transaction
 * window from the id sequence; registerTable and the id-sequence methods then create per-name
 * table and sequence objects. Read-write transactions take ids from that sequence and are tracked
 * under locker until they commit or roll back, so each new transaction receives a snapshot of
 * which ids are finished. A read-only mode, set by switchToRO and switchToRW, refuses new
 * read-write transactions.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.NmeTransactionReference;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Persistence layer with database tables
 */
public class DbPersistenceLayer implements INmePersistenceLayer {

    private final ILogger logger;

    private final IDataSource dataSource;
    private final String dataSourceName;
    private final String prefix;

    private final DbIdService dbIdService;

    private final INmePersistentVariables persistentVariables;

    /**
     * Keys ignore case, so registering "Orders" after "ORDERS" is rejected as a duplicate.
     */
    private final Map<String, DbPersistentTable> tables = new CaseInsensitiveKeyMap();

    /**
     * Holds the sequences and generators made by createDbIdService, keyed by the name without
     * prefix, and is used here only to reject duplicate names.
     */
    private final Map<String, DbIdService> idSequences = new HashMap<>();

    /**
     * Guards readWriteMode and the transaction bookkeeping below; creation, commit, rollback and
     * the mode methods all synchronize on it.
     */
    private final Object locker = new Object();

    private INmeReadWriteModeSwitcher.ReadWriteMode readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;

    /**
     * Read-write transactions not yet pruned, ordered by id so that first() is the oldest;
     * transById indexes the same objects by id.
     */
    private final SortedSet<TransactionInfo> transactions = new TreeSet<>(new TidComparator());
    private final Map<Long, TransactionInfo> transById = new HashMap<>();
    /**
     * Lower edge of the window; cleanupKnownTransactionWindow raises it past the leading finished
     * transactions.
     */
    private long minKnownTransactionId;

    public DbPersistenceLayer(IDataSource dataSource, String dataSourceName, String prefix, ILogger logger) throws SQLException {
        this.logger = logger.createSubLogger(this.getClass().getSimpleName() + "." + prefix);
        this.dataSource = dataSource;
        this.dataSourceName = dataSourceName;
        this.prefix = prefix;

        IConnection conn = dataSource.getNonTransactionalConnection();
        Connector c = null;
        try {
            this.dbIdService = new DbIdService(prefix + "id_seq", dataSource, conn);

            c = Connector.getConnector(this.dataSource);
            c.open(false);

            // The _INL_S table takes string keys and _INL_L takes numeric keys with precision 38,
            // both with the list id and seq_num columns that DbOrderedInList writes; an existing
            // table is handed to DbHelper.tryEmptyTable instead of being created.
            Table table = new Table(prefix + "_INL_S");
            table.addColumn("id_list", long.class);
            table.addColumn("key_val", String.class);
            table.addColumn("seq_num", long.class);
            if (!c.tableExists(table.getName())) {
                c.createTable(table);
            } else {
                DbHelper.tryEmptyTable(c, table.getName());
            }

            table = new Table(prefix + "_INL_L");
            table.addColumn("id_list", long.class);
            table.addColumn("key_val", long.class, 38); // numeric
            table.addColumn("seq_num", long.class);
            if (!c.tableExists(table.getName())) {
                c.createTable(table);
            } else {
                DbHelper.tryEmptyTable(c, table.getName());
            }

            // The window starts at a fresh sequence value taken while the layer is built.
            this.minKnownTransactionId = dbIdService.nextVal(conn);
        } finally {
            if (c != null) {
                c.close();
            }
            // The connector and the non-transactional connection are closed whether setup succeeds
            // or fails.
            conn.close();
        }

        persistentVariables = new DbPersistentVariables(prefix, dataSource, logger);
    }

    @Override
    public INmePersistentTransaction createTransaction(boolean readOnly) throws NmeException {
        synchronized (this.locker) {
            try {
                IConnection conn = dataSource.getTransactionalConnection();
                boolean ok = false;
                try {
                    // The mode is checked after the connection has been obtained, so a rejected
                    // request still closes that connection through the finally block.
                    if (readWriteMode != INmeReadWriteModeSwitcher.ReadWriteMode.RW && !readOnly) {
                        throw new IllegalStateException("Tried to create read-write transaction on a read-only node");
                    }

                    Long transactionId = null;
                    // Read-only transactions get a null id and are never tracked, so they do not
                    // hold back the window.
                    if (!readOnly) {
                        transactionId = dbIdService.nextVal(conn);
                        TransactionInfo ti = new TransactionInfo(transactionId);
                        this.transactions.add(ti);
                        this.transById.put(transactionId, ti);
                    }

                    // Each transaction receives the window as it stands now: the current minimum
                    // plus the finished ids still kept above it.
                    DbTransaction tran = new DbTransaction(this, conn, transactionId, readOnly, getCurrentTransactionReference());
                    ok = true;
                    return tran;
                } finally {
                    if (!ok) {
                        conn.safeClose();
                    }
                }
            } catch (SQLException e) {
                throw new NmeException(e);
            }
        }
    }

    /**
     * Expects the id of a tracked read-write transaction. The state changes only after the
     * database commit returns, so a failed commit leaves the transaction active.
     */
    void commitTransaction(IConnection conn, long transactionId) throws SQLException {
        synchronized (this.locker) {
            conn.commitTransaction();
            TransactionInfo ti = transById.get(transactionId);
            ti.state = TransactionState.COMMITTED;
            cleanupKnownTransactionWindow();
        }
    }

    void rollbackTransaction(IConnection conn, long transactionId) throws SQLException {
        synchronized (this.locker) {
            try {
                // The finally block marks the transaction rolled back and prunes the window even
                // if the database rollback throws.
                conn.rollbackTransaction();
            } finally {
                TransactionInfo ti = transById.get(transactionId);
                ti.state = TransactionState.ROLLBACKED;
                cleanupKnownTransactionWindow();
            }
        }
    }

    /**
     * Removes finished transactions from the front of the ordered set until an active one is met.
     * Example: with active ids 10, 11 and 12, committing 11 removes nothing because 10 is still
     * active; committing 10 then removes 10 and 11 and leaves the minimum at 12.
     */
    private void cleanupKnownTransactionWindow() {
        while (!transactions.isEmpty()) {
            TransactionInfo ti = transactions.first();
            if (ti.state == TransactionState.ACTIVE) {
                break;
            }
            this.minKnownTransactionId = ti.tid + 1;
            this.transactions.remove(ti);
            this.transById.remove(ti.tid);
        }
    }

    private NmeTransactionReference getCurrentTransactionReference() {
        return new NmeTransactionReference(minKnownTransactionId, getNotActiveTransactionsIds());
    }

    /**
     * Finished ids still kept because an older transaction is active, such as 11 while 10 is still
     * running.
     */
    private Collection<Long> getNotActiveTransactionsIds() {
        return transactions.stream().filter(ti -> ti.state != TransactionState.ACTIVE).map(ti -> ti.tid).collect(Collectors.toSet());
    }

    public DbIdService getDbIdService() {
        return dbIdService;
    }

    @Override
    public INmePersistentVariables getPersistentVariables() {
        return persistentVariables;
    }

    @Override
    public void onStartupComplete() {
        // nothing to do
    }

    @Override
    public INmePersistentTable registerTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        return registerTableInner(name, columns, pkColumn, indexedColumns);
    }

    private DbPersistentTable registerTableInner(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        if (this.tables.containsKey(name)) {
            throw new NmeExecutionException("Duplicate table '" + name + "'");
        }

        try {
            // A table is put into the map only if it was constructed without error, so a failed
            // registration can be retried under the same name.
            DbPersistentTable t = new DbPersistentTable(name, columns, pkColumn, indexedColumns, prefix, dataSource, logger);
            this.tables.put(name, t);
            return t;
        } catch (SQLException e) {
            throw new NmeException(MessageFormat.format("Failed to create table {0}: {1}", name, ExceptionUtil.getExceptionMessage(e)), e);
        }
    }

    @Override
    public void switchToRO() {
        synchronized (this.locker) {
            this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RO;
        }
    }

    @Override
    public void switchToRW() throws NmeException {
        synchronized (this.locker) {
            try {
                // Takes a new sequence value as the start of the window before accepting writes
                // again.
                this.minKnownTransactionId = dbIdService.nextVal(null);
            } catch (SQLException e) {
                throw new NmeException("Cannot switch to RW", e);
            }
            this.readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
        }
    }

    @Override
    public INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
        synchronized (this.locker) {
            return this.readWriteMode;
        }
    }

    @Override
    public INmeIdGenerator createIdGenerator(String name) throws NmeException {
        // Generators and sequences differ only in the multiplier passed to DbIdService, 1 here and
        // 1000 for createIdSequence, and both go through the same name check.
        return createDbIdService(name, 1);
    }

    @Override
    public INmeIdSequence createIdSequence(String name) throws NmeException {
        return createDbIdService(name, 1000);
    }

    private DbIdService createDbIdService(String name, int multiplier) throws NmeException {
        if (idSequences.containsKey(name)) {
            throw new NmeException("Duplicate ID sequence: " + name);
        }
        IConnection c = null;
        try {
            c = this.dataSource.getNonTransactionalConnection();
            // The database object is named with the prefix, while the duplicate check uses the
            // bare name; the connection is closed in either case.
            DbIdService dbIdService = new DbIdService(prefix + name, multiplier, dataSource, c);
            idSequences.put(name, dbIdService);
            return dbIdService;
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeConnectionClose(c);
        }
    }

    @Override
    public INmeSimpleTable registerSimpleTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        DbPersistentTable t = registerTableInner(name, columns, pkColumn, indexedColumns);
        // Goes through registerTableInner, so simple tables and regular tables share one namespace
        // for the duplicate check.
        return new DbSimpleTable(t, dataSource);
    }

    @Override
    public INmePersistentDataset registerDataset(String name, List<INmePersistentColumn> columns, String sql, Function<String, INmePersistentTable> placeHolders) throws NmeException {
        // Datasets are built directly and never added to tables, so their names are not checked
        // against registered tables.
        return new DbDataset(name, columns, sql, placeHolders);
    }

    @Override
    public Map<String, Object> getRuntimeParameters() {
        return NmeRuntimeParameters.getAllStaticFieldsValues(DbPersistenceParameters.class);
    }

    private enum TransactionState {
        ACTIVE,
        COMMITTED,
        ROLLBACKED
    }

    private static class TransactionInfo {
        private final long tid;
        private TransactionState state = TransactionState.ACTIVE;

        public TransactionInfo(long tid) {
            this.tid = tid;
        }
    }


    /**
     * Orders by tid alone, so the TreeSet treats two entries with the same tid as one.
     */
    private static class TidComparator implements Comparator<TransactionInfo> {
        @Override
        public int compare(TransactionInfo o1, TransactionInfo o2) {
            return Long.compare(o1.tid, o2.tid);
        }
    }

    @Override
    public IDataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public String getDataStorageUniqueKey() {
        // Joins the data source name and the prefix with a space; for example, "main" and "nme_"
        // give "main nme_".
        return this.dataSourceName + " " + this.prefix;
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }
}
