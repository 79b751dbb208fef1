/*
 * Reads and writes the rows of one VLDB table within a transaction, recording every change as new
 * rows rather than updating in place. An upsert appends a new row version stamped with a fresh xid
 * and the transaction id, and, if an old xid is given, also queues an (xid, xdtid) row in the
 * table's obs table. A delete queues only that obs row. Both kinds of write go through two
 * batchers that most read paths here flush first, so a query sees this accessor's pending writes.
 * Rows read back carry ctid and dtid values that the current visibility resolver checks one by
 * one, skipping rows it rejects.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.persistence.database.DbColInfo;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.persistence.database.DbJoinBuilder;
import com.garnolor.nme.persistence.database.DbStringLimiter;
import com.garnolor.nme.persistence.database.DbTableRecord;
import com.garnolor.nme.persistence.vldb.commands.VldbCommands;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Record data accessor of a VLDB table; reads are filtered by the transaction's visibility resolver.
 */
public class VldbTableAccessor implements INmeTableAccessor {

    /**
     * Fetch size used for selects expected to return much data; a value of zero or less leaves the
     * driver's default in place.
     */
    private static final int FIND_LARGE_PREFETCH = VldbPersistenceParameters.LARGE_PREFETCH;

    /**
     * Fetch size used for selects expected to return little data; a value of zero or less leaves
     * the driver's default in place.
     */
    private static final int FIND_SMALL_PREFETCH = VldbPersistenceParameters.SMALL_PREFETCH;

    /**
     * Maximum value of offset plus count in
     * {@link VldbTableAccessor#findList(NmeSearchParameters, long, int, NmeOrderDefinition)} up to which a small amount of data is expected
     */
    private static final long SMALL_DATA_CONSTRAINT = VldbPersistenceParameters.SMALL_DATA_THRESHOLD;


    /**
     * Number of writes after which the batches are flushed and the connection is committed; zero
     * or less turns this periodic commit off.
     */
    private static final long WRITE_COMMIT_SIZE = VldbPersistenceParameters.DATA_COMMIT_SIZE;

    /**
     * Row count per JDBC batch, passed to both write batchers.
     */
    private static final int WRITE_BATCH_SIZE = VldbPersistenceParameters.DATA_BATCH_SIZE;

    /**
     * Both the initial capacity of writtenRecordsXids and the counter value above which that list
     * is dropped.
     */
    private static final int LTC_XID_MEMORY_SIZE = VldbPersistenceParameters.LTC_XID_MEMORY_SIZE_TABLE;

    /**
     * Database connection of the transaction.
     */
    private IConnection conn;

    /**
     * Batched data insert.
     */
    private VldbGuardedStatementBatcher insertBatcher;

    /**
     * Batched inserts into the table's obs table of an (xid, xdtid) row, which tags an existing
     * row version with this transaction's id when it is replaced or deleted. Null for read-only
     * transactions.
     */
    private VldbGuardedStatementBatcher insertDeleteRowBatcher;

    /**
     * Truncates string values to their column size on write; null for read-only transactions,
     * which never write.
     */
    private final DbStringLimiter stringLimiter;

    private final VldbPersistentTable table;

    private final IVldbTransaction trans;

    /**
     * Transaction id written into every new row and every obs row.
     */
    private final long tid;

    /**
     * Column order here sets both the insert parameter order from index 3 and the read order after
     * the xid in makeRecord.
     */
    private final DbColInfo[] dataColumns;

    private final String pkColumnName;

    /**
     * Number of upserts and deletes so far; drives the periodic commit and the cap on
     * writtenRecordsXids.
     */
    private long recordsWritten;

    /**
     * Pairs of (replaced xid, new xid) for each write, with -1 on the missing side. The list is
     * set to null for good once the counter passes LTC_XID_MEMORY_SIZE, so afterwards only the
     * count is available.
     */
    private List<VldbTransaction.VldbXidPair> writtenRecordsXids;

    private final boolean readOnly;

    /**
     * Not final, because updateVisibility replaces it; every isVisible check uses whichever
     * resolver is current.
     */
    private VldbVisibilityResolver visibilityResolver;

    private final VldbCommands vldbCommands;

