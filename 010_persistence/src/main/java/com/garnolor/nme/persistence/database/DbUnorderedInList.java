/*
 * Tests a stream of keys against a table: each key is inserted into a shared in-list table under a
 * list id, and that table is then joined with the target table. The join yields either the rows
 * whose key was requested (matched) or the rows that were not requested (unmatched), both further
 * narrowed by equality on the given attribute columns. Inserts are batched, and every COMMIT_SIZE
 * requests they are flushed and committed. Subclasses choose the selected columns and turn each
 * row into T. Each query flushes pending inserts and closes the previous result, so only the
 * latest result stays open; dispose closes everything and deletes the list's rows.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Unordered (generic) implementation of inlist.
 */
public abstract class DbUnorderedInList<T> implements INmeUnorderedInList<T> {

    private static final String MATCH_HINT = DbPersistenceParameters.INLIST_UNORDERED_MATCH_HINT;
    private static final String UNMATCH_HINT = DbPersistenceParameters.INLIST_UNORDERED_UNMATCH_HINT;
    private static final long COMMIT_SIZE = DbPersistenceParameters.INLIST_COMMIT_SIZE;
    private static final int BATCH_SIZE = DbPersistenceParameters.INLIST_BATCH_SIZE;

    private final IConnection conn;
    /**
     * Incremented only inside the batcher's setParameters callback, so it counts rows whose
     * parameters have been bound and also supplies each row's seq_num (0, 1, 2, ...).
     */
    private long reqCount;
    private final String keyName;
    private final DbPersistentTable table; 
    private final String inLTable;
    private final long listId;
    /**
     * Copied into a list so that getWhereQueryText and setWhereQueryParams walk the entries in the
     * same order, keeping placeholders and bound values aligned.
     */
    private final List<Entry<String, Object>> attributes;
    private final DbStatementBatcher insertRowBatcher;
    
    private ResultIterator matchedList;
    private ResultIterator unmatchedList;

