/*
 * Stores event-handling sessions and their serialized events in two database tables whose names
 * start with the prefix given to the constructor. The constructor opens a non-transactional main
 * connection, creates any missing table, deletes sessions in the RECEIVING or PUBLISHED state with
 * their events, and then loads the remaining session rows into a synchronized in-memory set. Each
 * session object is built from a session row and is handed this instance and the data source. New
 * sessions are inserted in the RECEIVING state and added to the set. Queries run on the shared
 * main connection, and close shuts each loaded session before that connection.
 */
package com.garnolor.nme.engine.event.persistence.db;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class NmeEventPersistenceDb<EVENT_TYPE> implements INmeEventPersistence<EVENT_TYPE> {

	/** Shared column names */
	protected static final String S_COL_ID = "id";
	protected static final String S_COL_TASK_ID = "task_id";
	protected static final String S_COL_STATE = "state";
	protected static final String S_COL_TRANSACTION_ID = "transaction_id";
	protected static final String S_COL_ALL_TRANSACTIONS_COMMITTED_IDS_UPPER_BOUND = "all_transactions_committed_ids_upper_bound";

	/** Event column names */
	protected static final String E_COL_SESSION_ID = "session_id";
	protected static final String E_COL_TYPE = "type";
	protected static final String E_COL_SEQ_NUM = "seq_num";
	protected static final String E_COL_DATA = "data";

	/** Table names (prefixed with the prefix given to the constructor) */
	final String TABLE_SESSION;
	final String TABLE_EVENT;

	private final IDataSource dataSource;
	/**
	 * Every statement in this class runs on this one connection; it stays open until close().
	 */
	private final IConnection mainConnection;
	/** Loaded sessions into memory. */
	private final Set<NmeEventPersistedSessionDb<EVENT_TYPE>>
			sessions = Collections.synchronizedSet(new HashSet<NmeEventPersistedSessionDb<EVENT_TYPE>>());
	/**
	 * Maps an event type string to the serializer for that type; it is passed on unchanged through
	 * getSerializerFn.
	 */
	private final Function<String, ISerializer<EVENT_TYPE>> eventTypeSerializerFn;
	private final ILogger logger;

	/**
	 * @param dataSource     JDBC datasource
	 * @param prefix         Tables prefix
	 * @param logger         Logger
	 * @throws NmeException When failure.
	 */
	public NmeEventPersistenceDb(IDataSource dataSource, String prefix, Function<String, ISerializer<EVENT_TYPE>> eventTypeSerializerFn,
								 ILogger logger) throws NmeException {
		this.dataSource = dataSource;
		try {
			// A failed connection is logged as fatal with the logger parameter and rethrown as
			// NmeException, so no instance is built.
			this.mainConnection = dataSource.getNonTransactionalConnection();
		} catch (SQLException e) {
			logger.fatal("Cannon connect to the database storage", e);
			throw new NmeException(e);
		}
		this.eventTypeSerializerFn = eventTypeSerializerFn;
		this.logger = logger;

		this.TABLE_SESSION = prefix + "session";
		this.TABLE_EVENT = prefix + "event";

		// The tables must exist before the cleanup and load below query them.
		createNewTablesIfNotExist();

		// Cleanup runs before loading, so deleted RECEIVING or PUBLISHED sessions never reach the
		// in-memory set.
		clearUnnecessarySessions();
		this.sessions.addAll(getSessionsFromDB());
	}

	/**
	 * Deletes the sessions in the RECEIVING or PUBLISHED state together with their events.
	 * @return The ids of the deleted sessions.
	 */
	private Set<Long> clearUnnecessarySessions() {
		Set<Long> sessionIds = new HashSet<>();
		PreparedStatement ps = null;

		try {
			// The state column holds the enum index, so both states are matched by their integer
			// index.
			String selectSessionIdsSQL = MessageFormat.format("SELECT {0} FROM {1} WHERE {2} IN (?, ?) ", S_COL_ID, TABLE_SESSION, S_COL_STATE);
			ps = mainConnection.prepareStatement(selectSessionIdsSQL);
			ps.setInt(1, NmeEventHandlerTaskState.RECEIVING.getIndex());
			ps.setInt(2, NmeEventHandlerTaskState.PUBLISHED.getIndex());

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sessionIds.add(rs.getLong(S_COL_ID));
			}

			// Returning here avoids building "IN ()" from an empty placeholder list, which is not
			// valid SQL.
			if (sessionIds.isEmpty()) {
				return sessionIds;
			}

			// The select statement is closed before ps is reassigned, because the finally block
			// closes only the last statement held in ps.
			SqlUtils.safeStatementClose(ps);

			// One placeholder list serves both deletes because both bind the same ids; for
			// example, 3 ids give "?, ?, ?".
			String placeholders = generatePlaceholders(sessionIds.size());
			String deleteEventsSQL = MessageFormat.format("DELETE FROM {0} WHERE {1} IN ({2})", TABLE_EVENT, E_COL_SESSION_ID, placeholders);

			ps = mainConnection.prepareStatement(deleteEventsSQL);
			// A fresh iterator over the unchanged set binds the ids as parameters 1 to n.
			Iterator<Long> iterator = sessionIds.iterator();
			for (int i = 1; i <= sessionIds.size(); i++) {
				ps.setLong(i, iterator.next());
			}

			ps.executeUpdate();

			SqlUtils.safeStatementClose(ps);

			String deleteSessionsSQL = MessageFormat.format("DELETE FROM {0} WHERE {1} IN ({2})", TABLE_SESSION, S_COL_ID, placeholders);

			ps = mainConnection.prepareStatement(deleteSessionsSQL);
			iterator = sessionIds.iterator();
			for (int i = 1; i <= sessionIds.size(); i++) {
				ps.setLong(i, iterator.next());
			}

			ps.executeUpdate();

		} catch (SQLException e) {
			// SQL errors become unchecked, so the constructor and reloadSessions pass them on
			// without declaring them.
			throw new RuntimeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
		return sessionIds;
	}


	/**
	 * Builds one "?" per value, separated by ", ". A size of 1 gives "?", 3 gives "?, ?, ?", and
	 * zero or a negative size gives an empty string.
	 */
	private String generatePlaceholders(int size) {
		if (size < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		for (int i = 1; i < size; i++) {
			sb.append(", ?");
		}
		return sb.toString();
	}

	/**
	 * Uses its own Connector from the data source instead of the main connection, and closes it in
	 * the finally block. Each table is checked on its own, so if only the event table is missing,
	 * only that table is created.
	 */
	public void createNewTablesIfNotExist() throws NmeException {
		Connector connector = null;
		PreparedStatement ps = null;

		try {
			// Create connector
			connector = Connector.getConnector(dataSource);
			connector.open(false);

			// Create the session table
			Table sessionTable = new Table(TABLE_SESSION);
			if (!connector.tableExists(TABLE_SESSION)) {
				logger.info(MessageFormat.format("The table {0} doesn't exist. Creating a new one", TABLE_SESSION));
				// createSession inserts by position, so this column order (id, task, transaction,
				// state, upper bound) must match its parameter order.
				sessionTable.addColumn(S_COL_ID, long.class, true);
				sessionTable.addColumn(S_COL_TASK_ID, long.class, true);
				sessionTable.addColumn(S_COL_TRANSACTION_ID, long.class, true);
				sessionTable.addColumn(S_COL_STATE, int.class, true);
				sessionTable.addColumn(S_COL_ALL_TRANSACTIONS_COMMITTED_IDS_UPPER_BOUND, long.class, true);
				// With id as the primary key, creating a session with an existing id is rejected
				// by the database and surfaces from createSession as NmeException.
				sessionTable.setPrimaryKeyColumn(S_COL_ID);

				connector.createTable(sessionTable);
			}

			// Create the event table
			if (!connector.tableExists(TABLE_EVENT)) {
				logger.info(MessageFormat.format("The table {0} doesn't exist. Creating a new one", TABLE_EVENT));
				Table eventTable = new Table(TABLE_EVENT);
				eventTable.addColumn(E_COL_SESSION_ID, long.class, true);
				eventTable.addColumn(E_COL_TYPE, String.class, true);
				eventTable.addColumn(E_COL_SEQ_NUM, long.class, true);
				eventTable.addColumn(E_COL_DATA, byte[].class, true);

				// Indexes the event rows on session id, then type.
				eventTable.addIndex(false).addComponent(E_COL_SESSION_ID).addComponent(E_COL_TYPE);

				connector.createTable(eventTable);
			}
		} catch (SQLException e) {
			// Only the message is logged; the full exception is wrapped and rethrown.
			logger.warn(e.getMessage());
			throw new NmeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
			if (connector != null) {
				connector.close();
			}
		}
	}

	@Override
	public void close() throws NmeException {
		try {
			// Iterating a synchronized set needs a manual lock on it, or a concurrent add or
			// remove could break the loop.
			synchronized (sessions) {
				for (NmeEventPersistedSessionDb<EVENT_TYPE> session : sessions) {
					session.close();
				}
			}
			// Sessions are closed first and the shared connection last.
			mainConnection.close();
		} catch (SQLException e) {
			throw new NmeException(e);
		}
	}

	@Override
	public void reloadSessions() {
		// Deletes finished or receiving sessions from the database, then drops them from the
		// in-memory set; the other sessions keep their objects and connections.
		Set<Long> removedIds = clearUnnecessarySessions();
		// Only removes sessions; rows added to the database by other means are not loaded here.
		sessions.removeIf(session -> removedIds.contains(session.getId()));
	}

	@Override
	public List<INmeEventPersistedSession<EVENT_TYPE>> getSessions() {
		// Returns a copy, so later changes to the set do not show in the list; its order follows
		// the HashSet, not the ids.
		return new ArrayList<INmeEventPersistedSession<EVENT_TYPE>>(getSessionsFromMemory());
	}

	/**
	 * Gets the sessions loaded in memory.
	 * @return Loaded sessions.
	 */
	private Set<NmeEventPersistedSessionDb<EVENT_TYPE>> getSessionsFromMemory() {
		return sessions;
	}

	/**
	 * Loads all sessions from DB. Used in constructor.
	 * @return All sessions from the DB.
	 */
	public Set<NmeEventPersistedSessionDb<EVENT_TYPE>> getSessionsFromDB() {
		// Each call builds new session objects and does not add them to the in-memory set. A
		// failure from the session constructor is wrapped unchecked.
		Set<NmeEventPersistedSessionDb<EVENT_TYPE>> ret = new HashSet<NmeEventPersistedSessionDb<EVENT_TYPE>>();

		String SQL = MessageFormat.format("SELECT * FROM {0}", TABLE_SESSION);
		PreparedStatement ps = null;

		try {
			ps = mainConnection.prepareStatement(SQL);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new NmeEventPersistedSessionDb<EVENT_TYPE>(
						this, dataSource,
						rs.getLong(S_COL_ID),
						rs.getLong(S_COL_TASK_ID),
						NmeEventHandlerTaskState.byIndex(rs.getInt(S_COL_STATE)),
						rs.getLong(S_COL_TRANSACTION_ID),
						rs.getLong(S_COL_ALL_TRANSACTIONS_COMMITTED_IDS_UPPER_BOUND))
				);
			}
		}
		catch (SQLException | NmeException e) {
			throw new RuntimeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}

		return ret;
	}

	@Override
	public INmeEventPersistedSession<EVENT_TYPE> getSessionById(long id) {
		// Reads the database, not the memory set, so the result is a new object separate from any
		// loaded session, and it is not added to the set. It returns null when no row has that id.
		INmeEventPersistedSession<EVENT_TYPE> ret = null;

		String SQL = MessageFormat.format("SELECT * FROM {0} WHERE {1} = ?", TABLE_SESSION, S_COL_ID);
		PreparedStatement ps = null;

		try {
			ps = mainConnection.prepareStatement(SQL);
			ps.setLong(1, id);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ret = new NmeEventPersistedSessionDb<EVENT_TYPE>(
						this, dataSource,
						rs.getLong(S_COL_ID),
						rs.getLong(S_COL_TASK_ID),
						NmeEventHandlerTaskState.byIndex(rs.getInt(S_COL_STATE)),
						rs.getLong(S_COL_TRANSACTION_ID),
						rs.getLong(S_COL_ALL_TRANSACTIONS_COMMITTED_IDS_UPPER_BOUND));
			}
		} catch (SQLException | NmeException e) {
			throw new RuntimeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}

		return ret;
	}

	@Override
	public INmeEventPersistedSession<EVENT_TYPE> createSession(long sessionId, long taskId, long transactionId, long
			allTransactionsCommittedUnderThisId) throws NmeException {

		// The VALUES list has no column names, so it relies on the column order the table was
		// created with.
		String SQL = MessageFormat.format("INSERT INTO {0} VALUES (?, ?, ?, ?, ?)", TABLE_SESSION);
		PreparedStatement ps = null;

		try {
			ps = mainConnection.prepareStatement(SQL);
			ps.setLong(1, sessionId);
			ps.setLong(2, taskId);
			ps.setLong(3, transactionId);
			// Every new session starts as RECEIVING, so if the process restarts before its state
			// changes, the constructor's cleanup deletes it.
			ps.setInt(4, NmeEventHandlerTaskState.RECEIVING.getIndex());
			ps.setLong(5, allTransactionsCommittedUnderThisId);
			ps.executeUpdate();
		}
		catch (SQLException e) {
			throw new NmeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}

		// The in-memory object is created only after the insert succeeded; a failed insert throws
		// before anything is added to the set.
		NmeEventPersistedSessionDb<EVENT_TYPE> session = new NmeEventPersistedSessionDb<EVENT_TYPE>
				(this, dataSource, sessionId, taskId, NmeEventHandlerTaskState.RECEIVING, transactionId, allTransactionsCommittedUnderThisId);

		sessions.add(session);

		return session;
	}

	@Override
	public Function<String, ISerializer<EVENT_TYPE>> getSerializerFn() {
		return eventTypeSerializerFn;
	}

	@Override
	public void removeAllSessions() {
		// Event rows are deleted before the session rows, then the in-memory set is cleared.
		String SQL = MessageFormat.format("DELETE FROM {0}", TABLE_SESSION);
		PreparedStatement ps = null;

		try {
			ps = mainConnection.prepareStatement(MessageFormat.format("DELETE FROM {0}", TABLE_EVENT));
			ps.executeUpdate();
			SqlUtils.safeStatementClose(ps);
			ps = mainConnection.prepareStatement(SQL);
			ps.executeUpdate();
			// The set is cleared only after both deletes succeed.
			sessions.clear();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
	}

	/**
	 * Only the in-memory set changes; the session's rows stay in the database until a cleanup or
	 * removeAllSessions deletes them.
	 */
	public void removeSession(NmeEventPersistedSessionDb<EVENT_TYPE> session) {
		sessions.remove(session);
	}
}