    /**
     * Takes the connection, id, read-only flag and resolver from the transaction once. Write state
     * is built only when the transaction can write, so the batchers stay null in read-only mode
     * and any write path must test readOnly first.
     */
    public VldbTableAccessor(IVldbTransaction trans, VldbPersistentTable table, VldbCommands vldbCommands) throws SQLException, NmeException {
        this.trans = trans;
        this.tid = trans.getTransactionId();
        this.conn = trans.getConnection();
        this.table = table;
        this.dataColumns = table.getDataColumns();
        this.pkColumnName = table.getPkColumn();

        this.readOnly = trans.isReadOnly();
        this.visibilityResolver = trans.getVisibilityResolver();
        this.vldbCommands = vldbCommands;

        // The table's collector separator is shared by both batchers.
        IVldbCollectorSeparationStrategy.ITableCollectorSeparator colSep = trans.getCollectorSeparationStrategy().getTableSeparator(table);
        if (!readOnly) {
            writtenRecordsXids = new ArrayList<>(LTC_XID_MEMORY_SIZE);
            stringLimiter = new DbStringLimiter(table.getFullName());
            insertBatcher = new VldbGuardedStatementBatcher(conn, colSep, WRITE_BATCH_SIZE, table.getInsertSql()) {

                @Override
                protected void setParameters(PreparedStatement ps, Object pk, long xid, Map<String, Object> dataMap) throws SQLException {
                    // Insert parameters are laid out as xid at 1, tid at 2, then the data columns
                    // from 3 in dataColumns order.
                    DbHelper.setParameter(ps, 1, EntityColumnType.LONG_INT, xid);
                    DbHelper.setParameter(ps, 2, EntityColumnType.LONG_INT, tid);
                    setDataParameters(ps, 3, pk, dataMap);
                }
            };
            // This batcher uses the two-argument enlist, where the enlisted key is the old xid and
            // the data map is ignored.
            insertDeleteRowBatcher = new VldbGuardedStatementBatcher(conn, colSep, WRITE_BATCH_SIZE, "insert into " + table.getFullObsName() + "(xid, xdtid) values (?, ?)") {
                @Override
                protected void setParameters(PreparedStatement st, Object xid, Map<String, Object> dataMap) throws SQLException {
                    DbHelper.setParameter(st, 1, EntityColumnType.LONG_INT, (Long) xid);
                    DbHelper.setParameter(st, 2, EntityColumnType.LONG_INT, tid);
                }
            };
        } else {
            stringLimiter = null;
        }

    }

    /**
     * Queued writes are flushed and committed before the resolver is swapped, so everything
     * written under the old resolver is in the database before reads start using the new one. If
     * the flush or commit fails, the old resolver stays in place.
     */
    public void updateVisibility(VldbVisibilityResolver visibilityResolver) throws NmeException {
        try {
            flushChanges();
            conn.commitTransaction();
        } catch (SQLException e) {
            throw new NmeException(e);
        }
        this.visibilityResolver = visibilityResolver;
    }

    VldbCommands getCommands() {
        return vldbCommands;
    }

    /**
     * The list handed out may be null if too many records were written; the count is always exact.
     */
    VldbTransaction.VldbXidPairList getWrittenRecordsXids() {
        return new VldbTransaction.VldbXidPairList(recordsWritten, writtenRecordsXids);
    }

    VldbPersistentTable getTable() {
        return table;
    }

    /**
     * Binds every data column starting at the given parameter index. A non-null pk overrides the
     * map's value for the pk column. Strings are truncated only when the column has a positive
     * maxSize. Example: with offset 3 and columns (id, name), id goes to parameter 3 and name to
     * parameter 4.
     */
    private void setDataParameters(PreparedStatement ps, int offset, Object pk, Map<String, Object> dataMap) throws SQLException {
        for (int i = 0; i < dataColumns.length; i++) {
            DbColInfo ci = dataColumns[i];
            Object value = (pk != null && ci.name.equals(pkColumnName)) ? pk : dataMap.get(ci.name);
            if (ci.dataType == EntityColumnType.STRING && value != null && ci.maxSize > 0) {
                value = stringLimiter.limitString(ci, value);
            }
            DbHelper.setParameter(ps, offset + i, ci.dataType, value);
        }
    }

