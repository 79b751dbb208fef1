/*
 * Reads and writes the rows of one persistent table over the transaction's connection.
 * upsertRecord and deleteRecord do not run SQL right away: they queue rows in three statement
 * batchers (insert, update, delete). count, find, findFirst and the in-list factories call
 * flushChanges first, so their queries see pending writes. Queries are built as "SELECT cols FROM
 * table d [WHERE ...] [ORDER BY ...]", and search parameters are bound in the same order as the
 * WHERE placeholders. Result rows become DbTableRecord objects keyed by the simulated "xid"
 * column, or by the fixed XID_ONE when the table has no simulated PK.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.StringUtil;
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link INmeTableAccessor} for persistent tables on database.
 */
public class DbTableAccessor implements INmeTableAccessor {

    /**
     * dummy xid value used when the table has no simulated PK
     */
    static final Long XID_ONE = Long.valueOf(1L);

    /**
     * Limit on small data: when a search is known to return less than this amount of records
     * (for example when paging), a different expected data size is used.
     */
    private static final long SMALL_DATA_CONSTRAINT = DbPersistenceParameters.SMALL_DATA_THRESHOLD;

    /**
     * Number of records after which to commit.
     */
    private static final long COMMIT_SIZE = DbPersistenceParameters.DATA_COMMIT_SIZE;

    /**
     * Number of records to write in one batch.
     */
    private static final int BATCH_SIZE = DbPersistenceParameters.DATA_BATCH_SIZE;

    /**
     * Connection from the transaction, shared by all three batchers, every query and the in-lists
     * created here.
     */
    private IConnection conn;
    /**
     * Each batcher is bound to one SQL statement from the table and fills parameters through the
     * anonymous overrides set up in the constructor.
     */
    private DbStatementBatcher insertBatcher;
    private DbStatementBatcher updateBatcher;
    private DbStatementBatcher deleteBatcher;

    private final DbStringLimiter stringLimiter;

    private final DbPersistentTable table;

    private final DbTransaction trans;

    private final DbColInfo[] dataColumns;

    private final String pkColumnName;
    private final EntityColumnType pkColumnType;

    /**
     * Counts queued upserts and deletes together over the accessor's lifetime; each time it
     * reaches a multiple of COMMIT_SIZE, pending batches are flushed and the connection commits.
     */
    private long recordsWritten;

    /**
     * Taken from the transaction once at construction; upsertRecord and deleteRecord check it
     * before queuing anything.
     */
    private final boolean readOnly;

