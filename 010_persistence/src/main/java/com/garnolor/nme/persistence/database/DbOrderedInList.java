/*
 * Records an ordered list of lookup keys as rows of a shared in-list table, each tagged with this
 * list's id and numbered by sequence, then queries a persistent table against that list.
 * addRequest pushes keys through a statement batcher and commits every COMMIT_SIZE requests.
 * getMatched and getUnmatched first flush pending inserts and close whichever earlier query is
 * still open, so only one result is live at a time. getMatched joins the list to the table ordered
 * by seq_num and hands the rows to MatchedList, which callers read by position, while getUnmatched
 * returns table rows whose key is absent from the list. dispose closes the queries and the batcher
 * and deletes this list's rows.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSortType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In list built for table in main storage
 */
public class DbOrderedInList implements INmeOrderedInList<INmeTableRecord> {

    /**
     * Text placed straight after the select keyword of the matched query; UNMATCH_HINT plays the
     * same role for the unmatched query.
     */
    private static final String MATCH_HINT = DbPersistenceParameters.INLIST_ORDERED_MATCH_HINT;

    private static final String UNMATCH_HINT = DbPersistenceParameters.INLIST_ORDERED_UNMATCH_HINT;

    /**
     * When positive, addRequest flushes and commits each time reqCount is a multiple of this
     * value; zero or a negative value turns those intermediate commits off.
     */
    private static final long COMMIT_SIZE = DbPersistenceParameters.INLIST_COMMIT_SIZE;
    private static final int BATCH_SIZE = DbPersistenceParameters.INLIST_BATCH_SIZE;

    private final IConnection conn;
    private final DbTableAccessor acc;
    private final INmeSqlSelect overrideJoin;

    /**
     * Next seq_num to assign; setParameters reads it and then increments it, so rows are numbered
     * 0, 1, 2 in the order their parameters are bound, and getRequestCount reports it.
     */
    private long reqCount;

    private final String keyName;
    private final DbPersistentTable table;
    private final String inLTable;
    private final long listId;
    /**
     * The attribute filters are copied into a list so that getWhereQueryText and
     * setWhereQueryParams walk them in the same order, keeping each "= ?" placeholder aligned with
     * its value.
     */
    private final List<Map.Entry<String, Object>> attributes;

    private final DbStatementBatcher insertRowBatcher;

    private MatchedList matchedList;
    private INmeDisposableIterable<INmeTableRecord> unmatchedList;

