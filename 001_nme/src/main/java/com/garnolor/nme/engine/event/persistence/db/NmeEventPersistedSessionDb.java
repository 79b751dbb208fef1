/*
 * Keeps one event session in database tables through its own transactional connection. Added
 * events are serialized per type and batch-inserted into the event table with increasing sequence
 * numbers. Each state change (commit, start of publishing, crash, published) updates the session
 * row and commits the transaction. While the session is publishing, it lists distinct event types
 * and returns per-type readers ordered by sequence number. Removal deletes the events and the
 * session row in one transaction, deregisters the session from its owning store, and closes the
 * connection.
 */
package com.garnolor.nme.engine.event.persistence.db;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventReader;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.internal.engine.exec.NmeTaskProgressReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class NmeEventPersistedSessionDb<EVENT_TYPE> implements INmeEventPersistedSession<EVENT_TYPE> {

    /**
     * Number of queued inserts after which addEvent executes the batch and commits it.
     */
    private static final int BATCH_SIZE = 1000;

    private final NmeEventPersistenceDb<EVENT_TYPE> owner;
    /**
     * Owned by this session: opened in the constructor and closed once by close().
     */
    private final IConnection connection;

    private final long sessionId;
    private final long taskId;
    private NmeEventHandlerTaskState state;
    private final long transactionId;
    private final long allTransactionsCommittedUnderThisId;
    /**
     * Set only by startPublishing and cleared by publishingCrashed or published, which both
     * dereference it.
     */
    private NmeTaskProgressReporter progressReporter;

    private INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt currentPublishAttempt;
    /**
     * In-memory only: startPublishing appends one entry per call, and getPublishAttempts returns
     * this same list.
     */
    private final List<INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt> publishAttempts = new ArrayList<>();

    /**
     * Set only by commit, so it stays null until commit is called on this object.
     */
    private Instant commitTimestamp;

    private final Function<String, ISerializer<EVENT_TYPE>> serializerFn;

    /**
     * Prepared once and reused for every added event; it is closed in close().
     */
    private final PreparedStatement eventPS;

    /**
     * Starts at 0 for each object, so the first event gets seq_num 1; getEvents orders rows by
     * this column.
     */
    private long seqNumCounter = 0;
    /**
     * Rows queued in eventPS since the last executed batch.
     */
    private int batchCounter = 0;

    private boolean connectionClosed;


    /**
     * The constructor only opens the connection and prepares the insert statement; it writes no
     * session row. The caller supplies the starting state.
     */
    public NmeEventPersistedSessionDb(NmeEventPersistenceDb<EVENT_TYPE> owner, IDataSource dataSource, long sessionId, long taskId, NmeEventHandlerTaskState state, long transactionId, long allTransactionsCommittedUnderThisId) throws NmeException {
        this.owner = owner;
        this.sessionId = sessionId;
        this.taskId = taskId;
        this.state = state;
        this.transactionId = transactionId;
        this.allTransactionsCommittedUnderThisId = allTransactionsCommittedUnderThisId;
        this.serializerFn = owner.getSerializerFn();


        try {
            this.connection = dataSource.getTransactionalConnection();

            // MessageFormat fills in only the table and column names; the row values are bound as
            // parameters.
            String SQL = MessageFormat.format("INSERT INTO {0} ({1}, {2}, {3}, {4}) VALUES (?, ?, ?, ?)",
                    owner.TABLE_EVENT,
                    "session_id", "type", "seq_num", "data");
            this.eventPS = connection.prepareStatement(SQL);
        } catch (SQLException e) {
            throw new NmeException(e);
        }

        this.connectionClosed = false;
    }


    @Override
    public List<INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt> getPublishAttempts() {
        return publishAttempts;
    }

    @Override
    public void addEvent(String type, EVENT_TYPE event) throws NmeException {
        // Locking on the shared statement stops concurrent calls from interleaving parameter
        // setting with addBatch, so each row keeps its own sequence number.
        synchronized (this.eventPS) {
            try {
                this.eventPS.setLong(1, this.sessionId);
                this.eventPS.setString(2, type);
                this.eventPS.setLong(3, ++this.seqNumCounter);
                // The serializer is chosen by event type, and the whole event is serialized into
                // memory before being bound as a stream.
                this.eventPS.setBinaryStream(4, serializeEventToInputStream(event, serializerFn.apply(type)));

                this.eventPS.addBatch();
                // For example, the 1000th call makes batchCounter 1000: the batch runs, is
                // committed, and the counter resets. The 1001st call starts a new batch. Rows
                // written this way are committed before commit() runs, which is why rollback has
                // to delete them.
                if (++this.batchCounter >= BATCH_SIZE) {
                    this.eventPS.executeBatch();
                    this.connection.commitTransaction();
                    this.batchCounter = 0;
                }
            } catch (SQLException e) {
                throw new NmeException(e);
            }
        }
    }

    /**
     * Any IOException from the serializer is wrapped unchecked, so addEvent can call this without
     * declaring it.
     */
    private static <EVENT_TYPE> InputStream serializeEventToInputStream(EVENT_TYPE event, ISerializer<EVENT_TYPE> serializer) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            serializer.serialize(event, bos);
        } catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }

    @Override
    public void rollback() throws NmeException {
        // Rollback is refused once the session is READY or CRASHED_PUBLISHING. It is allowed in
        // other states, such as RECEIVING.
        if (this.state == NmeEventHandlerTaskState.READY || state == NmeEventHandlerTaskState.CRASHED_PUBLISHING) {
            throw new IllegalStateException("Cannot rollback when in state " + this.state.name());
        }
        // remove already closes the session. The second close only closes the statement again,
        // because the connectionClosed flag skips the connection.
        remove();
        close();
    }

    @Override
    public void prepareCommit() throws NmeException {
        // execute remaining batches
        try {
            // Writes the rows still queued (fewer than BATCH_SIZE) but does not commit them. They
            // are committed by the transaction commit inside changeSessionState. If commit runs
            // without this call first, those queued rows are not written.
            this.eventPS.executeBatch();
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Uses a new statement on each call, closed in finally. Its commitTransaction also commits any
     * other pending work on this connection, such as event rows executed by prepareCommit.
     */
    void changeSessionState(NmeEventHandlerTaskState state) throws NmeException {
        String SQL = MessageFormat.format("UPDATE {0} SET {1} = ? WHERE {2} = ?",
                owner.TABLE_SESSION,
                "state", "id");

        PreparedStatement ps = null;

        try {
            ps = connection.prepareStatement(SQL);

            ps.setInt(1, state.getIndex());
            ps.setLong(2, this.sessionId);

            ps.executeUpdate();

            connection.commitTransaction();
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeStatementClose(ps);
        }
    }

    @Override
    public void commit(Instant timestamp) throws NmeException {
        // Only a session that is still receiving events can be committed.
        if (this.state != NmeEventHandlerTaskState.RECEIVING) {
            throw new IllegalStateException("Cannot commit when in state " + this.state.name());
        }

        this.state = NmeEventHandlerTaskState.READY;
        changeSessionState(this.state);

        this.commitTimestamp = timestamp;
    }


    @Override
    public INmeProgressReporter startPublishing() throws NmeException {
        // There is no state check here, so publishing can restart, for example after
        // CRASHED_PUBLISHING. Each call adds a new attempt.
        this.state = NmeEventHandlerTaskState.PUBLISHING;
        changeSessionState(this.state);

        this.progressReporter = new NmeTaskProgressReporter(null);
        currentPublishAttempt = new INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt(null, progressReporter);
        publishAttempts.add(currentPublishAttempt);
        // The reporter is marked started before the caller receives it.
        this.progressReporter.taskStarted();
        return progressReporter;
    }

    @Override
    public void publishingCrashed(Throwable t) throws NmeException {
        if (this.state != NmeEventHandlerTaskState.PUBLISHING) {
            throw new IllegalStateException("Cannot set to CRASHED_PUBLISHING when in state " + this.state.name());
        }
        // Closes the current attempt with a FAILURE result that carries the throwable.
        this.progressReporter.taskFinished();
        this.progressReporter = null;
        currentPublishAttempt.setResult(new NmeTaskResult(NmeTaskResultCode.FAILURE, t));
        currentPublishAttempt = null;

        this.state = NmeEventHandlerTaskState.CRASHED_PUBLISHING;
        changeSessionState(this.state);
    }

    @Override
    public void published() throws NmeException {
        if (this.state != NmeEventHandlerTaskState.PUBLISHING) {
            throw new IllegalStateException("Cannot set to PUBLISHED when in state " + this.state.name());
        }
        this.progressReporter.taskFinished();
        this.progressReporter = null;
        // Closes the current attempt with an OK result and no throwable.
        currentPublishAttempt.setResult(new NmeTaskResult(NmeTaskResultCode.OK, null));
        currentPublishAttempt = null;

        this.state = NmeEventHandlerTaskState.PUBLISHED;
        changeSessionState(this.state);
    }


    @Override
    public void remove() throws NmeException {
        // remove events
        String deleteEventsSQL = MessageFormat.format("DELETE FROM {0} WHERE {1} = ?",
                 owner.TABLE_EVENT,
                "session_id");
        // Events are deleted before their session row. Both deletes are committed together by the
        // single commitTransaction below.
        PreparedStatement pse = null;
        try {
            pse = connection.prepareStatement(deleteEventsSQL);

            pse.setLong(1, this.sessionId);
            pse.executeUpdate();
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeStatementClose(pse);
        }

        // remove session
        String deleteSessionSQL = MessageFormat.format("DELETE FROM {0} WHERE {1} = ?",
                 owner.TABLE_SESSION,
                "id");
        PreparedStatement pss = null;
        try {
            pss = connection.prepareStatement(deleteSessionSQL);

            pss.setLong(1, this.sessionId);
            pss.executeUpdate();
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            SqlUtils.safeStatementClose(pss);
        }

        try {
            connection.commitTransaction();
        } catch (SQLException e) {
            throw new NmeException(e);
        }

        // The session is dropped from the owning store and closed only after the deletes are
        // committed.
        this.owner.removeSession(this);

        this.close();
    }

    @Override
    public List<String> getEventTypes() {
        // Event reads are allowed only while the session is PUBLISHING.
        if (this.state != NmeEventHandlerTaskState.PUBLISHING) {
            throw new IllegalStateException("Cannot get events when in state " + this.state.name());
        }

        List<String> ret = new ArrayList<>();

        String SQL = MessageFormat.format("SELECT DISTINCT {0} FROM {1} WHERE {2} = ?",
                "type",
                owner.TABLE_EVENT,
                "session_id");

        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SQL);
            ps.setLong(1, this.sessionId);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String type = rs.getString("type");
                ret.add(type);
            }

        } catch (SQLException e) {
            // Wrapped unchecked because this method declares no checked exception.
            throw new RuntimeException(e);
        } finally {
            SqlUtils.safeStatementClose(ps);
        }

        return ret;
    }

    @Override
    public INmeEventReader<EVENT_TYPE> getEvents(String type) throws NmeException {
        if (this.state != NmeEventHandlerTaskState.PUBLISHING) {
            throw new IllegalStateException("Cannot get events when in state " + this.state.name());
        }

        PreparedStatement ps = null;
        try {
            // The pattern has no {0}, so the "data" argument is not used; only the table and the
            // two filter columns are filled in.
            String getEventsCountSQL = MessageFormat.format("SELECT COUNT(*) FROM {1} WHERE {2} = ? AND {3} = ?",
                    "data",
                    owner.TABLE_EVENT,
                    "session_id", "type");
            ps = connection.prepareStatement(getEventsCountSQL);
            ps.setLong(1, this.sessionId);
            ps.setString(2, type);

            ResultSet rsCount = ps.executeQuery();
            long count = 0;
            if (rsCount.next()) {
                count = rsCount.getLong(1);
            }
            // The count statement is closed before ps is reused for the data query.
            SqlUtils.safeStatementClose(ps);


            String getEventsSQL = MessageFormat.format("SELECT {0} FROM {1} WHERE {2} = ? AND {3} = ? ORDER BY {4}",
                    "data",
                    owner.TABLE_EVENT,
                    "session_id", "type", "seq_num");
            ps = connection.prepareStatement(getEventsSQL);
            ps.setLong(1, this.sessionId);
            ps.setString(2, type);

            ResultSet rs = ps.executeQuery();

            // On success the statement and result set are not closed here; they go to the reader
            // together with the row count. On failure the catch block closes the statement.
            return new NmeEventReaderDb<>(ps, rs, count, serializerFn, type);

        } catch (SQLException e) {
            SqlUtils.safeStatementClose(ps);
            throw new NmeException(e);
        }
    }


    /**
     * Safe to call more than once: the statement is closed every time, but the connection is
     * rolled back and closed only once. The rollback discards any work that was not committed,
     * such as rows run by prepareCommit without a following commit.
     */
    public void close() throws NmeException {
        SqlUtils.safeStatementClose(this.eventPS);

        try {
            if (!this.connectionClosed) {
                if (this.connection.isTransactional()) {
                    this.connection.rollbackTransaction();
                }
                connection.close();

                this.connectionClosed = true;
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public long getId() {
        return sessionId;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public Instant getCommitTimestamp() {
        return commitTimestamp;
    }

    @Override
    public NmeEventHandlerTaskState getState() {
        return state;
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public long getAllTransactionsCommittedIdsUpperBound() {
        return allTransactionsCommittedUnderThisId;
    }

    /**
     * Two sessions are equal when their session ids match, whatever their state or connection;
     * hashCode uses the same id.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (! (o instanceof NmeEventPersistedSessionDb)) {
            return false;
        }
        NmeEventPersistedSessionDb that = (NmeEventPersistedSessionDb) o;
        return this.sessionId == that.sessionId;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.sessionId);
    }
}