    public DbTableAccessor(DbTransaction trans, DbPersistentTable table) throws SQLException {
        this.trans = trans;
        this.conn = trans.getConnection();
        this.table = table;
        this.dataColumns = table.getDataColumns();
        this.pkColumnName = table.getPkColumn();
        this.pkColumnType = table.getColumnType(this.pkColumnName);
        this.readOnly = trans.isReadOnly();
        this.stringLimiter = new DbStringLimiter(table.getFullName());

        // Insert binds every data column, the PK included, in dataColumns order starting at index
        // 1.
        this.insertBatcher = new DbStatementBatcher(this.conn, BATCH_SIZE, table.getInsertSql()) {
            @Override
            protected void setParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap) throws SQLException {
                setDataParameters(ps, pk, dataMap, true);
            }
        };
        // Update binds the non-PK data columns first, then the PK at the next free index returned
        // by setDataParameters.
        this.updateBatcher = new DbStatementBatcher(this.conn, BATCH_SIZE, table.getUpdateSql()) {
            @Override
            protected void setParameters(PreparedStatement st, Object pk, Map<String, Object> dataMap) throws SQLException {
                int off = setDataParameters(st, pk, dataMap, false);
                // With no PK column type, no key parameter is bound, so the statement gets only
                // the data columns.
                if (pkColumnType != null) {
                    DbHelper.setParameter(st, off, pkColumnType, pk);
                }
            }
        };
        // Delete binds only the key at index 1; dataMap is ignored, which is why deleteRecord
        // enlists null.
        this.deleteBatcher = new DbStatementBatcher(this.conn, BATCH_SIZE, table.getDeleteSql()) {
            @Override
            protected void setParameters(PreparedStatement st, Object pk, Map<String, Object> dataMap) throws SQLException {
                if (pkColumnType != null) {
                    DbHelper.setParameter(st, 1, pkColumnType, pk);
                }
            }
        };
    }

    private int setDataParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap, boolean all) throws SQLException {
        return setDataParameters(ps, pk, dataMap, all, this.dataColumns);
    }

    /**
     * Binds colInfos in array order from index 1 and returns the next free index. Example with
     * columns [id, name, age] and PK id: all=true binds id=1, name=2, age=3 and returns 4;
     * all=false skips id, binds name=1, age=2 and returns 3, where the update binder puts the PK.
     */
    private int setDataParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap, boolean all,
            DbColInfo[] colInfos) throws SQLException {
        int off = 1;
        for (int i = 0; i < colInfos.length; i++) {
            DbColInfo ci = colInfos[i];
            Object value;
            if (ci.name.equals(this.pkColumnName)) {
                if (!all) {
                    continue;
                }
                // A non-null pk argument wins over the value in dataMap, so a generated key
                // replaces whatever the caller passed in the map.
                value = pk != null ? pk : dataMap.get(ci.name);
            } else {
                value = dataMap.get(ci.name);
            }
            // Only non-null strings in columns with a positive maxSize go through the limiter; all
            // other values are bound as they are.
            if (ci.dataType == EntityColumnType.STRING && value != null && ci.maxSize > 0) {
                value = stringLimiter.limitString(ci, value);
            }
            DbHelper.setParameter(ps, off++, ci.dataType, value);
        }
        return off;
    }

    @Override
    public INmeOrderedInList<INmeTableRecord> createOrderedInList(String columnName, Map<String, Object> query, INmeSqlSelect joinSql)
            throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        // Flushing before building the list lets the list's queries see rows that are still queued
        // in the batchers.
        this.flushChanges();
        String inLTable = this.table.getInLTableName(columnName);
        EntityColumnType type = this.table.getColumnType(columnName);
        try {
            // Each in-list gets a fresh id from the transaction, along with the key column's type
            // and the optional join select.
            return new DbOrderedInList(this.conn, this, columnName, inLTable, type, this.table, query, this.trans.nextId(), joinSql);
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeUnorderedInList<INmeTableRecord> createUnorderedInList(String columnName, Map<String, Object> query) throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        this.flushChanges();
        String inLTable = this.table.getInLTableName(columnName);
        try {
            return new DbUnorderedInList<INmeTableRecord>(this.conn, this, columnName, inLTable, this.table, query, this.trans.nextId()) {
                @Override
                protected String getSelectColumns() {
                    return DbTableAccessor.this.table.getSelectColumns();
                }

                @Override
                protected INmeTableRecord convert(ResultSet rs, int index) throws SQLException {
                    return DbTableAccessor.this.makeRecord(rs, index);
                }
            };
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, Map<String, Object> query,
            Collection<String> outputColumns) throws NmeException {
        if (query == null) {
            query = Collections.emptyMap();
        }
        this.flushChanges();
        String inLTable = this.table.getInLTableName(columnName);
        try {
            return new UnorderedColumnInList(this.conn, this, columnName, inLTable, this.table, query, outputColumns, this.trans.nextId());
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public long count(NmeSearchParameters params, boolean exact) throws NmeException {

        try {
            this.flushChanges();
            String sql = this.makeSelectStatement(params, null);
            // The regular select is wrapped as a subquery with alias c, so the WHERE clause and
            // its parameter order stay the same as in find.
            sql = "SELECT COUNT(*) FROM (" + sql + ") c";
            PreparedStatement ps = this.conn.prepareStatement(sql);
            try {
                this.setupSearchParameters(ps, params, 1);
                ResultSet rs = ps.executeQuery();
                // COUNT(*) with no GROUP BY always yields exactly one row, so the row is read
                // without checking next().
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
     * On success, ownership of ps and its result set passes to the returned iterable, so ps is
     * closed here only when binding or execution fails and ok is still false.
     */
    private INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, NmeOrderDefinition orderBy,
            ExpectedDataSize dataSize) throws NmeException {
        try {
            this.flushChanges();
            String sql = this.makeSelectStatement(params, orderBy);
            PreparedStatement ps = this.conn.prepareStatement(sql);
            boolean ok = false;
            try {
                this.setupSearchParameters(ps, params, 1);
                ResultSet rs = ps.executeQuery();
                ok = true;
                return this.makeRsIterable(rs, ps);
            } finally {
                if (!ok) {
                    SqlUtils.safeStatementClose(ps);
                }
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> outputColumns,
            ExpectedDataSize dataSize, NmeOrderDefinition orderBy) throws NmeException {
        return this.find(params, orderBy, dataSize);
    }

    @Override
    public Collection<INmeTableRecord> findListLeftJoin(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy,
            INmeSqlSelect leftJoin) throws NmeException {
        // Inclusive bound: with offset 20 and count 10 the sum is 30, which counts as SMALL when
        // SMALL_DATA_CONSTRAINT is 30 or more.
        boolean smallData = offset + count <= SMALL_DATA_CONSTRAINT;
        ExpectedDataSize expSize = smallData ? ExpectedDataSize.SMALL : ExpectedDataSize.LARGE;
        INmeDisposableIterable<INmeTableRecord> iterable = this.findLeftJoin(params, null, expSize, leftJoin, orderBy);
        // The offset and count go to DbHelper.toListWithDispose, which takes the page from the
        // iterable.
        return DbHelper.toListWithDispose(iterable, offset, count);
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> outputColumns,
            ExpectedDataSize dataSize, INmeSqlSelect leftJoin, NmeOrderDefinition orderBy) throws NmeException {
        INmeSqlSelect mainSql = this.createSqlSelectInternal(params, null);
        DbJoinBuilder builder = new DbJoinBuilder(mainSql);
        builder.setMainOrderBy(orderBy);
        if (leftJoin != null) {
            builder.addJoin(leftJoin);
        }
        return builder.execute(this.conn);
    }

    @Override
    public INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize) {
        return createSqlSelectInternal(params, null);
    }

    /**
     * Wraps this table's query as an INmeSqlSelect so it can be nested in larger statements. The
     * SQL is rebuilt from params and orderBy on each getSelectStatement call, and parameters are
     * bound from the offset the caller passes.
     */
    private INmeSqlSelect createSqlSelectInternal(NmeSearchParameters params, NmeOrderDefinition orderBy) {
        return new INmeSqlSelect() {

            @Override
            public int getColumnCount() {
                return dataColumns.length;
            }

            @Override
            public String getPkColumn() {
                return pkColumnName;
            }

            @Override
            public String getSelectStatement() {
                return makeSelectStatement(params, orderBy);
            }

            @Override
            public void flushChanges() throws NmeException {
                DbTableAccessor.this.flushChanges();
            }

            @Override
            public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                return setupSearchParameters(ps, params, offset);
            }

            @Override
            public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                return DbTableAccessor.this.makeRecord(rs, offset);
            }
        };
    }

    /**
     * Rows are read from column 1, matching the column order of makeSelectStatement.
     */
    INmeDisposableIterable<INmeTableRecord> makeRsIterable(ResultSet rs, PreparedStatement ps) {
        return new DbFindResult<>(rs, ps, (r) -> this.makeRecord(r, 1));
    }

    public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
        return this.makeRecord(rs, offset, this.dataColumns);
    }

    /**
     * Reads colInfos.length columns, column i at offset + i, so the order must match
     * table.getSelectColumns(); with offset 1, the first data column is read at index 1. With a
     * simulated PK, the "xid" entry is taken out of the value map and becomes the record's key; a
     * null value there throws IllegalStateException. Otherwise every record shares XID_ONE.
     */
    private INmeTableRecord makeRecord(ResultSet rs, int offset, DbColInfo[] colInfos) throws SQLException {
        Map<String, Object> ret = new HashMap<>();

        for (int i = 0; i < colInfos.length; i++) {
            DbColInfo ci = colInfos[i];
            ret.put(ci.name, DbHelper.getValue(rs, offset + i, ci.dataType));
        }

        if (this.table.hasSimulatedPk()) {
            Long pkInXid = (Long) ret.remove("xid");
            if (pkInXid == null) {
                throw new IllegalStateException("Null simulated PK read from database");
            }
            return new DbTableRecord(pkInXid, ret);
        } else {
            return new DbTableRecord(XID_ONE, ret);
        }
    }

    /**
     * The table is aliased "d". A WHERE clause is added only when params is non-null and has at
     * least one entry; its placeholders must then be bound in the same order by
     * setupSearchParameters. The order column and sort text are appended as they are.
     */
    private String makeSelectStatement(NmeSearchParameters params, NmeOrderDefinition orderBy) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(this.table.getSelectColumns());
        sql.append(" FROM ").append(this.table.getFullName()).append(" d");
        if (params != null && params.count() > 0) {
            sql.append(" WHERE ");
            DbHelper.addWhereParameters(params, sql);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
        }

        return sql.toString();
    }

    @Override
    public void flushChanges() throws NmeException {

        try {
            this.insertBatcher.flush();
            this.updateBatcher.flush();
            this.deleteBatcher.flush();
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeTableRecord findFirst(NmeSearchParameters params) throws NmeException {
        try {
            this.flushChanges();
            String sql = this.makeSelectStatement(params, null);
            PreparedStatement ps = this.conn.prepareStatement(sql);
            try {
                this.setupSearchParameters(ps, params, 1);

                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) {
                        return null;
                    }
                    return this.makeRecord(rs, 1);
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

    private int setupSearchParameters(PreparedStatement ps, NmeSearchParameters params, int offset) throws SQLException {
        // The type of each search column is looked up on the table by name when its parameter is
        // bound.
        return DbHelper.setupSearchParameters(ps, params, offset, this.table::getColumnType);
    }

    @Override
    public Collection<INmeTableRecord> findList(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy)
            throws NmeException {
        // Strict bound here: a sum equal to SMALL_DATA_CONSTRAINT already counts as LARGE.
        boolean smallData = offset + count < SMALL_DATA_CONSTRAINT;
        ExpectedDataSize expSize = smallData ? ExpectedDataSize.SMALL : ExpectedDataSize.LARGE;
        INmeDisposableIterable<INmeTableRecord> iterable = this.find(params, orderBy, expSize);
        return DbHelper.toListWithDispose(iterable, offset, count);
    }

    @Override
    public void upsertRecord(Object xid, Object pk, Map<String, Object> dataMap) throws NmeException {

        if (this.readOnly) {
            throw new IllegalStateException("Transaction is read-only!");
        }

        try {
            if (this.table.hasSimulatedPk()) {
                pk = xid;
                if (pk == null) {
                    pk = this.trans.nextId();
                }
            }

            if (xid != null) {
                this.updateBatcher.enlist(pk, dataMap);
            } else {
                this.insertBatcher.enlist(pk, dataMap);
            }

            ++this.recordsWritten;
            // A COMMIT_SIZE of zero or less turns off periodic commits. For example, with 1000 the
            // 1000th, 2000th, ... write (upserts and deletes together) flushes the batches and
            // commits.
            if (COMMIT_SIZE > 0 && this.recordsWritten % COMMIT_SIZE == 0) {
                /* this must be flushed BEFORE commit so that it is written to DB */
                this.flushChanges();
                this.conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void deleteRecord(Object xid, Object pk) throws NmeException {

        if (this.readOnly) {
            throw new IllegalStateException("Transaction is read-only!");
        }

        try {
            // With a simulated PK the row is found by its xid, so the pk argument is ignored.
            if (this.table.hasSimulatedPk()) {
                pk = xid;
            }
            this.deleteBatcher.enlist(pk, null);
            ++this.recordsWritten;
            if (COMMIT_SIZE > 0 && this.recordsWritten % COMMIT_SIZE == 0) {
                /* this must be flushed BEFORE commit so that it is written to DB */
                this.flushChanges();
                this.conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Releases the three batchers in turn and then finishes the string limiter; an SQLException
     * from one batcher stops the rest.
     */
    public void dispose() throws NmeException {

        try {
            this.insertBatcher.dispose();
            this.updateBatcher.dispose();
            this.deleteBatcher.dispose();
            if (this.stringLimiter != null) {
                this.stringLimiter.finish();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Resolves column names and their types once, at construction. getSelectColumns joins the
     * names with ", " in the same order that convert reads them, column i at index + i.
     */
    private class UnorderedColumnInList extends DbUnorderedInList<Map<String, Object>> {

        private String[] selectColumns;
        private EntityColumnType[] selectColumnTypes;

        public UnorderedColumnInList(IConnection conn, DbTableAccessor acc, String keyName, String inLTable, DbPersistentTable table,
                Map<String, Object> query, Collection<String> selectColumns, long listId) throws SQLException, NmeException {
            super(conn, acc, keyName, inLTable, table, query, listId);
            // The iteration order of outputColumns sets both the SELECT order and the read order.
            this.selectColumns = selectColumns.toArray(new String[selectColumns.size()]);
            this.selectColumnTypes = new EntityColumnType[this.selectColumns.length];
            for (int i = 0; i < this.selectColumnTypes.length; ++i) {
                String colName = this.selectColumns[i];
                EntityColumnType colType = table.getColumnType(colName);
                if (colType == null) {
                    throw new NmeExecutionException("Column \"{0}\" does not exist", new Object[]{colName});
                }
                this.selectColumnTypes[i] = colType;
            }
        }

        @Override
        protected Map<String, Object> convert(ResultSet rs, int index) throws SQLException {
            Map<String, Object> ret = new HashMap<>();
            for (int i = 0; i < this.selectColumns.length; ++i) {
                Object value = DbHelper.getValue(rs, index + i, this.selectColumnTypes[i]);
                ret.put(this.selectColumns[i], value);
            }
            return ret;
        }

        @Override
        protected String getSelectColumns() {
            return StringUtil.join(this.selectColumns, ", ");
        }
    }
}
