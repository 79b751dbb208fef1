/*
 * Provides a persistence layer over a JDBC data source in which every support table and ID
 * sequence name starts with the configured prefix. The constructor creates any missing support
 * tables and seeds the known-transaction-id table from the main ID sequence. It then builds the
 * collector separation strategy from static parameters, followed by the transaction registry and
 * the heartbeat. Callers register tables, simple tables, datasets and ID sequences, then call
 * onStartupComplete once before any createTransaction. Commits and rollbacks come back through
 * package-level hooks that notify the separation strategy before the registry. Read/write mode,
 * LTC triggering, status and debug data are all delegated to the registry.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.INmeConfigContext;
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
import com.garnolor.nme.persistence.database.DbDataset;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.persistence.database.DbIdService;
import com.garnolor.nme.persistence.database.DbPersistentTable;
import com.garnolor.nme.persistence.database.DbPersistentVariables;
import com.garnolor.nme.persistence.database.DbSimpleTable;
import com.garnolor.nme.persistence.database.DbTemporaryTableProvider;
import com.garnolor.nme.persistence.vldb.commands.VldbCommands;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;
import com.garnolor.nme.persistence.vldb.tran.NoCollectorSeparationStrategy;
import com.garnolor.nme.persistence.vldb.tran.TableCollectorSeparationStrategy;
import com.garnolor.nme.persistence.vldb.tran.TransactionCollectorSeparationStrategy;
import com.garnolor.nme.persistence.vldb.tran.WriteCollectorSeparationStrategy;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class VldbPersistenceLayer implements INmePersistenceLayer {
    /**
     * Both parameters are copied once when the class is initialised, so later changes to the
     * parameter fields do not reach createSeparationStrategy.
     */
    private static final long SEP_TIMEOUT = VldbPersistenceParameters.LTC_SEPARATION_TIMEOUT;
    private static final String SEP_STRATEGY_NAME = VldbPersistenceParameters.LTC_SEPARATION_STRATEGY_NAME;

    private final ILogger logger;
    private final IDataSource dataSource;
    private final String dataSourceName;
    private final String prefix;
    private final DbIdService dbIdService;
    private final INmePersistentVariables persistentVariables;
    private final DbTemporaryTableProvider tmpTableProvider;
    /**
     * Keys are case-insensitive, and isRegistered checks this map and simpleTables together, so
     * "Orders" and "ORDERS" clash even across the two maps.
     */
    private final Map<String, VldbPersistentTable> tables = new CaseInsensitiveKeyMap<>();
    /**
     * A plain HashMap, so ID sequence names are case-sensitive; generators and sequences share
     * this map, so one name cannot be used for both.
     */
    private final Map<String, DbIdService> idSequences = new HashMap<>();
    private final VldbTransactionRegistry transRegistry;
    private final VldbHeartBeat heartBeat;
    /**
     * Set only by onStartupComplete; createTransaction refuses to run until it is true.
     */
    private boolean startupComplete;
    private final IVldbCollectorSeparationStrategy separationStrategy;
    private final VldbCommands vldbCommands;
    private final Map<String, DbSimpleTable> simpleTables = new CaseInsensitiveKeyMap<>();

    /**
     * Both the non-transactional connection and the Connector are closed in the finally block even
     * if table creation fails; persistentVariables is built afterwards from the data source alone.
     */
    public VldbPersistenceLayer(IDataSource dataSource, String dataSourceName, String prefix, VldbCommands vldbCommands, INmeConfigContext ctx) throws SQLException {
        this.logger = ctx.getLogger().createSubLogger(getClass().getSimpleName() + "." + prefix);
        this.dataSource = dataSource;
        this.dataSourceName = dataSourceName;
        this.prefix = prefix;
        this.vldbCommands = vldbCommands;
        IConnection conn = dataSource.getNonTransactionalConnection();
        Connector c = null;
        try {
            // The main ID service shares the setup connection; it seeds the known-tids table below
            // and is handed to the transaction registry.
            dbIdService = new DbIdService(prefix + "id_seq", dataSource, conn);
            tmpTableProvider = new DbTemporaryTableProvider(prefix, dataSource);

            c = Connector.getConnector(dataSource);
            c.open(false);

            // Each table is created only when tableExists reports it missing, and an existing
            // table is kept without any check of its columns; both list tables are emptied in
            // onStartupComplete when the layer is in RW mode.
            Table table = new Table(prefix + "_INL_S");
            table.addColumn("id_list", Long.TYPE);
            table.addColumn("key_val", String.class);
            table.addColumn("seq_num", Long.TYPE);
            if (!c.tableExists(table.getName())) {
                c.createTable(table);
            }
            table = new Table(prefix + "_INL_L");
            table.addColumn("id_list", Long.TYPE);
            // Same layout as the _INL_S table, but key_val holds longs with length 38 instead of
            // strings.
            table.addColumn("key_val", Long.TYPE, 38);
            table.addColumn("seq_num", Long.TYPE);
            if (!c.tableExists(table.getName())) {
                c.createTable(table);
            }

            //transaction registry table, keyed by transaction id
            table = new Table(prefix + "_TREG");
            table.addColumn("tid", Long.TYPE);
            table.addColumn("tstatus", Long.TYPE);
            table.addColumn("tphase", Long.TYPE);
            table.addColumn("start_ts", Long.TYPE);
            table.addColumn("end_ts", Long.TYPE);
            // With tid as primary key, each transaction id can have at most one status row.
            table.setPrimaryKeyColumn("tid");
            if (!c.tableExists(table.getName())) {
                c.createTable(table);
            }

            // This table holds a single row, with min_known_tid and max_known_tid, inserted only
            // when the table is first created.
            table = new Table(prefix + "_TREG_KNOWN_TIDS");
            table.addColumn("min_known_tid", Long.TYPE);
            table.addColumn("max_known_tid", Long.TYPE);
            if (!c.tableExists(table.getName())) {
                c.createTable(table);

                //newly created table - initialize it with min_known_tid = max_known_tid = next sequence value
                long nextPossibleTid = dbIdService.nextVal(conn);
                conn.executeUpdate("INSERT INTO " + prefix + "_TREG_KNOWN_TIDS (min_known_tid, max_known_tid) VALUES(" + nextPossibleTid + ", " + nextPossibleTid + ")");
            }
            // The strategy must exist before the registry, which receives it; an unknown name or
            // negative timeout throws here, and the finally block still closes both connections.
            this.separationStrategy = this.createSeparationStrategy();
            transRegistry = new VldbTransactionRegistry(prefix, dataSource, dbIdService, tmpTableProvider, separationStrategy, logger, ctx);
            heartBeat = new VldbHeartBeat(logger);
        } finally {
            if (c != null) {
                c.close();
            }
            conn.close();
        }

        persistentVariables = new DbPersistentVariables(prefix, dataSource, logger);
    }

    private IVldbCollectorSeparationStrategy createSeparationStrategy() {
        // The timeout is checked before the name, so a negative value fails even for NONE; zero
        // passes. Names match case-insensitively, e.g. "table" selects the table strategy, and
        // NONE ignores the timeout.
        if (SEP_TIMEOUT < 0) {
            throw new IllegalStateException("Transaction separation timeout must be positive");
        } else if ("NONE".equalsIgnoreCase(SEP_STRATEGY_NAME)) {
            return new NoCollectorSeparationStrategy();
        } else if ("TRANSACTION".equalsIgnoreCase(SEP_STRATEGY_NAME)) {
            return new TransactionCollectorSeparationStrategy(SEP_TIMEOUT);
        } else if ("TABLE".equalsIgnoreCase(SEP_STRATEGY_NAME)) {
            return new TableCollectorSeparationStrategy(SEP_TIMEOUT);
        } else if ("WRITE".equalsIgnoreCase(SEP_STRATEGY_NAME)) {
            return new WriteCollectorSeparationStrategy(SEP_TIMEOUT);
        } else {
            throw new IllegalStateException(MessageFormat.format("Unknown collector separation strategy: \"{0}\"", SEP_STRATEGY_NAME));
        }
    }

    @Override
    public INmePersistentTransaction createTransaction(boolean readOnly) throws NmeException {
        if (!startupComplete) {
            throw new IllegalStateException("startupComplete() was not called!");
        }
        // Any SQLException from getting the connection or preparing the transaction is wrapped in
        // an NmeException.
        try {
            IConnection conn = dataSource.getTransactionalConnection();
            boolean ok = false;
            try {
                // The registry supplies the visibility resolver for the new transaction on its own
                // connection.
                VldbVisibilityResolver resolver = transRegistry.prepareForTransaction(conn, readOnly);
                VldbTransaction tran = new VldbTransaction(this, conn, readOnly, resolver);
                this.separationStrategy.transactionStarted(tran);
                // Reaching this line hands ownership of the connection to the transaction; any
                // earlier exception, checked or not, leaves ok false and the finally block closes
                // the connection.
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

    /**
     * Creates a visibility resolver for the given transaction id.
     */
    VldbVisibilityResolver getCurrentVisibilityResolver(Long transactionId) {
        return transRegistry.createVisibilityResolver(transactionId);
    }

    @Override
    public IDataSource getDataSource() {
        return dataSource;
    }

    DbIdService getDbIdService() {
        return dbIdService;
    }

    VldbCommands getCommands() {
        return vldbCommands;
    }

    @Override
    public INmePersistentVariables getPersistentVariables() {
        return persistentVariables;
    }

    @Override
    public void onStartupComplete() throws NmeException {
        // A second call throws. The registry receives only the VLDB tables registered so far;
        // simple tables and tables registered later are not passed by this method.
        if (startupComplete) {
            throw new IllegalStateException("startupComplete() was already called");
        }
        transRegistry.onStartupComplete(tables.values());
        separationStrategy.onStartupComplete();
        // The flag is set before the cleanup below, so a failed truncation does not block
        // transactions.
        this.startupComplete = true;
        // The list tables are emptied only in RW mode; a SQLException is logged as a warning and
        // not rethrown.
        if (transRegistry.getReadWriteMode() == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
            Connector c = null;
            try {
                c = Connector.getConnector(dataSource);
                c.open(false);
                DbHelper.tryEmptyTable(c, prefix + "_INL_S");
                DbHelper.tryEmptyTable(c, prefix + "_INL_L");
            } catch (SQLException e) {
                logger.warn("Cannot truncate temporary tables", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    @Override
    public void stop() {
        // Stops the registry before the heartbeat; the startup flag is not reset.
        transRegistry.stop();
        heartBeat.stop();
    }

    @Override
    public INmePersistentTable registerTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        if (isRegistered(name)) {
            throw new NmeExecutionException("Duplicate table '" + name + "'");
        }
        try {
            VldbPersistentTable t = new VldbPersistentTable(name, columns, pkColumn, indexedColumns, prefix, dataSource, logger);
            tables.put(name, t);
            return t;
        } catch (SQLException e) {
            throw new NmeException(MessageFormat.format("Failed to create table {0}: {1}", name, ExceptionUtil.getExceptionMessage(e)), e);
        }
    }

    @Override
    public INmePersistentDataset registerDataset(String name, List<INmePersistentColumn> columns, String sql, Function<String, INmePersistentTable> placeHolders) throws NmeException {
        // Datasets are neither stored nor checked for duplicate names, and no database work
        // happens here.
        return new DbDataset(name, columns, sql, placeHolders);
    }

    private boolean isRegistered(String name) {
        return tables.containsKey(name) || simpleTables.containsKey(name);
    }

    /**
     * The strategy is notified before the registry, so it has already seen the commit even if the
     * registry then throws SQLException.
     */
    void transactionCommitted(VldbTransaction trans, long transactionId, IConnection conn) throws SQLException {
        this.separationStrategy.transactionCommitted(trans);
        transRegistry.transactionCommitted(trans, transactionId, conn);
    }

    /**
     * Uses the same order as commit; no checked exception is declared here.
     */
    void transactionRolledBack(VldbTransaction trans, long transactionId, IConnection conn) {
        this.separationStrategy.transactionRolledBack(trans);
        transRegistry.transactionRolledBack(trans, transactionId, conn);
    }

    /**
     * Heartbeat registration is kept in the heartbeat object and not in this class.
     */
    void registerHeartBeatTransaction(VldbTransaction transaction) {
        heartBeat.registerTransaction(transaction);
    }

    void unregisterHeartBeatTransaction(VldbTransaction transaction) {
        heartBeat.unregisterTransaction(transaction);
    }

    public IVldbCollectorSeparationStrategy getCollectorSeparationStrategy() {
        return this.separationStrategy;
    }

    @Override
    public void switchToRO() {
        // Mode switching is held entirely by the registry, which onStartupComplete also asks for
        // the current mode.
        transRegistry.switchToRO();
    }

    @Override
    public void switchToRW() throws NmeException {
        transRegistry.switchToRW();
    }

    @Override
    public INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
        return transRegistry.getReadWriteMode();
    }

    @Override
    public INmeSimpleTable registerSimpleTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        if (isRegistered(name)) {
            throw new NmeExecutionException("Duplicate table '" + name + "'");
        }
        try {
            DbPersistentTable dbTable = new DbPersistentTable(name, columns, pkColumn, indexedColumns, prefix, dataSource, logger);
            DbSimpleTable t = new DbSimpleTable(dbTable, dataSource);
            simpleTables.put(name, t);
            return t;
        } catch (SQLException e) {
            throw new NmeException(MessageFormat.format("Failed to create table {0}: {1}", name, ExceptionUtil.getExceptionMessage(e)), e);
        }
    }

    @Override
    public INmeIdGenerator createIdGenerator(String name) throws NmeException {
        return createDbIdService(name, 1);
    }

    @Override
    public INmeIdSequence createIdSequence(String name) throws NmeException {
        return createDbIdService(name, 1000);
    }

    private DbIdService createDbIdService(String name, int multiplier) throws NmeException {
        // The duplicate check covers names from both createIdGenerator and createIdSequence. The
        // database name is the prefix followed directly by the name, e.g. prefix "nme" and name
        // "ord" give "nmeord".
        if (idSequences.containsKey(name)) {
            throw new NmeException("Duplicate ID sequence: " + name);
        }

        IConnection c = null;
        try {
            // The connection is used only to build the service and is closed in the finally block,
            // including when construction fails.
            c = dataSource.getNonTransactionalConnection();
            DbIdService dbIdService = new DbIdService(prefix + name, multiplier, dataSource, c);
            idSequences.put(name, dbIdService);
            return dbIdService;
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeConnectionClose(c);
        }

    }

    /**
     * A single Connector serves all VLDB tables. The first SQLException stops the loop and is only
     * logged as fatal, and the "Finished" line is logged even after a failure.
     */
    private void createIndices() {
        logger.info("Starting create indices...");
        long started = System.currentTimeMillis();
        Connector c;
        try {
            c = Connector.getConnector(dataSource);
            c.open(true);
            try {
                for (VldbPersistentTable table : tables.values()) {
                    logger.info("Creating indices for " + table.getFullName() + "...");
                    table.createIndices(c);
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            logger.fatal("Failed create indices", e);
        }
        logger.info("Finished create indices in " + TimeUtil.formatTime(System.currentTimeMillis() - started) + ".");
    }

    /**
     * Mirrors createIndices: one Connector, and the first failure is logged as fatal and ends the
     * loop without being rethrown.
     */
    private void dropIndices() {
        logger.info("Starting drop indices...");
        long started = System.currentTimeMillis();
        Connector c;
        try {
            c = Connector.getConnector(dataSource);
            c.open(true);
            try {
                for (VldbPersistentTable table : tables.values()) {
                    logger.info("Dropping indices for " + table.getFullName() + "...");
                    table.dropIndices(c);
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            logger.fatal("Failed drop indices", e);
        }
        logger.info("Finished drop indices in " + TimeUtil.formatTime(System.currentTimeMillis() - started) + ".");
    }

    /**
     * Matching is case-sensitive and uses the same three names that executeOnlineCtlCommand
     * accepts.
     */
    public boolean isOnlineCtlCommandSupported(String command) {
        return "triggerLtc".equals(command)
                || "createIndices".equals(command)
                || "dropIndices".equals(command);
    }

    @Override
    public void executeOnlineCtlCommand(String command, String[] args) {
        if ("triggerLtc".equals(command)) {
            transRegistry.triggerLtc();
        } else if ("createIndices".equals(command)) {
            createIndices();
        } else if ("dropIndices".equals(command)) {
            dropIndices();
        } else {
            throw new IllegalArgumentException(getClass().getSimpleName() + " does not support command " + command);
        }
    }

    @Override
    public String getDataStorageUniqueKey() {
        // Joins the data source name and the prefix with a space, e.g. "main" and "nme" give "main
        // nme".
        return dataSourceName + " " + prefix;
    }

    @Override
    public Map<String, Object> getRuntimeParameters() {
        // Reports every static field of VldbPersistenceParameters, including the two separation
        // settings copied above.
        return NmeRuntimeParameters.getAllStaticFieldsValues(VldbPersistenceParameters.class);
    }

    @Override
    public INmePersistenceStatus getStatus() {
        // Each call returns a new view that reads live registry data. Its only action, "Trigger
        // LTC", calls the same registry method as the online command "triggerLtc", and any other
        // action name throws.
        return new INmePersistenceStatus() {

            @Override
            public Map<String, Object> getVariables() {
                return VldbPersistenceLayer.this.transRegistry.getLtcStats();
            }

            @Override
            public Collection<String> getActionNames() {
                return Collections.singleton("Trigger LTC");
            }

            @Override
            public void doAction(String name) {
                if ("Trigger LTC".equals(name)) {
                    VldbPersistenceLayer.this.transRegistry.triggerLtc();
                } else {
                    throw new UnsupportedOperationException("Unknown action " + name);
                }
            }

            @Override
            public List<String> getDebugInfo() {
                return VldbPersistenceLayer.this.transRegistry.getDebugInfo();
            }

        };
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

}