    public DbUnorderedInList(IConnection conn, DbTableAccessor acc, String keyName, String inLTable, 
    		DbPersistentTable table, Map<String, Object> attributes, final long listId) throws SQLException {
        // Resolved once and captured by the batcher callback below.
        final EntityColumnType keyType = table.getColumnType(keyName);
        this.conn = conn;
        this.keyName = keyName;
        this.inLTable = inLTable;
		this.table = table;
        this.attributes = new ArrayList<Entry<String, Object>>(attributes.entrySet());
        this.listId = listId;
        insertRowBatcher = new DbStatementBatcher(
                conn,
                BATCH_SIZE,
                "insert into " + inLTable + " (id_list, seq_num, key_val) values (?,?,?)") {
            @Override
            protected void setParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap) throws SQLException {
                // Binding order follows the insert column list: list id, running sequence number,
                // then the key converted by the key column's type.
                ps.setLong(1, listId);
                ps.setLong(2, reqCount++);
                DbHelper.setParameter(ps, 3, keyType, pk);
            }
        };
    }

    protected abstract T convert(ResultSet rs, int pos) throws SQLException;
    
    protected abstract String getSelectColumns();

    public void addRequest(Object key) throws NmeException {
    	try {
    		insertRowBatcher.enlist(key, null);
    		// Example: with COMMIT_SIZE 1000, the batch is flushed and committed whenever reqCount
    		// is a multiple of 1000; a value of zero or less disables intermediate commits.
    		if (COMMIT_SIZE > 0 && (reqCount % COMMIT_SIZE == 0)) {
    			insertRowBatcher.flush();
    			conn.commitTransaction();
    		}
    	} catch (SQLException e) {
    		throw new NmeException(e);
    	}
    }

    public void dispose() throws NmeException {
    	try {
    		// Open result sets are closed before the inserter is disposed and the list rows are
    		// removed.
    		disposeQueries();
            insertRowBatcher.dispose();
            
            // Failures of the delete or its commit are ignored, so dispose fails only while
            // closing the queries or the batcher.
            try { // best effort delete/commit
            	PreparedStatement st = conn.prepareStatement("delete from " + inLTable + " where id_list = ?");
            	try {
                	st.setLong(1, listId);
                	st.executeUpdate();
            	} finally {
            		st.close();
            	}
            	conn.commitTransaction();
            } catch (Throwable ignore) {
            	// no op
            }
		} catch (SQLException e) {
			throw new NmeException(e);
		}
    }

    public Iterable<T> getMatched() {
        try {
        	// Flushing first makes every enlisted key visible to the join.
        	insertRowBatcher.flush();
        	disposeQueries();
        	// Inner join: a target row appears for each list entry whose key_val equals its key
        	// column. Attributes add equalities, e.g. {status=A} appends " and d.status = ? ".
        	String sql = "select " + MATCH_HINT + " " + getSelectColumns() + " from " + inLTable + " l, "
            + table.getFullName() + " d  where l.id_list = ? and d." + keyName + " = l.key_val " + getWhereQueryText("d.");
        	PreparedStatement ps = conn.prepareStatement(sql);
        	// Records whether the statement has been handed to the iterator; on any earlier
        	// failure it is closed here, otherwise ResultIterator closes it on dispose.
        	boolean ok = false;
        	try {
				ps.setLong(1, listId);
				// Parameter 1 is the list id; attribute values follow from position 2 in list
				// order.
				setWhereQueryParams(2, ps);
				ResultSet rs = ps.executeQuery();
				ok = true;
				matchedList = new ResultIterator(ps, rs);
				return matchedList;
        	} finally {
        		if (!ok) {
        			SqlUtils.safeStatementClose(ps);
        		}
        	}
        } catch (SQLException e) {
            // Wrapped unchecked because this method declares no checked exception, unlike
            // getUnmatched.
            throw new WrappingRuntimeException(e);
        }
    }

    private void setWhereQueryParams(int position, PreparedStatement ps) throws SQLException {
    	for (Entry<String, Object> ent : attributes) {
    		String columnName = ent.getKey();
    		EntityColumnType columnType = table.getColumnType(columnName);
    		AssertUtil.assertNotNull(columnType, "Column '" + columnName + "' not found.");
    		DbHelper.setParameter(ps, position++, columnType, ent.getValue());
    	}
	}
    
    private String getWhereQueryText(String prefix) { 
    	StringBuilder sb = new StringBuilder();
    	for (Entry<String, Object> ent : attributes) {
    		sb.append(" and ").append(prefix).append(ent.getKey()).append(" = ? ");
    	}
    	return sb.toString();
    }

    public long getRequestCount() {
    	return reqCount;
    }
    
    public Iterable<T> getUnmatched() throws NmeException {
        try {
        	insertRowBatcher.flush();
        	disposeQueries();
        	// The right join keeps every target row. Because the list id sits in the join
        	// condition rather than the where clause, rows absent from this list get a null
        	// key_val and pass the "is null" filter, while entries of other lists do not hide
        	// them.
        	String sql = "select " + UNMATCH_HINT + " " + getSelectColumns() + " from " + inLTable + " l right join "
            + table.getFullName() + " d  on ( d." + keyName + " = l.key_val and l.id_list = ? )  "
            + "where l.key_val is null" + getWhereQueryText("d.");
        	PreparedStatement ps = conn.prepareStatement(sql);
        	boolean ok = false;
        	try {
        		ps.setLong(1, listId);
        		setWhereQueryParams(2, ps);
        		ResultSet rs = ps.executeQuery();
        		ok = true;
        		unmatchedList = new ResultIterator(ps, rs);
        		return unmatchedList;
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
     * Called before every new query and by dispose, so at most one statement and its result set
     * are open at a time.
     */
    private void disposeQueries() throws SQLException {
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
     * Reads the result set lazily and converts each row starting at column 1; returning null from
     * loadNextElement marks the end of the rows.
     */
    private class ResultIterator extends AbstractLazyIterator<T> {
    	private final PreparedStatement ps;
    	private final ResultSet rs;
    	
    	public ResultIterator(PreparedStatement ps, ResultSet rs) {
    		this.ps = ps;
    		this.rs = rs;
    	}

    	/**
    	 * Reaching the last row does not close anything; the statement and result set are released
    	 * only through this method, which disposeQueries calls.
    	 */
    	public void dispose() throws SQLException {
    		rs.close();
    		ps.close();
    	}
    	
		@Override
		protected T loadNextElement() {
			try {
				if (!rs.next()) {
					return null;
				}
				return convert(rs, 1);
			} catch (SQLException e) {
				throw new WrappingRuntimeException(e);
			}
		}

    }

}
