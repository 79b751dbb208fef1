/*
 * Collects an ordered list of lookup keys and then, for each key's position, reads the records of
 * a persistent table that match it. While fewer keys than the tiny-data threshold have arrived,
 * they stay in memory. After that they are batch-inserted into a shared in-list table, each row
 * tagged with this list's id and a sequence number, and the queries read that table. getMatched
 * hands back one of three cursor objects: per-key direct lookups, a plain ordered query, or an
 * ordered query joined with override data. getUnmatched runs the unmatched query built for the
 * same list. At most one matched and one unmatched result is open at a time, and dispose releases
 * them and deletes this list's rows.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.persistence.database.DbJoinBuilder;
import com.garnolor.nme.persistence.database.DbStatementBatcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VldbOrderedInList implements INmeOrderedInList<INmeTableRecord> {
    /**
     * Up to this many keys are kept in the requests list instead of being written to the in-list
     * table.
     */
    private static final int TINY_DATA_THRESHOLD = VldbPersistenceParameters.TINY_DATA_THRESHOLD;
    /**
     * After each enlisted key, the batcher is flushed and the transaction committed whenever
     * reqCount is a multiple of this value; a value of zero or less turns the periodic commit off.
     */
    private static final long COMMIT_SIZE = VldbPersistenceParameters.INLIST_COMMIT_SIZE;
    private static final int BATCH_SIZE = VldbPersistenceParameters.INLIST_BATCH_SIZE;

    private final IConnection conn;
    private final VldbTableAccessor acc;
    private final INmeSqlSelect overrideJoin;
    /**
     * Has two roles. While keys are buffered it counts them; once the batcher exists it is reset
     * to 0 and advanced for each bound row, so it supplies seq_num. It is also passed to the
     * ordered query builder.
     */
    private long reqCount;
    private final String keyName;
    private final VldbPersistentTable table;
    private final String inLTable;
    private final long listId;
    private final NmeSearchParameters attributes;
    /**
     * Buffered keys in arrival order, so a key's index is the position MatchedListDirect looks it
     * up by; the list is not cleared when the batcher takes over.
     */
    private List<Object> requests = new ArrayList<Object>(TINY_DATA_THRESHOLD);
    /**
     * Null means the list is still in memory-only mode; addRequest, getMatched, getUnmatched and
     * dispose all branch on it.
     */
    private DbStatementBatcher insertRowBatcher = null;
    /**
     * The currently open results; disposeQueries closes them before a new query is opened.
     */
    private IDisposableNmeMatchedInList matchedList;
    private INmeDisposableIterable<INmeTableRecord> unmatchedList;

    public VldbOrderedInList(IConnection conn, VldbTableAccessor acc, String keyName, String inLTable, VldbPersistentTable table,
                             Map<String, Object> attributes, long listId, INmeSqlSelect overrideJoin) {
        this.conn = conn;
        this.acc = acc;
        this.keyName = keyName;
        this.inLTable = inLTable;
        this.table = table;
        this.attributes = new NmeSearchParameters(attributes);
        this.listId = listId;
        this.overrideJoin = overrideJoin;
    }

    /**
     * Creates the batcher that inserts one (id_list, seq_num, key_val) row per key, binding the
     * key with the column type of keyName. It then replays the buffered keys through
     * addRequestToInList so they reach the table in their original order.
     */
    private void initInsertRowBatcher() throws SQLException, NmeException {
        final EntityColumnType keyType = table.getColumnType(keyName);
        insertRowBatcher = new DbStatementBatcher(conn, BATCH_SIZE, "insert into " + inLTable
                + " (id_list, seq_num, key_val) values (?,?,?)")
        {
            @Override
            protected void setParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap) throws SQLException {
                ps.setLong(1, listId);
                // The sequence number is taken from reqCount when the row is bound, so rows are
                // numbered in binding order starting from the reset value.
                ps.setLong(2, reqCount++);
                DbHelper.setParameter(ps, 3, keyType, pk);
            }
        };
        // While buffering, reqCount counted the keys; without this reset the replayed keys would
        // be numbered from the buffered count instead of from 0, and positions would no longer
        // line up.
        reqCount = 0;
        for (Object o : requests) {
            addRequestToInList(o);
        }
    }

    /**
     * With a threshold of 3, the first three keys are only buffered and reqCount reaches 3. The
     * fourth key then creates the batcher, the three buffered keys are replayed, and the fourth is
     * enlisted after them.
     */
    public void addRequest(Object key) throws NmeException{
        if (insertRowBatcher == null) {
            if (reqCount < TINY_DATA_THRESHOLD) {
                requests.add(key);
                reqCount++;
                return;
            } else {
                try {
                    initInsertRowBatcher();
                } catch (SQLException e){
                    throw new NmeException(e);
                }
            }
        }
        addRequestToInList(key);
    }

    private void addRequestToInList(Object key) throws NmeException {
        try {
            insertRowBatcher.enlist(key, null);
            // With a commit size of 1000, the flush and commit happen when reqCount is 1000, 2000
            // and so on, which bounds how many uncommitted rows build up.
            if ((COMMIT_SIZE > 0) && (reqCount % COMMIT_SIZE == 0)) {
                insertRowBatcher.flush();
                conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Open results are released first. Rows exist in the in-list table only if the batcher was
     * ever created, so the delete runs only then.
     */
    public void dispose() throws NmeException {
        try {
            disposeQueries();
            if (insertRowBatcher != null) {
                insertRowBatcher.dispose();
                try {
                    // Removes only this list's rows, since the in-list table is shared by list id.
                    // Any failure here, including from the commit, is swallowed so dispose still
                    // returns normally.
                    PreparedStatement st = conn.prepareStatement("delete from " + inLTable + " where id_list = ?");
                    try {
                        st.setLong(1, listId);
                        st.executeUpdate();
                    } finally {
                        st.close();
                    }
                    conn.commitTransaction();
                } catch (Throwable ignored) {
                    // cleanup failures are ignored
                }
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Closes any earlier results, then picks a strategy. With no batcher, the keys are looked up
     * one by one from memory. Otherwise the override join is used when it is configured and
     * loadOverrides is true, and a single ordered query is used in all other cases.
     */
    public INmeMatchedInList<INmeTableRecord> getMatched(boolean loadOverrides) throws NmeException {
        try {
            disposeQueries();

            if (insertRowBatcher == null) {
                matchedList = new MatchedListDirect(attributes, requests, loadOverrides);
                return matchedList;
            } else {
                // The pending inserts are flushed and committed before the select, so the query
                // reads every enlisted key.
                insertRowBatcher.flush();
                conn.commitTransaction();
                if ((overrideJoin != null) && loadOverrides) {
                    return getMatchedWithJoin();
                } else {
                    String sql = acc.getCommands().buildInlistOrdered(table, table.getSelectColumns(), inLTable, keyName, attributes, true,
                            reqCount);
                    PreparedStatement ps = conn.prepareStatement(sql);
                    // The statement is closed here only if binding or execution failed; on
                    // success, ownership passes to MatchedList.
                    boolean ok = false;
                    try {
                        ps.setLong(1, listId);
                        // listId takes parameter 1, so the attribute values start at 2.
                        setWhereQueryParams(2, ps);
                        ResultSet rs = ps.executeQuery();
                        ok = true;
                        matchedList = new MatchedList(ps, rs, acc);
                        return matchedList;
                    } finally {
                        if (!ok) {
                            SqlUtils.safeStatementClose(ps);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQL failures in this method surface as the unchecked WrappingRuntimeException rather
            // than NmeException.
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Wraps the ordered in-list query as the main select of a DbJoinBuilder so the override join
     * can be attached, and reads the joined rows through MatchedListWithJoin.
     */
    private INmeMatchedInList<INmeTableRecord> getMatchedWithJoin() throws NmeException {
        final String sql = acc.getCommands().buildInlistOrdered(table, table.getSelectColumns(), inLTable, keyName, attributes, false,
                reqCount);
        INmeSqlSelect sqlSelect = new INmeSqlSelect() {
            @Override
            public int getColumnCount() {
                // One column is added for the sequence number on top of the table's data columns.
                return table.getDataColumns().length + 1/*seqnum*/;
            }

            @Override
            public String getPkColumn() {
                return table.getPkColumn();
            }

            @Override
            public String getSelectStatement() {
                return sql;
            }

            @Override
            public void flushChanges() throws NmeException {
                acc.flushChanges();
            }

            @Override
            public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                ps.setLong(offset, listId);
                setWhereQueryParams(offset + 1, ps);
                // Returns the next free parameter index. For example, with offset 1 and two
                // attributes, listId goes to 1, the attributes to 2 and 3, and 4 is returned.
                return offset + attributes.count() + 1;
            }

            @Override
            public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                return acc.makeRecord(rs, offset);
            }
        };

        DbJoinBuilder builder = new DbJoinBuilder(sqlSelect);
        builder.addJoin(overrideJoin);
        // Ascending seq_num order is required because readRow discards rows with a lower sequence
        // than the one requested and never goes back.
        builder.setMainOrderBy(new NmeOrderDefinition("seq_num", NmeSortType.ASC));
        // The identity mapper returns the raw ResultSet for each row, and MatchedListWithJoin
        // decodes it itself.
        INmeDisposableIterable<ResultSet> iterableResult = builder.execute(conn, rs -> rs);
        matchedList = new MatchedListWithJoin(builder, iterableResult, acc);
        return matchedList;
    }

    /**
     * Binds each attribute value from position onward, in the iteration order of attributes, using
     * the column type named by the parameter. That order must match the placeholders the commands
     * object generated from the same attributes. Any parameter that is not a plain
     * NmeSearchParameter is rejected with IllegalArgumentException.
     */
    private void setWhereQueryParams(int position, PreparedStatement ps) throws SQLException {
        for (INmeSearchParameter param : attributes) {
            if (param instanceof NmeSearchParameter) {
                NmeSearchParameter realParam = (NmeSearchParameter)param;
                DbHelper.setParameter(ps, position++, table.getColumnType(realParam.getName()), realParam.getValue());
            } else {
                throw new IllegalArgumentException(getClass() + " setting parametr that is not " + NmeSearchParameter.class.getSimpleName());
            }
        }
    }

    public long getRequestCount() {
        return reqCount;
    }

    public Iterable<INmeTableRecord> getUnmatched() throws NmeException {
        try {
            if (insertRowBatcher == null) {
                // Even a small in-memory list is written out here, because the unmatched query
                // reads the in-list table; creating the batcher replays the buffered keys.
                initInsertRowBatcher();
            }
            insertRowBatcher.flush();
            conn.commitTransaction();
            disposeQueries();
            // The join is used whenever an override join exists, since this method has no
            // loadOverrides switch.
            if (overrideJoin != null) {
                unmatchedList = getUnmatchedWithJoin();
                return unmatchedList;
            } else {
                String sql = acc.getCommands().buildInlistUnmatched(table, table.getSelectColumns(), inLTable, keyName, attributes);
                PreparedStatement ps = conn.prepareStatement(sql);
                boolean ok = false;
                try {
                    ps.setLong(1, listId);
                    setWhereQueryParams(2, ps);
                    ResultSet rs = ps.executeQuery();
                    ok = true;
                    // The returned iterable takes over rs and ps, and is released through
                    // disposeQueries or dispose.
                    unmatchedList = acc.makeRsIterable(rs, ps);
                    return unmatchedList;
                } finally {
                    if (!ok) {
                        SqlUtils.safeStatementClose(ps);
                    }
                }
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    private INmeDisposableIterable<INmeTableRecord> getUnmatchedWithJoin() throws NmeException {
        final String sql = acc.getCommands().buildInlistUnmatched(table, table.getSelectColumns(), inLTable, keyName, attributes);
        INmeSqlSelect sqlSelect = new INmeSqlSelect() {
            @Override
            public int getColumnCount() {
                // Three leading columns, read in makeRecord below, are added to the table's data
                // columns.
                return table.getDataColumns().length + 3/*CTID DTID value*/;
            }

            @Override
            public String getPkColumn() {
                return table.getPkColumn();
            }

            @Override
            public String getSelectStatement() {
                return sql;
            }

            @Override
            public void flushChanges() throws NmeException {
                acc.flushChanges();
            }

            @Override
            public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                ps.setLong(offset, listId);
                setWhereQueryParams(offset + 1, ps);
                return offset + attributes.count() + 1;
            }

            @Override
            public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                // Three values are read from consecutive columns starting at offset. A record is
                // returned only when the third value is non-null and the first two pass
                // acc.isVisible; otherwise null is returned.
                final Long ctid = (Long)DbHelper.getValue(rs, offset++, EntityColumnType.LONG_INT);
                final Long dtid = (Long)DbHelper.getValue(rs, offset++, EntityColumnType.LONG_INT);
                final Long xid = (Long)DbHelper.getValue(rs, offset, EntityColumnType.LONG_INT);
                //the rest is filtered, this pk does not exist in given snapshot
                if ((xid != null) && acc.isVisible(ctid, dtid)) {
                    // offset now points at the third leading column, and the record is built
                    // starting from that column.
                    return acc.makeRecord(rs, offset);
                } else {
                    return null;
                }
            }
        };

        DbJoinBuilder builder = new DbJoinBuilder(sqlSelect);
        if (overrideJoin != null) {
            builder.addJoin(overrideJoin);
        }
        return builder.execute(conn);
    }

    /**
     * Each result is nulled after disposal, so repeated calls or a later dispose do not dispose it
     * a second time.
     */
    private void disposeQueries() throws NmeException {
        if (matchedList != null) {
            matchedList.dispose();
            matchedList = null;
        }
        if (unmatchedList != null) {
            unmatchedList.dispose();
            unmatchedList = null;
        }
    }

    /**
     * Adds dispose so the outer class can release whichever matched-list implementation it holds.
     */
    private static interface IDisposableNmeMatchedInList extends INmeMatchedInList<INmeTableRecord> {
        public void dispose() throws NmeException;
    }

    /**
     * A forward-only cursor over the joined rows, which arrive in seq_num order. Each row has the
     * sequence number in column 1, two visibility values in columns 2 and 3, and the record from
     * column 4 on, built by the join builder.
     */
    private static class MatchedListWithJoin implements IDisposableNmeMatchedInList {
        private final DbJoinBuilder builder;
        private final INmeDisposableIterable<ResultSet> iterable;
        private final Iterator<ResultSet> iterator;
        private final VldbTableAccessor acc;

        private boolean exhausted;
        /**
         * True while row holds a visible row that has been read but not yet handed out; exhausted
         * is set once the iterator has no more rows.
         */
        private boolean rowValid;
        private long seqNum;
        private INmeTableRecord row;

        public MatchedListWithJoin(DbJoinBuilder builder, INmeDisposableIterable<ResultSet> iterableResult, VldbTableAccessor acc) {
            this.builder = builder;
            this.iterable = iterableResult;
            this.iterator = iterable.iterator();
            this.acc = acc;
        }

        public void dispose() throws NmeException {
            iterable.dispose();
        }

        public INmeTableRecord getFirstItem(long pos) {
            return readRow(pos);
        }

        /**
         * Advances until the buffered row's sequence is at least pos. It returns that row only if
         * the sequence equals pos and marks it consumed; otherwise it returns null and keeps the
         * row buffered for a later position. For example, with rows numbered 0 and 2, a request
         * for 1 skips row 0 and returns null, and row 2 stays buffered for a request for 2.
         * Positions must therefore be requested in non-decreasing order.
         */
        private INmeTableRecord readRow(long pos) {
            ensureRow();
            while (rowValid && (seqNum < pos)) {
                rowValid = false;
                ensureRow();
            }
            if ((pos == seqNum) && rowValid) {
                rowValid = false;
                return row;
            } else {
                return null;
            }
        }

        /**
         * Does nothing while a row is already buffered or the iterator is used up. Otherwise it
         * reads rows until one passes acc.isVisible, or until none are left.
         */
        private void ensureRow() {
            try {
                if (!rowValid && !exhausted) {
                    for (;;) {
                        if (!iterator.hasNext()) {
                            exhausted = true;
                            break;
                        }
                        ResultSet rs = iterator.next();
                        seqNum = rs.getLong(1);
                        Long ctid = (Long)DbHelper.getValue(rs, 2, EntityColumnType.LONG_INT);
                        Long dtid = (Long)DbHelper.getValue(rs, 3, EntityColumnType.LONG_INT);
                        if (acc.isVisible(ctid, dtid)) { //rows not visible in the snapshot are skipped
                            row = builder.makeRecord(rs, 4);
                            rowValid = true;
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                throw new WrappingRuntimeException(e);
            }
        }

        /**
         * Each element is produced by calling readRow(pos), so the iterator yields the consecutive
         * rows that share that sequence number, and readRow returns null at the first row with
         * another number. Its iteration consumes the shared cursor.
         */
        public Iterable<INmeTableRecord> getItems(final long pos) {
            return new AbstractLazyIterator<INmeTableRecord>() {
                @Override
                protected INmeTableRecord loadNextElement() {
                    return readRow(pos);
                }
            };
        }
    }

    /**
     * Follows the same cursor logic as MatchedListWithJoin, but reads directly from its own
     * statement and result set and builds records through acc; dispose closes both.
     */
    private static class MatchedList implements IDisposableNmeMatchedInList {
        private final PreparedStatement ps;
        private final ResultSet rs;
        private final VldbTableAccessor acc;

        private boolean exhausted;
        private boolean rowValid;
        private long seqNum;
        private INmeTableRecord row;

        public MatchedList(PreparedStatement ps, ResultSet rs, VldbTableAccessor acc) {
            this.ps = ps;
            this.rs = rs;
            this.acc = acc;
        }

        public void dispose() throws NmeException {
            try {
                rs.close();
                ps.close();
            } catch (SQLException e) {
                throw new NmeException(e);
            }
        }

        public INmeTableRecord getFirstItem(long pos) {
            return readRow(pos);
        }

        private INmeTableRecord readRow(long pos) {
            ensureRow();
            while (rowValid && (seqNum < pos)) {
                rowValid = false;
                ensureRow();
            }
            if ((pos == seqNum) && rowValid) {
                rowValid = false;
                return row;
            } else {
                return null;
            }
        }

        /**
         * Column 1 is the sequence number, columns 2 and 3 are checked with acc.isVisible, and the
         * record starts at column 4.
         */
        private void ensureRow() {
            try {
                if (!rowValid && !exhausted) {
                    for (;;) {
                        if (!rs.next()) {
                            exhausted = true;
                            break;
                        }
                        seqNum = rs.getLong(1);
                        Long ctid = (Long) DbHelper.getValue(rs, 2, EntityColumnType.LONG_INT);
                        Long dtid = (Long) DbHelper.getValue(rs, 3, EntityColumnType.LONG_INT);
                        if (acc.isVisible(ctid, dtid)) { //rows not visible in the snapshot are skipped
                            row = acc.makeRecord(rs, 4);
                            rowValid = true;
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                throw new WrappingRuntimeException(e);
            }
        }

        public Iterable<INmeTableRecord> getItems(final long pos) {
            return new AbstractLazyIterator<INmeTableRecord>() {
                @Override
                protected INmeTableRecord loadNextElement() {
                    return readRow(pos);
                }
            };
        }
    }

    /**
     * An inner class, because it uses the outer keyName, acc and overrideJoin. Each call runs a
     * fresh query for the key stored at the requested position, so positions can be requested in
     * any order.
     */
    private class MatchedListDirect implements IDisposableNmeMatchedInList {
        private final NmeSearchParameters whereQuery;
        private final List<Object> requests;
        private final boolean loadOverrides;
        /**
         * The last iterable returned by getItems; it stays open until the next lookup or dispose.
         */
        INmeDisposableIterable<INmeTableRecord> iterable = null;

        public MatchedListDirect(NmeSearchParameters attributes, List<Object> requests, boolean loadOverrides) {
            this.whereQuery = attributes;
            this.requests = requests;
            this.loadOverrides = loadOverrides;
        }

        public void dispose() throws NmeException {
            if (iterable != null) {
                iterable.dispose();
            }
        }

        /**
         * The previous result is closed before a new one is opened, so the caller must finish
         * iterating one position before asking for the next.
         */
        public Iterable<INmeTableRecord> getItems(long pos) throws NmeException {
            if (iterable != null) {
                iterable.dispose();
            }
            // The attributes are copied, so adding the key condition does not change the shared
            // attribute set used by other lookups.
            NmeSearchParameters localWQ = new NmeSearchParameters(whereQuery);
            // pos is the key's zero-based arrival index; an index outside the list makes List.get
            // throw IndexOutOfBoundsException.
            localWQ.addParameter(keyName, requests.get((int)pos));
            if (loadOverrides && (overrideJoin != null)) {
                iterable = acc.findLeftJoin(localWQ, null, ExpectedDataSize.SMALL, overrideJoin);
            } else {
                iterable = acc.find(localWQ, ExpectedDataSize.SMALL);
            }
            return iterable;
        }

        public INmeTableRecord getFirstItem(long pos) throws NmeException {
            if (iterable != null) {
                iterable.dispose();
            }
            NmeSearchParameters localWQ = new NmeSearchParameters(whereQuery);
            localWQ.addParameter(keyName, requests.get((int)pos));
            if (loadOverrides && (overrideJoin != null)) {
                // The override join can return an iterable only, so the first record is taken from
                // it by findFirst, which then disposes it.
                return findFirst(acc.findLeftJoin(localWQ, null, ExpectedDataSize.SMALL, overrideJoin));
            } else {
                return acc.findFirst(localWQ);
            }
        }

        /**
         * Returns the first record, or null when there is none, and always disposes the iterable,
         * even if reading it fails.
         */
        private INmeTableRecord findFirst(INmeDisposableIterable<INmeTableRecord> it) throws NmeException {
            try {
                Iterator<INmeTableRecord> iterator = it.iterator();
                if (!iterator.hasNext()) {
                    return null;
                } else {
                    return iterator.next();
                }
            } finally {
                it.dispose();
            }
        }
    }
}