    /**
     * A null query becomes an empty map. Pending writes are flushed first so the list's SQL sees
     * them. Each list gets its own in-list table name for the column and a fresh id from the
     * transaction.
     */
    @Override
    public INmeOrderedInList<INmeTableRecord> createOrderedInList(String columnName, Map<String, Object> query,
                                                                  INmeSqlSelect joinSql) throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        flushChanges();
        String inLTable = table.getInLTableName(columnName);
        return new VldbOrderedInList(conn, this, columnName, inLTable, table, query, trans.nextId(), joinSql);
    }

    /**
     * Same setup as the ordered list. Records are built with the full data-column select and
     * makeRecord, with the xid expected at the index the list passes in.
     */
    @Override
    public INmeUnorderedInList<INmeTableRecord> createUnorderedInList(String columnName, Map<String, Object> query) throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        flushChanges();
        String inLTable = table.getInLTableName(columnName);
        return new VldbUnorderedInList<INmeTableRecord>(conn, this, columnName, inLTable, table, query, trans.nextId()) {

            @Override
            protected String getSelectColumns() {
                return VldbTableAccessor.this.table.getSelectColumns();
            }

            @Override
            protected INmeTableRecord convert(ResultSet rs, int index) throws SQLException {
                return VldbTableAccessor.this.makeRecord(rs, index);
            }

        };
    }

    /**
     * Projects only the requested output columns into plain maps instead of table records.
     */
    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, Map<String, Object> query, Collection<String> outputColumns) throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        flushChanges();
        String inLTable = table.getInLTableName(columnName);
        return new UnorderedColumnInList(conn, this, columnName, inLTable, table, query, outputColumns, trans.nextId());
    }

    /**
     * Unordered in-list that returns only the chosen columns as maps keyed by column name.
     */
    private class UnorderedColumnInList extends VldbUnorderedInList<Map<String, Object>> {

        private String[] selectColumns;
        private EntityColumnType[] selectColumnTypes;

        /**
         * Resolves every column type up front, so a bad column name fails at creation rather than
         * while reading results.
         */
        public UnorderedColumnInList(final IConnection conn, final VldbTableAccessor acc, final String keyName, final String inLTable, final VldbPersistentTable table,
                                     final Map<String, Object> query, final Collection<String> selectColumns, final long listId) throws NmeException {
            super(conn, acc, keyName, inLTable, table, query, listId);
            this.selectColumns = selectColumns.toArray(new String[selectColumns.size()]);
            this.selectColumnTypes = new EntityColumnType[this.selectColumns.length];
            for (int i = 0; i < selectColumnTypes.length; i++) {
                final String colName = this.selectColumns[i];
                final EntityColumnType colType = table.getColumnType(colName);
                if (colType == null) {
                    throw new NmeExecutionException("Column \"{0}\" does not exist", new Object[]{colName});
                }
                this.selectColumnTypes[i] = colType;
            }
        }

        /**
         * Reads the chosen columns from consecutive indexes starting at index, in the same order
         * getSelectColumns lists them.
         */
        @Override
        protected Map<String, Object> convert(ResultSet rs, int index) throws SQLException {
            final Map<String, Object> ret = new HashMap<>();
            for (int i = 0; i < selectColumns.length; i++) {
                final Object value = DbHelper.getValue(rs, index + i, selectColumnTypes[i]);
                ret.put(selectColumns[i], value);
            }
            return ret;
        }

        /**
         * Example: columns a and b produce "d.a, d.b".
         */
        @Override
        protected String getSelectColumns() {
            return "d." + StringUtil.join(selectColumns, ", d.");
        }
    }


    /**
     * Builds a select list of d.xid followed by d.<column> for each output column, resolving each
     * type so the reader knows how to decode it. An unknown column throws before any SQL runs. The
     * caller must dispose the result to close the statement.
     */
    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, final NmeOrderDefinition orderBy)
            throws NmeException {
        final String[] columnNames = new String[outputColumns.size()];
        final EntityColumnType[] columnTypes = new EntityColumnType[columnNames.length];

        final StringBuilder selectColumnsSb = new StringBuilder("d.xid");
        final Iterator<String> it = outputColumns.iterator();
        for (int i = 0; i < columnNames.length; i++) {
            final String name = it.next();
            columnNames[i] = name;
            columnTypes[i] = table.getColumnType(name);
            if (columnTypes[i] == null) {
                throw new IllegalStateException("Column '" + name + "' not found");
            }
            selectColumnsSb.append(", ").append("d.").append(name);
        }

        final ResultSetAndPreparedStatement rsps = findResultSet(params, orderBy, selectColumnsSb.toString(), dataSize);
        return new ColumnFindResult(rsps.getRs(), rsps.getPs(), columnNames, columnTypes, this);
    }


    /**
     * A null or other size sets no fetch size; SMALL and LARGE each apply their own constant only
     * when it is positive.
     */
    private void customizeSelectStatement(PreparedStatement ps, ExpectedDataSize dataSize) throws SQLException {
        if (dataSize == ExpectedDataSize.LARGE && FIND_LARGE_PREFETCH > 0) {
            ps.setFetchSize(FIND_LARGE_PREFETCH);
        }
        if (dataSize == ExpectedDataSize.SMALL && FIND_SMALL_PREFETCH > 0) {
            ps.setFetchSize(FIND_SMALL_PREFETCH);
        }
    }


    /**
     * An exact count prepares the transaction for a visibility condition and passes the resolver
     * into the SQL. A non-exact count passes null and skips that preparation. The first row's
     * first column is read as the count.
     */
    @Override
    public long count(NmeSearchParameters params, boolean exact) throws NmeException {
        try {
            flushChanges();
            if (exact) {
                trans.prepareForVisibilityCondition();
            }
            String sql = vldbCommands.buildCount(table, params, exact ? visibilityResolver : null);
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                customizeSelectStatement(ps, ExpectedDataSize.SMALL);
                setupSearchParameters(ps, params, 1);
                ResultSet rs = ps.executeQuery();
                rs.next();
                return rs.getLong(1);
            } finally {
                SqlUtils.safeStatementClose(ps);
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, ExpectedDataSize dataSize) throws NmeException {
        return find(params, (NmeOrderDefinition) null, dataSize);
    }


    /**
     * Selects all data columns and wraps the open cursor in a FindResult that filters by
     * visibility.
     */
    private INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, NmeOrderDefinition orderBy, ExpectedDataSize dataSize) throws NmeException {
        final ResultSetAndPreparedStatement rsps = findResultSet(params, orderBy, table.getSelectColumns(), dataSize);
        return makeRsIterable(rsps.getRs(), rsps.getPs());
    }


    /**
     * Ownership of the statement passes to the returned pair only after executeQuery succeeds; any
     * earlier failure closes it here. The caller then has to close both the result set and the
     * statement. No resolver is passed to buildFind, so visibility is checked in Java as rows are
     * read.
     */
    ResultSetAndPreparedStatement findResultSet(NmeSearchParameters params, NmeOrderDefinition orderBy, String selectColumns, ExpectedDataSize dataSize) throws NmeException {
        try {
            flushChanges();
            String sql = vldbCommands.buildFind(table, selectColumns, params, orderBy, dataSize, null);
            PreparedStatement ps = conn.prepareStatement(sql);
            boolean ok = false;
            try {
                customizeSelectStatement(ps, dataSize);
                setupSearchParameters(ps, params, 1);
                ResultSet rs = ps.executeQuery();
                ok = true;
                return new ResultSetAndPreparedStatement(rs, ps);
            } finally {
                if (!ok) {
                    SqlUtils.safeStatementClose(ps);
                }
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * The returned iterable owns both rs and ps and closes them on dispose.
     */
    public INmeDisposableIterable<INmeTableRecord> makeRsIterable(ResultSet rs, PreparedStatement ps) {
        return new FindResult(rs, ps, this);
    }

    /**
     * Plain holder so findResultSet can return the open result set together with the statement
     * that must be closed after it.
     */
    public static class ResultSetAndPreparedStatement {

        private final ResultSet rs;
        private final PreparedStatement ps;

        public ResultSetAndPreparedStatement(final ResultSet rs, final PreparedStatement ps) {
            this.rs = rs;
            this.ps = ps;
        }

        public ResultSet getRs() {
            return rs;
        }

        public PreparedStatement getPs() {
            return ps;
        }
    }

    /**
     * Iterates a result set whose columns 1 and 2 hold ctid and dtid and whose record data starts
     * at column 3. Every iterator() call shares the same cursor, so a second iterator continues
     * where the first stopped rather than starting over.
     */
    private static abstract class AbstractFindResult implements INmeDisposableIterable<INmeTableRecord> {

        private final ResultSet delegate;
        private final PreparedStatement ps;
        protected final VldbTableAccessor acc;

        public AbstractFindResult(ResultSet rs, PreparedStatement ps, VldbTableAccessor acc) {
            this.delegate = rs;
            this.ps = ps;
            this.acc = acc;
        }

        protected abstract INmeTableRecord buildRecord(ResultSet rs, int offset) throws SQLException;

        /**
         * Closes the result set before its statement. Call this once iteration is done or
         * abandoned.
         */
        @Override
        public void dispose() {
            SqlUtils.safeResultSetClose(delegate);
            SqlUtils.safeStatementClose(ps);
        }

        @Override
        public Iterator<INmeTableRecord> iterator() {
            return new AbstractLazyIterator<INmeTableRecord>() {

                @Override
                protected INmeTableRecord loadNextElement() {

                    // Skips rows the resolver rejects and returns null once the cursor runs out.
                    // SQLException is wrapped because the lazy iterator cannot throw checked
                    // exceptions.
                    try {
                        while (true) {
                            if (!delegate.next()) {
                                return null;
                            }

                            Long ctid = (Long) DbHelper.getValue(delegate, 1, EntityColumnType.LONG_INT);
                            Long dtid = (Long) DbHelper.getValue(delegate, 2, EntityColumnType.LONG_INT);
                            if (acc.isVisible(ctid, dtid)) {
                                return buildRecord(delegate, 3);
                            }
                        }
                    } catch (SQLException e) {
                        throw new WrappingRuntimeException(e);
                    }
                }
            };
        }
    }

    /**
     * Builds full-table records with makeRecord, reading from column 3 onward.
     */
    private static class FindResult extends AbstractFindResult {

        public FindResult(ResultSet rs, PreparedStatement ps, VldbTableAccessor acc) {
            super(rs, ps, acc);
        }

        @Override
        public INmeTableRecord buildRecord(final ResultSet rs, final int offset) throws SQLException {
            return acc.makeRecord(rs, 3);
        }
    }


    /**
     * Builds records holding only the requested columns, in the order used by the select list
     * built in the column find.
     */
    private static class ColumnFindResult extends AbstractFindResult {

        private final String[] columnNames;

        private final EntityColumnType[] columnTypes;

        public ColumnFindResult(final ResultSet rs, final PreparedStatement ps, final String[] columnNames, final EntityColumnType[] columnTypes, final VldbTableAccessor acc) {
            super(rs, ps, acc);
            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
        }

        /**
         * Reads the xid at offset and the named columns right after it. Example: with offset 3 and
         * columns a and b, the xid is column 3, a is 4 and b is 5.
         */
        @Override
        public INmeTableRecord buildRecord(final ResultSet rs, final int offset) throws SQLException {
            final Long xid = (Long) DbHelper.getValue(rs, offset, EntityColumnType.LONG_INT);
            if (xid == null) {
                throw new IllegalStateException("Null XID read from database");
            }

            final Map<String, Object> ret = new HashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                final String name = columnNames[i];
                final EntityColumnType type = columnTypes[i];
                ret.put(name, DbHelper.getValue(rs, offset + i + 1, type));
            }

            return new DbTableRecord(xid, ret);
        }
    }

    /**
     * Reads a full record using every data column of the table.
     */
    public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
        return makeRecord(rs, offset, dataColumns);
    }

    /**
     * Reads the xid at offset, then one column per colInfo in order. Example: offset 3 with two
     * columns reads the xid from 3 and the data from 4 and 5. A null xid throws rather than
     * yielding a record without identity.
     */
    public INmeTableRecord makeRecord(final ResultSet rs, int offset, final DbColInfo[] colInfos) throws SQLException {
        Long xid = (Long) DbHelper.getValue(rs, offset++, EntityColumnType.LONG_INT);
        if (xid == null) {
            throw new IllegalStateException("Null XID read from database");
        }
        Map<String, Object> ret = new HashMap<>();
        for (int i = 0; i < colInfos.length; i++) {
            DbColInfo colInfo = colInfos[i];
            ret.put(colInfo.name, DbHelper.getValue(rs, offset++, colInfo.dataType));
        }
        return new DbTableRecord(xid, ret);
    }


    /**
     * The expected size is SMALL when offset plus count is at or below the threshold. Example:
     * offset 100 with count 50 gives 150, which is compared to SMALL_DATA_CONSTRAINT. The iterable
     * and the window are handed to DbHelper.toListWithDispose.
     */
    @Override
    public Collection<INmeTableRecord> findListLeftJoin(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy, INmeSqlSelect leftJoin) throws NmeException {
        final boolean smallData = (offset + count) <= SMALL_DATA_CONSTRAINT;
        final ExpectedDataSize expSize = smallData ? ExpectedDataSize.SMALL : ExpectedDataSize.LARGE;

        final INmeDisposableIterable<INmeTableRecord> iterable = findLeftJoin(params, null, expSize, leftJoin, orderBy);
        return DbHelper.toListWithDispose(iterable, offset, count);
    }

    /**
     * Without output columns, runs the full select through a join builder. The select carries no
     * visibility condition in its SQL, so its makeRecord filters rows instead, and the order is
     * set on the builder rather than on the main select. With output columns, the call goes to the
     * column find.
     */
    @Override
    public INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, INmeSqlSelect leftJoin, NmeOrderDefinition orderBy)
            throws NmeException {
        if (outputColumns == null) {
            final INmeSqlSelect mainSql = createSqlSelect(params, outputColumns, dataSize, false, null);
            DbJoinBuilder builder = new DbJoinBuilder(mainSql);
            builder.setMainOrderBy(orderBy);
            if (leftJoin != null) {
                builder.addJoin(leftJoin);
            }
            return builder.execute(conn);

        } else {
            return find(params, outputColumns, dataSize, orderBy);
        }
    }

    @Override
    public INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize) {
        return createSqlSelect(params, outputColumns, dataSize, true, null);
    }

    /**
     * The column count is the data columns plus three leading columns read as ctid, dtid and xid.
     */
    private INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, boolean addVisibilityCondition, NmeOrderDefinition orderBy) {
        return new INmeSqlSelect() {

            @Override
            public int getColumnCount() {
                return dataColumns.length + 3;
            }

            @Override
            public String getPkColumn() {
                return pkColumnName;
            }

            @Override
            public String getSelectStatement() {
                return makeSelectStatement(params, orderBy, addVisibilityCondition);
            }

            @Override
            public void flushChanges() throws NmeException {
                VldbTableAccessor.this.flushChanges();
            }

            @Override
            public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                return setupSearchParameters(ps, params, offset);
            }

            // Reads ctid, dtid and xid from three consecutive indexes, then passes the xid index
            // to the accessor's makeRecord. Example: offset 5 reads ctid at 5, dtid at 6 and xid
            // at 7, with data from 8. A null xid or an invisible row gives null rather than an
            // exception.
            @Override
            public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                Long ctid = (Long) DbHelper.getValue(rs, offset++, EntityColumnType.LONG_INT);
                Long dtid = (Long) DbHelper.getValue(rs, offset++, EntityColumnType.LONG_INT);
                Long xid = (Long) DbHelper.getValue(rs, offset, EntityColumnType.LONG_INT);
                if (xid != null && isVisible(ctid, dtid)) {
                    return VldbTableAccessor.this.makeRecord(rs, offset);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * When a visibility condition is requested, the transaction is prepared first and the current
     * resolver goes into the SQL. The expected size is always SMALL here.
     */
    private String makeSelectStatement(NmeSearchParameters params, NmeOrderDefinition orderBy, boolean addVisibilityCondition) {
        if (addVisibilityCondition) {
            trans.prepareForVisibilityCondition();
        }
        return vldbCommands.buildFind(table, table.getSelectColumns(), params, orderBy, ExpectedDataSize.SMALL, addVisibilityCondition ? visibilityResolver : null);
    }

    /**
     * The inserts are flushed before the obs rows. This does nothing for read-only transactions,
     * where both batchers are null.
     */
    @Override
    public void flushChanges() throws NmeException {
        try {
            if (!readOnly) {
                insertBatcher.flush();
                insertDeleteRowBatcher.flush();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Scans rows in database order and returns the first one the resolver accepts, or null if
     * there is none. The result set and statement are closed on every path.
     */
    @Override
    public INmeTableRecord findFirst(final NmeSearchParameters params) throws NmeException {
        try {
            flushChanges();
            String sql = vldbCommands.buildFind(table, table.getSelectColumns(), params, null, ExpectedDataSize.SMALL, null);
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                customizeSelectStatement(ps, ExpectedDataSize.SMALL);
                setupSearchParameters(ps, params, 1);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        Long ctid = (Long) DbHelper.getValue(rs, 1, EntityColumnType.LONG_INT);
                        Long dtid = (Long) DbHelper.getValue(rs, 2, EntityColumnType.LONG_INT);
                        if (isVisible(ctid, dtid)) {
                            return makeRecord(rs, 3);
                        }
                    }
                    return null;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * When the commands do not use binding, no parameters are set and 0 is returned. Otherwise
     * DbHelper binds the search values from offset, looking up each column's type on the table.
     */
    private int setupSearchParameters(PreparedStatement ps, final NmeSearchParameters params, int offset) throws SQLException {
        if (!vldbCommands.isBinding()) {
            return 0;
        }
        return DbHelper.setupSearchParameters(ps, params, offset, table::getColumnType);
    }


    /**
     * The expected size is chosen from offset plus count against SMALL_DATA_CONSTRAINT, just as in
     * findListLeftJoin, and the order is applied in the SQL.
     */
    @Override
    public Collection<INmeTableRecord> findList(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        final boolean smallData = (offset + count) <= SMALL_DATA_CONSTRAINT;
        final ExpectedDataSize expSize = smallData ? ExpectedDataSize.SMALL : ExpectedDataSize.LARGE;

        final INmeDisposableIterable<INmeTableRecord> iterable = find(params, orderBy, expSize);
        return DbHelper.toListWithDispose(iterable, offset, count);
    }

    /**
     * A non-null _xid must be a Long; its row version gets an obs row, and the new version gets a
     * fresh xid from the transaction. A null _xid is recorded as -1 in the xid pair.
     */
    @Override
    public void upsertRecord(Object _xid, Object pk, Map<String, Object> dataMap) throws NmeException {
        if (readOnly) {
            throw new IllegalStateException("Transaction is read-only!");
        }
        try {
            long xid = -1;
            if (_xid != null) {
                xid = (Long) _xid;
                insertDeleteRowBatcher.enlist(xid, null);
            }
            long newXid = trans.nextId();
            insertBatcher.enlist(pk, newXid, dataMap);
            if (writtenRecordsXids != null) {
                // Pairs are kept while the counter is at or below the limit. After that the list
                // becomes null and is never rebuilt.
                if (recordsWritten <= LTC_XID_MEMORY_SIZE) {
                    writtenRecordsXids.add(new VldbTransaction.VldbXidPair(xid, newXid));
                } else {
                    writtenRecordsXids = null;
                }
            }
            recordsWritten++;
            // Example: with a commit size of 1000, the 1000th, 2000th and later writes flush both
            // batches and commit the connection in the middle of the work.
            if (WRITE_COMMIT_SIZE > 0 && recordsWritten % WRITE_COMMIT_SIZE == 0) {
                flushChanges();
                conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * _xid must be a non-null Long, since it is unboxed; a null _xid throws NullPointerException.
     * Only an obs row is queued, and the pair records -1 as the new xid.
     */
    @Override
    public void deleteRecord(Object _xid, Object pk) throws NmeException {
        if (readOnly) {
            throw new IllegalStateException("Transaction is read-only!");
        }
        try {
            long xid = (Long) _xid;
            insertDeleteRowBatcher.enlist(xid, null);

            if (writtenRecordsXids != null) {
                if (recordsWritten <= LTC_XID_MEMORY_SIZE) {
                    writtenRecordsXids.add(new VldbTransaction.VldbXidPair(xid, -1));
                } else {
                    writtenRecordsXids = null;
                }
            }
            recordsWritten++;
            if (WRITE_COMMIT_SIZE > 0 && recordsWritten % WRITE_COMMIT_SIZE == 0) {
                flushChanges();
                conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Checks against the resolver in effect now, which updateVisibility may have replaced.
     */
    public boolean isVisible(Long ctid, Long dtid) {
        return visibilityResolver.isVisible(ctid, dtid);
    }

    /**
     * Releases both batchers and then finishes the string limiter; for read-only transactions
     * nothing is done.
     */
    public void dispose() throws NmeException {
        try {
            if (!readOnly) {
                insertBatcher.dispose();
                insertDeleteRowBatcher.dispose();
                stringLimiter.finish();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }
}
