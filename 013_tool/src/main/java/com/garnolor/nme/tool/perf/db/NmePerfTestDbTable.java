/*
 * Handles one test table on one data source and the ways to load and measure it. create builds the
 * table from a record type, replacing or refusing tables that already exist, and returns the
 * subclass for the database type. Subclasses supply the SQL for the copy, the full scan and the
 * size query. Rows are loaded through a writer. It is either a single batching writer on one
 * connection, or a parallel writer whose worker threads each own such a writer and take rows from
 * a shared bounded queue.
 */
package com.garnolor.nme.tool.perf.db;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.DbType;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.tool.perf.NmePerfTestRecordType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class NmePerfTestDbTable {

    /**
     * Suffix of the copy table made by runCTAS; for example, T becomes T_CP.
     */
    protected static final String CTAS_SUFFIX = "_CP";

    protected final IDataSource dataSource;
    protected final String name;
    protected final List<NmePerfTestRecordType.NmePerfTestColumn> columns;

    protected NmePerfTestDbTable(IDataSource dataSource, String name, List<NmePerfTestRecordType.NmePerfTestColumn> columns) {
        this.dataSource = dataSource;
        this.name = name;
        this.columns = columns;
    }

    /**
     * Defines the table, connects, clears both the table name and its copy name, creates the table
     * and picks the subclass from the connection's database type. If anything fails after
     * creation, including an unsupported database type, the new table is deleted before the error
     * propagates. The connector is closed in every case.
     */
    public static NmePerfTestDbTable create(IDataSource dataSource, String name,
                                            NmePerfTestRecordType type, boolean overwrite) throws SQLException {

        Table table = new Table(name);
        for (NmePerfTestRecordType.NmePerfTestColumn column: type.getColumns()) {
            table.addColumn(column.getName(), DbHelper.getJavaTypeFor(column.getType()), column.getSize());
        }
        // Each indexed column gets its own single-column index.
        for (String colName: type.getIndexedColumns()) {
            table.addIndex(false).addComponent(colName);
        }

        Connector c = Connector.getConnector(dataSource);
        boolean tableCreated = false;
        try {
            c.open(false);

            // The copy name is cleared as well, so a later runCTAS does not meet a leftover copy.
            ensureNoTable(c, overwrite, table.getName(), dataSource);
            ensureNoTable(c, overwrite, table.getName() + "_CP", dataSource);

            c.createTable(table);
            tableCreated = true;
            if (c.getType() == DbType.ORACLE) {
                return new NmePerfTestDbOracleTable(dataSource, name, type.getColumns());
            } else if (c.getType() == DbType.MSSQL) {
                return new NmePerfTestDbMsSqlTable(dataSource, name, type.getColumns());
            } else if (c.getType() == DbType.POSTGRESQL) {
                return new NmePerfTestDbPostgreTable(dataSource, name, type.getColumns());
            } else {
                throw new UnsupportedOperationException("Unsupported DB type: " + c.getType().name());
            }
        } catch (Throwable t) {
            // Only the table this call created is removed; tables already dropped by ensureNoTable
            // stay dropped.
            if (tableCreated) {
                c.deleteTable(name);
            }
            throw t;
        } finally {
            c.close();
        }
    }


    /**
     * If the table exists, this throws IllegalStateException naming the data source URL when
     * overwrite is false, or deletes the table when overwrite is true. If the table does not
     * exist, it does nothing.
     */
    private static void ensureNoTable(Connector c, boolean overwrite, String tableName, IDataSource dataSource) throws SQLException {
        if (c.tableExists(tableName)) {
            if (!overwrite) {
                throw new IllegalStateException("Table " + tableName + " already exists in dataSource "
                        + dataSource.getConfiguration().getUrl());
            } else {
                c.deleteTable(tableName);
            }
        }
    }

    public void drop() throws SQLException {
        Connector c = Connector.getConnector(dataSource);
        try {
            c.open(false);
            c.deleteTable(name);
        } finally {
            c.close();
        }
    }

    public void runFTS() throws Exception {
        runQuery(getSqlForFTS());
    }

    public abstract NmePerfTestDbTable runCTAS() throws Exception;

    public abstract String getSqlForCTAS();

    public abstract String getSqlForFTS();

    protected abstract String getTableSizeSql();

    /**
     * Runs the subclass size query and returns the first column of its first row as a long.
     */
    public long getSizeInBytes() throws SQLException {
        String sql = getTableSizeSql();

        IConnection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = dataSource.getTransactionalConnection();
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            SqlUtils.safeResultSetClose(rs);
            SqlUtils.safeStatementClose(ps);
            SqlUtils.safeConnectionClose(connection);
        }
    }

    /**
     * Runs one statement on a transactional connection; the statement and connection are closed
     * even when execution or commit throws.
     */
    protected void runQuery(String sql) throws Exception {
        IConnection connection = null;
        PreparedStatement ps = null;
        try {
            connection = dataSource.getTransactionalConnection();
            ps = connection.prepareStatement(sql);
            ps.execute();
            // DDL is transactional on some databases, so the copy table is committed to be seen
            // by other connections.
            connection.commitTransaction();
        } finally {
            SqlUtils.safeStatementClose(ps);
            SqlUtils.safeConnectionClose(connection);
        }
    }

    /**
     * A parallelism below 2, such as 0 or 1, gives a single writer with its own transactional
     * connection. Otherwise it gives a parallel writer with that many threads, and each of their
     * writers opens its own connection.
     */
    public INmePerfTestDbWriter createWriter(int batchSize, int commitSize, int parallelism) throws SQLException {
        if (parallelism < 2) {
            return new NmePerfTestDbTableWriter(
                    createInsertStatement(), columns,
                    batchSize, commitSize, dataSource.getTransactionalConnection());
        } else {
            return new NmePerfTestDbTableParallelWriter(this, batchSize, commitSize, parallelism);
        }
    }


    /**
     * Row sink: insert takes values in the table's column order, and close must be called so the
     * remaining rows are flushed and committed.
     */
    public static interface INmePerfTestDbWriter {

        public void insert(Object[] row) throws Exception;

        public void close();

    }


    /**
     * Adds rows to batches of one prepared insert on a single connection and commits only at batch
     * boundaries.
     */
    public static class NmePerfTestDbTableWriter implements INmePerfTestDbWriter {

        private final int batchSize;
        private final int commitSize;
        private final IConnection connection;
        private final PreparedStatement ps;
        private final EntityColumnType[] columnTypes;

        /**
         * Rows added since the last executed batch and since the last commit, respectively.
         */
        private long countBatch = 0;
        private long countCommit = 0;

        private NmePerfTestDbTableWriter(String sql, List<NmePerfTestRecordType.NmePerfTestColumn> columns,
                                         int batchSize, int commitSize, IConnection connection) throws SQLException {
            this.batchSize = batchSize;
            this.commitSize = commitSize;
            this.connection = connection;

            columnTypes = new EntityColumnType[columns.size()];
            for (int i = 0; i < columnTypes.length; i++) {
                columnTypes[i] = columns.get(i).getType();
            }

            ps = connection.prepareStatement(sql);
        }

        @Override
        public void insert(Object[] row) throws SQLException {
            for (int i = 0; i < columnTypes.length; i++) {
                DbHelper.setParameter(ps, i + 1, columnTypes[i], row[i]);
            }
            ps.addBatch();

            countBatch++;
            countCommit++;

            // The batch runs once the counter reaches batchSize; e.g. batchSize 100 executes every
            // 100 rows.
            if (countBatch >= batchSize) {
                countBatch = 0;
                ps.executeBatch();

                // The commit is checked only after a batch runs, so it happens at the first batch
                // boundary at or past commitSize. For example, batchSize 100 and commitSize 250
                // commit after rows 300, 600 and so on.
                if (countCommit >= commitSize) {
                    countCommit = 0;
                    connection.commitTransaction();
                }
            }
        }

        @Override
        public void close() {
            try {
                if (countBatch > 0) {
                    ps.executeBatch();
                }
                // rows from already executed batches may still be uncommitted
                if (countCommit > 0) {
                    connection.commitTransaction();
                }
            } catch (Throwable t) {
                throw new RuntimeException(t);
            } finally {
                SqlUtils.safeStatementClose(ps);
                SqlUtils.safeConnectionClose(connection);
            }
        }

    }

    /**
     * Spreads rows over parallelism threads, each feeding its own single-connection writer from
     * one shared queue, so commits happen separately in each thread.
     */
    public static class NmePerfTestDbTableParallelWriter implements INmePerfTestDbWriter {

        /**
         * Timeout for poll and offer; it is the interval at which waiting threads recheck error
         * and stopping.
         */
        private static final int TIMEOUT_MS = 1000;

        private final WriterRunner[] writers;
        private final Thread[] threads;
        /**
         * Bounded to ten rows per thread, for example 40 for 4 threads.
         */
        private final ArrayBlockingQueue<Object[]> queue;

        /**
         * Both fields are written and read across threads, hence volatile; error holds the last
         * failure stored by any worker.
         */
        private volatile boolean stopping = false;
        private volatile Throwable error = null;

        private NmePerfTestDbTableParallelWriter(NmePerfTestDbTable table,
                                                 int batchSize, int commitSize, int parallelism) throws SQLException {
            queue = new ArrayBlockingQueue<Object[]>(parallelism * 10);

            writers = new WriterRunner[parallelism];
            threads = new Thread[parallelism];
            for (int i = 0; i < threads.length; i++) {
                // Parallelism 1 here makes each worker a plain NmePerfTestDbTableWriter with its
                // own connection.
                INmePerfTestDbWriter writer = table.createWriter(batchSize, commitSize, 1);
                writers[i] = new WriterRunner(writer, queue);

                threads[i] = new Thread(writers[i], "nmeperftool_" + i);
                threads[i].start();
            }
        }

        @Override
        public void insert(Object[] row) throws Exception{
            // A failure in any worker surfaces on the next insert; rows still queued at that point
            // are not written by the failed worker. offer waits while the queue is full, giving
            // back-pressure to the producer, and looks at the workers again every TIMEOUT_MS.
            do {
                if (error != null) {
                    if (error instanceof Exception) {
                        throw (Exception)error;
                    } else {
                        throw new NmeException(error);
                    }
                }
            } while (!queue.offer(row, TIMEOUT_MS, TimeUnit.MILLISECONDS));
        }

        @Override
        public void close() {
            stopping = true;
            for (Thread t: threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // An interrupt while joining is only printed, and the loop moves on to the
                    // next thread.
                    e.printStackTrace();
                }
            }
            if (error != null) {
                throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
            }
        }

        /**
         * Worker loop: takes rows from the shared queue and passes them to its own writer until
         * stop is requested and the queue is empty.
         */
        private class WriterRunner implements Runnable {

            private final INmePerfTestDbWriter writer;
            private final ArrayBlockingQueue<Object[]> queue;

            public WriterRunner(INmePerfTestDbWriter writer, ArrayBlockingQueue<Object[]> queue) {
                this.writer = writer;
                this.queue = queue;
            }

            @Override
            public void run() {
                try {
                    // keep draining the queue after stop was requested
                    while (!stopping || !queue.isEmpty()) {
                        // The timed poll lets the loop notice stopping even when no rows arrive.
                        Object[] row = queue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        if (row != null) {
                            writer.insert(row);
                        }
                    }
                } catch (Throwable t) {
                    error = t;
                } finally {
                    try {
                        writer.close();
                    } catch (Throwable t) {
                        error = t;
                    }
                }
            }
        }
    }



    /**
     * For columns a, b and c on table T the result is INSERT INTO T (a, b, c) values (?, ?, ?).
     * There is one placeholder to start and one more for each further column.
     */
    private String createInsertStatement() {
        // INSERT INTO <table> (<column>,...) values (?, ...)

        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(name).append(" (");
        boolean first = true;
        for (NmePerfTestRecordType.NmePerfTestColumn column: columns) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(column.getName());
        }
        sb.append(") values (?");
        for (int i = 0; i < columns.size() - 1; i++) {
            sb.append(", ?");
        }
        sb.append(")");
        return sb.toString();
    }
}
