/*
 * Collects lookup keys and runs a query that returns either the rows matching them or the
 * unmatched rows, both filtered by the accessor's transaction visibility. Keys are buffered in
 * memory while fewer than TINY_DATA_THRESHOLD have been added. The threshold-reaching key triggers
 * creation of a statement batcher, which replays the buffer and then writes every key into the
 * in-list table as rows tagged with listId and a sequence number. getMatched either runs one query
 * per buffered key or one query reading the in-list table; getUnmatched always materialises the
 * in-list table first. Only one result iterator is held open at a time, and dispose closes it and
 * deletes this list's rows.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.persistence.database.DbStatementBatcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class VldbUnorderedInList<T> implements INmeUnorderedInList<T> {
	
	/**
	 * Tuning constants: buffer size before switching to the in-list table, rows between commits,
	 * and statement batch size.
	 */
	private static final int TINY_DATA_THRESHOLD = VldbPersistenceParameters.TINY_DATA_THRESHOLD;
	private static final long COMMIT_SIZE = VldbPersistenceParameters.INLIST_COMMIT_SIZE;
	private static final int BATCH_SIZE = VldbPersistenceParameters.INLIST_BATCH_SIZE;
	
	private final IConnection conn;
	/** count of records sent to database */
	private long reqCount;
	
	private final String keyName;
	private final VldbPersistentTable table;
	private final String inLTable;
	private final long listId;
	private final NmeSearchParameters attributes;
	
	/**
	 * Keys added before the batcher exists; after that, new keys go straight to the batcher and
	 * this list only serves the direct query path.
	 */
	private List<Object> requests = new ArrayList<>(TINY_DATA_THRESHOLD);
	private DbStatementBatcher insertRowBatcher = null;
	
	private DisposableAbstractLazyIterator matchedList;
	private ResultIterator unmatchedList;
	
	private final VldbTableAccessor acc;
	
	
	public VldbUnorderedInList(IConnection conn,
			VldbTableAccessor acc,
			String keyName, String inLTable, VldbPersistentTable table,
			Map<String, Object> attributes, long listId) {
		this.acc = acc;
		this.conn = conn; 
		this.keyName = keyName;
		this.inLTable = inLTable;
		this.table = table;
		this.attributes = new NmeSearchParameters(attributes);
		this.listId = listId;
	}

	
	/**
	 * Called once, when the buffer is full or when getUnmatched needs the table; afterwards
	 * insertRowBatcher is non-null and decides every later branch.
	 */
	private void initInsertRowBatcher() throws SQLException, NmeException {
		final EntityColumnType keyType = table.getColumnType(keyName);
		
		insertRowBatcher = new DbStatementBatcher(conn, BATCH_SIZE,
				"insert into " + inLTable + " (id_list, seq_num, key_val) values (?,?,?)") {
			@Override
			protected void setParameters(PreparedStatement ps, Object pk,
					Map<String, Object> dataMap) throws SQLException {
				ps.setLong(1, listId);
				// The sequence number comes from reqCount, so rows are numbered in binding order
				// starting at zero.
				ps.setLong(2, reqCount++);
				DbHelper.setParameter(ps, 3, keyType, pk);
			}
		};
		
		// Reset because the buffering phase already counted these keys; replaying them counts them
		// again as each row's parameters are bound.
		reqCount = 0;
		for (Object o: requests) {
			addRequestToInList(o);
		}
	}

	protected abstract T convert(ResultSet rs, int i)  throws SQLException;
	protected abstract String getSelectColumns();
	
	@Override
	public void addRequest(Object key) throws NmeException {
		if (insertRowBatcher == null) {
			// Example with a threshold of 3: keys one to three are buffered (reqCount 0, 1, 2),
			// and the fourth creates the batcher, replays the three and then enlists itself.
			if (reqCount < TINY_DATA_THRESHOLD) {
				// this branch reached only until the threshold is reached
				requests.add(key);
				reqCount++;
				return;
			} else {
				try {
					initInsertRowBatcher();
				} catch (SQLException e) {
					throw new NmeException(e);
				}
			}
		}

		addRequestToInList(key);
	}

	private void addRequestToInList(Object key) throws NmeException {
		try {
			insertRowBatcher.enlist(key, null);
			// A COMMIT_SIZE of zero or less disables intermediate commits; otherwise pending rows
			// are flushed and committed whenever reqCount is a multiple of it.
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
			disposeQueries();
			
			// In-list rows exist only once the batcher was created, so there is nothing to delete
			// otherwise.
			if (insertRowBatcher != null) {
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
				} catch (Throwable t) { // failures while cleaning up the in-list table are ignored
				}
			}
			
		} catch (SQLException e) {
			throw new NmeException(e);
		}
	}

	@Override
	public Iterable<T> getMatched() throws NmeException {
		try {
			disposeQueries();
			
			if (insertRowBatcher == null) {
				// Small lists, including an empty one, skip the in-list table and query once per
				// buffered key.
				matchedList = new ResultIteratorDirect(attributes, getSelectColumns(), requests);
				return matchedList;
			} else {
				// Pending rows are sent and committed before the query reads the in-list table.
				insertRowBatcher.flush();
				conn.commitTransaction();

				String sql = acc.getCommands().buildInlistUnordered(table, getSelectColumns(), inLTable, keyName, attributes, reqCount);
				PreparedStatement ps = conn.prepareStatement(sql);

				// The statement is closed here only if execution failed; on success the iterator
				// owns it and closes it in dispose.
				boolean ok = false;
				try {
					// Placeholder 1 is the list id and attribute values follow from 2 in iteration
					// order, so the built SQL must use the same order.
					ps.setLong(1, listId);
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
			}
		} catch (SQLException e) {
			throw new WrappingRuntimeException(e);
		}
	}


	/**
	 * Binds each attribute's value with the column type of the same-named table column; any other
	 * parameter kind is rejected.
	 */
	private void setWhereQueryParams(int position, PreparedStatement ps) throws SQLException {
		for (INmeSearchParameter param : attributes) {
			if (param instanceof NmeSearchParameter) {
				NmeSearchParameter realParam = (NmeSearchParameter) param;
				DbHelper.setParameter(ps, position++,
						table.getColumnType(realParam.getName()),
						realParam.getValue());
			} else {
				throw new IllegalArgumentException(getClass() + " setting parametr that is not " + 
						NmeSearchParameter.class.getSimpleName());
			}
		}
	}
	
	@Override
	public long getRequestCount() {
		return reqCount;
	}

	@Override
	public Iterable<T> getUnmatched() throws NmeException {
		try {
			// The unmatched query always reads the in-list table, so even a small list is written
			// out here, replaying its buffered keys.
			if (insertRowBatcher == null) {
				initInsertRowBatcher();
			}
			insertRowBatcher.flush();
			conn.commitTransaction();
			disposeQueries();
			String sql = acc.getCommands().buildInlistUnmatched(table, getSelectColumns(), inLTable, keyName, attributes);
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
				if(!ok) {
					SqlUtils.safeStatementClose(ps);
				}
			}
		} catch (SQLException e) {
			throw new NmeException(e);
		}
	}
	
	/**
	 * Closes whichever iterator is still open so that each new query or dispose releases the
	 * previous statement and result set.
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
	
	private abstract class DisposableAbstractLazyIterator extends AbstractLazyIterator<T> {
		/**
		 * Should be called whenever unused or abandoned before hasNext returns false
		 */
		public abstract void dispose() throws NmeException;
	}
	
	/**
	 * Iterates one query's result set, where columns 1 and 2 hold the creation and deletion
	 * transaction ids and converted data starts at column 3.
	 */
	private class ResultIterator extends DisposableAbstractLazyIterator  {
		
		private final PreparedStatement ps;
		private final ResultSet rs;
		
		public ResultIterator(PreparedStatement ps, ResultSet rs) {
			this.ps = ps;
			this.rs = rs;
		}
		
		@Override
		public void dispose() throws NmeException {
			try {
				rs.close();
				ps.close();
			} catch (SQLException e) {
				throw new NmeException(e);
			}
		}

		@Override
		protected T loadNextElement() {
			try {
				// Rows the accessor reports as invisible are skipped; null is returned once the
				// result set runs out.
				while (rs.next()) {
					Long ctid = (Long) DbHelper.getValue(rs, 1, EntityColumnType.LONG_INT);
					Long dtid = (Long) DbHelper.getValue(rs, 2, EntityColumnType.LONG_INT);
					if (acc.isVisible(ctid, dtid)) {
						return convert(rs, 3);
					}
				}
				return null;
			} catch (SQLException e) {
				throw new WrappingRuntimeException(e);
			}
		}
	}

	/**
	 * Runs a separate small query for each buffered key, combining the attributes with an equality
	 * on keyName, and chains their results.
	 */
	private class ResultIteratorDirect extends DisposableAbstractLazyIterator {

		private final NmeSearchParameters whereQuery;
		private final String selectColumns;
		private final List<Object> requests;
		private final int requestCount;
		private int pos = 0;
		private boolean exhausted = false;
		private VldbTableAccessor.ResultSetAndPreparedStatement rsps = null;

		public ResultIteratorDirect(NmeSearchParameters attributes,
				String selectColumns, List<Object> requests) {
			this.whereQuery = attributes;
			this.selectColumns = selectColumns;
			this.requests = requests;
			this.requestCount = requests.size();
		}

		@Override
		public void dispose() throws NmeException {
			try {
				if (rsps != null) {
					rsps.getRs().close();
					rsps.getPs().close();
				}
			} catch (SQLException e) {
				throw new NmeException(e);
			}
		}

		/**
		 * Leaves rsps positioned on a row, or sets exhausted once no keys remain. Example with
		 * keys a and b: if a's query has no rows, its statement is closed and b is queried in the
		 * same loop.
		 */
		private void ensureNextRecord() throws NmeException, SQLException {
			while (rsps == null || !rsps.getRs().next()) {
				// rs is exhausted
				if (rsps != null) {
					rsps.getRs().close();
					rsps.getPs().close();
					rsps = null;
				}

				if (pos < requestCount) {
					// A copy per key keeps the shared attributes free of earlier keys.
					NmeSearchParameters localWQ = new NmeSearchParameters(whereQuery);
					localWQ.addParameter(keyName, requests.get(pos++));
					rsps = acc.findResultSet(localWQ, null, selectColumns, ExpectedDataSize.SMALL);
				} else {
					exhausted = true;
					break;
				}
			}
		}

		@Override
		protected T loadNextElement() {
			try {
				// Repeats until a visible row is found or every key's query has been read.
				while(!exhausted) {
					ensureNextRecord();

					if (rsps != null) { // rsps is null only once all requests are exhausted
						Long ctid = (Long) DbHelper.getValue(rsps.getRs(), 1, EntityColumnType.LONG_INT);
						Long dtid = (Long) DbHelper.getValue(rsps.getRs(), 2, EntityColumnType.LONG_INT);
						if (acc.isVisible(ctid, dtid)) {
							return convert(rsps.getRs(), 3);
						}
					} else {
						break;
					}
				}
			} catch (SQLException | NmeException e) {
				throw new WrappingRuntimeException(e);
			}
			return null;
		}
	}
}