    public DbOrderedInList(IConnection conn, DbTableAccessor acc, String keyName, String inLTable, EntityColumnType keyType, DbPersistentTable table, Map<String, Object> attributes, long listId, INmeSqlSelect overrideJoin) throws SQLException {
        this.conn = conn;
        this.acc = acc;

        this.keyName = keyName;
        this.inLTable = inLTable;
        this.table = table;
        this.attributes = new ArrayList<>(attributes.entrySet());
        this.listId = listId;
        this.overrideJoin = overrideJoin;

        // Every row carries this list's id, so several lists can share one in-list table, and
        // dispose and both queries pick out only their own rows.
        this.insertRowBatcher = new DbStatementBatcher(conn, BATCH_SIZE, "insert into " + inLTable + " (id_list, seq_num, key_val) values (?,?,?)") {
            @Override
            protected void setParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap) throws SQLException {
                ps.setLong(1, listId);
                ps.setLong(2, reqCount++);
                DbHelper.setParameter(ps, 3, keyType, pk);
            }
        };
    }


    public void addRequest(Object key) throws NmeException {
        try {
            insertRowBatcher.enlist(key, null);
            // Example: with COMMIT_SIZE 1000 the pending batch is flushed and committed once the
            // counter reaches 1000, then 2000, and so on.
            if (COMMIT_SIZE > 0 && reqCount % COMMIT_SIZE == 0) {
                insertRowBatcher.flush();
                conn.commitTransaction();
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void dispose() throws NmeException {
        try {
            // Open queries and the batcher are closed before the delete, so this list's rows are
            // removed only once nothing reads or writes them.
            disposeQueries();
            insertRowBatcher.dispose();

            try {
                PreparedStatement st = conn.prepareStatement("delete from " + inLTable + " where id_list = ?");
                try {
                    st.setLong(1, listId);
                    st.executeUpdate();
                } finally {
                    st.close();
                }
                conn.commitTransaction();
            } catch (final Throwable ignored) {
                // don't care if rollbacked
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }


    @Override
    public INmeMatchedInList<INmeTableRecord> getMatched(boolean loadOverrides) throws NmeException {
        try {
            // Keys still waiting in the batcher must reach the table first, otherwise the join
            // would miss them.
            insertRowBatcher.flush();

            // Any matched or unmatched iterable returned earlier is disposed here and can no
            // longer be read.
            disposeQueries();

            INmeSqlSelect sqlSelect = new INmeSqlSelect() {
                @Override
                public int getColumnCount() {
                    return table.getDataColumns().length;
                }

                @Override
                public String getPkColumn() {
                    return table.getPkColumn();
                }

                @Override
                public String getSelectStatement() {
                    // The inner join yields one row per list entry whose key exists in the table
                    // and passes the attribute filters; seq_num is selected first, so the data
                    // columns start at index 2.
                    return "select " + MATCH_HINT +
                            " l.seq_num, " + table.getSelectColumns() +
                            " from " + inLTable + " l, " + table.getFullName() + " d " +
                            " where l.id_list = ? and d." + keyName + " = l.key_val " + getWhereQueryText("d.");
                }

                @Override
                public void flushChanges() throws NmeException {
                    DbOrderedInList.this.acc.flushChanges();
                }

                @Override
                public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                    ps.setLong(offset, listId);
                    setWhereQueryParams(offset + 1, ps);
                    // Returns the next free parameter index. With offset 1 and two attributes,
                    // listId goes to 1, the attributes to 2 and 3, and 4 is returned.
                    return offset + attributes.size() + 1;
                }

                @Override
                public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                    return acc.makeRecord(rs, offset);
                }
            };

            DbJoinBuilder builder = new DbJoinBuilder(sqlSelect);
            if (loadOverrides && overrideJoin != null) {
                builder.addJoin(overrideJoin);
            }
            // Ordering by seq_num lets MatchedList walk the positions forward in a single pass.
            builder.setMainOrderBy(new NmeOrderDefinition("seq_num", NmeSortType.ASC));


            INmeDisposableIterable<ResultSet> iterableResult=builder.execute(conn, rs -> rs);

            matchedList = new MatchedList(builder, iterableResult);

            return matchedList;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    private void setWhereQueryParams(int position, PreparedStatement ps) throws SQLException {
        for (Map.Entry<String, Object> ent : attributes) {
            String columnName = ent.getKey();
            EntityColumnType columnType = table.getColumnType(columnName);
            // A filter that names a column the table lacks fails here, before any parameter is
            // bound for it.
            AssertUtil.assertNotNull(columnType, "Column '" + columnName + "' not found.");
            DbHelper.setParameter(ps, position++, columnType, ent.getValue());
        }
    }

    private String getWhereQueryText(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> ent : attributes) {
            String columnName = ent.getKey();
            // Each attribute adds one equality test, so two attributes a and b give " and d.a = ?
            // and d.b = ? ", and an empty map adds nothing.
            sb.append(" and ").append(prefix).append(columnName).append(" = ? ");
        }
        return sb.toString();
    }

    @Override
    public long getRequestCount() {
        return reqCount;
    }

    @Override
    public Iterable<INmeTableRecord> getUnmatched() throws NmeException {
        try {
            insertRowBatcher.flush();
            disposeQueries();

            INmeSqlSelect sqlSelect = new INmeSqlSelect() {
                @Override
                public int getColumnCount() {
                    return table.getDataColumns().length;
                }

                @Override
                public String getPkColumn() {
                    return table.getPkColumn();
                }

                @Override
                public String getSelectStatement() {
                    // The right join keeps every table row. The id_list test sits in the join
                    // condition rather than the where clause, so an entry belonging to another
                    // list counts as no match and the row survives with l.key_val null, which is
                    // exactly what the where clause selects.
                    return "select " + UNMATCH_HINT + " " +
                            table.getSelectColumns() +
                            " from " + inLTable + " l" +
                            " right join " + table.getFullName() + " d " +
                            " on ( d." + keyName + " = l.key_val and l.id_list = ? ) " +
                            " where l.key_val is null" + getWhereQueryText("d.");
                }

                @Override
                public void flushChanges() throws NmeException {
                    DbOrderedInList.this.acc.flushChanges();
                }

                @Override
                public int setupParameters(PreparedStatement ps, int offset) throws SQLException {
                    ps.setLong(offset, listId);
                    setWhereQueryParams(offset + 1, ps);
                    return offset + attributes.size() + 1;
                }

                @Override
                public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {
                    return acc.makeRecord(rs, offset);
                }
            };

            DbJoinBuilder builder = new DbJoinBuilder(sqlSelect);
            // Unlike getMatched, this adds the override join whenever one was supplied.
            if (overrideJoin != null) {
                builder.addJoin(overrideJoin);
            }

            unmatchedList = builder.execute(conn);

            return unmatchedList;
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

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
     * Forward-only cursor over the matched rows that holds at most one row read ahead, together
     * with its seq_num.
     */
    private static class MatchedList implements INmeMatchedInList<INmeTableRecord> {
        private final INmeDisposableIterable<ResultSet> iterable;
        private final Iterator<ResultSet> iterator;
        private final DbJoinBuilder builder;
        private boolean exhausted;
        private boolean rowValid;
        private long seqNum;
        private INmeTableRecord row;

        public MatchedList(DbJoinBuilder builder, INmeDisposableIterable<ResultSet> iterable) {
            this.builder = builder;
            this.iterable = iterable;
            this.iterator = iterable.iterator();
        }

        public void dispose() throws NmeException {
            this.iterable.dispose();
        }


        @Override
        public INmeTableRecord getFirstItem(long pos) {
            return readRow(pos);
        }

        /**
         * Discards rows below pos, then returns and consumes the row at pos. It returns null if
         * the next row lies beyond pos or the result is exhausted, and a row beyond pos stays
         * pending for later calls. Example with rows at seq 0, 2, 2: readRow(1) skips 0 and
         * returns null, readRow(2) returns the first seq-2 row, and a second readRow(2) returns
         * the other. Positions must be requested in nondecreasing order, because skipped rows are
         * gone.
         */
        private INmeTableRecord readRow(long pos) {
            ensureRow();
            while (rowValid && seqNum < pos) {
                rowValid = false;
                ensureRow();
            }
            if (pos == seqNum && rowValid) {
                rowValid = false;
                return row;
            } else {
                return null;
            }
        }

        /**
         * Loads the next result row into row and seqNum only when none is pending and the iterator
         * is not yet exhausted; an SQLException is rethrown unchecked because the callers declare
         * none.
         */
        private void ensureRow() {
            try {
                if (rowValid || exhausted) {
                    return;
                }

                if (!iterator.hasNext()) {
                    exhausted = true;
                    return;
                }

                ResultSet rs = iterator.next();
                seqNum = rs.getLong(1);
                // Column 1 holds seq_num, so the record's columns start at 2.
                row = builder.makeRecord(rs, 1 + 1);
                rowValid = true;
            } catch (SQLException e) {
                throw new WrappingRuntimeException(e);
            }
        }

        /**
         * Each element is the next row at pos, so a key joined to several table rows yields all of
         * them; loadNextElement returns null once the rows for pos are used up.
         */
        public Iterable<INmeTableRecord> getItems(long pos) {
            return new AbstractLazyIterator<INmeTableRecord>() {
                @Override
                protected INmeTableRecord loadNextElement() {
                    return readRow(pos);
                }
            };
        }
    }
}
