/*
 * Keeps an in-memory map of session records and mirrors each change to it in an append-only log
 * file named "wal" in the given directory, so the map can be rebuilt on restart. The constructor
 * replays the existing log into the map before opening the file for appending. After that, the
 * public mutators update the map and append one typed record under a shared lock. A record counter
 * triggers compaction, which rewrites every live session as a single full record into "wal2" and
 * moves it over "wal". Every record starts with an integer flag that selects the field layout
 * loadWal must read back in the same order.
 */
package com.garnolor.nme.engine.event.persistence.file;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.engine.event.persistence.ISessionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import static com.garnolor.dqc.commons.serialize.Serialize.deserializeBigLong;
import static com.garnolor.dqc.commons.serialize.Serialize.deserializeInt;
import static com.garnolor.dqc.commons.serialize.Serialize.deserializeLong;
import static com.garnolor.dqc.commons.serialize.Serialize.serializeBigLong;
import static com.garnolor.dqc.commons.serialize.Serialize.serializeInt;
import static com.garnolor.dqc.commons.serialize.Serialize.serializeInteger;
import static com.garnolor.dqc.commons.serialize.Serialize.serializeLong;

public class NmeEventPersistenceWal {

    /**
     * Compared against the number of records appended since start or the last compaction, not a
     * byte size: the write that brings the count to 10,001 triggers compaction.
     */
    private static final long MAX_WAL_FILE_SIZE = 10_000L;
    private static final ISerializer<Instant> INSTANT_SERIALIZER = new InstantSerializer();
    /**
     * Flags written first in every record; the value picks the field layout that loadWal reads
     * after it.
     */
    private static final int CREATE = 1;
    private static final int STATE_CHANGED = 2;
    private static final int PRE_COMMIT = 3;
    private static final int COMMIT = 4;
    private static final int REMOVE = 5;
    private static final int COMPLETE = 6;

    private final ILogger logger;
    private final File directory;
    private final Path walFile;
    private OutputStream walOutput;
    /**
     * Counts appended records; it starts at zero even when the constructor replayed an existing
     * file, so replayed records don't count toward the threshold.
     */
    private long wallSize = 0L;
    /**
     * Latest known info per session id, holding sessions created and not yet removed; this is what
     * compaction writes out, and the public methods touch it only under locker.
     */
    private final Map<Long, SessionInfo> sessionInfos = new HashMap<>();
    private final Object locker = new Object();

    public NmeEventPersistenceWal(File directory, ILogger logger) throws NmeException {
        this.logger = logger;
        this.directory = directory;
        this.walFile = directory.toPath().resolve("wal");
        try {
            // An existing log is replayed first; a missing one is created empty so the append
            // stream below has a file to open.
            if (walFile.toFile().exists()) {
                sessionInfos.putAll(loadWal());
            } else {
                Files.createFile(walFile);
            }
            // Opened with append set so new records follow the replayed ones instead of truncating
            // the file.
            walOutput = new BufferedOutputStream(new FileOutputStream(walFile.toFile(), true));
        } catch (IOException e) {
            // Any I/O failure, including one raised during replay, is wrapped as NmeException.
            throw new NmeException(e);
        }
    }

    /**
     * Replays records in file order, so a later record for an id overrides earlier ones: CREATE 7,
     * STATE_CHANGED 7, COMMIT 7 leaves session 7 with the committed state and timestamp, and a
     * following REMOVE 7 drops it.
     */
    private Map<Long, SessionInfo> loadWal() throws IOException, NmeException {
        Map<Long, SessionInfo> sis = new HashMap<>();
        try (InputStream input = new BufferedInputStream(new FileInputStream(walFile.toFile()))) {
            while (true) {
                int flag = -1;
                try {
                    // Only end-of-stream while reading a flag ends replay quietly; an exception
                    // thrown while reading the rest of a record is not caught here and propagates.
                    flag = deserializeInt(input);
                } catch (EOFException e) {
                    break;
                }
                if (flag == CREATE) {
                    long id = deserializeLong(input);
                    long taskId = deserializeLong(input);

                    int stateIndex = deserializeInt(input);
                    NmeEventHandlerTaskState state = NmeEventHandlerTaskState.byIndex(stateIndex);

                    long transactionId = deserializeLong(input);
                    long allTransactionsCommitedIdsUpperBound = deserializeLong(input);

                    SessionInfo si = new SessionInfo(id, taskId, state, transactionId, allTransactionsCommitedIdsUpperBound);
                    sis.put(id, si);

                    logger.debug("Session CREATE " + si);
                } else if (flag == STATE_CHANGED) {
                    long id = deserializeLong(input);

                    int stateIndex = deserializeInt(input);
                    NmeEventHandlerTaskState state = NmeEventHandlerTaskState.byIndex(stateIndex);

                    SessionInfo si = sis.get(id);
                    // Update records need an earlier CREATE or COMPLETE for the same id in this
                    // file; otherwise replay aborts.
                    if (si == null) {
                        throw new NmeException("Corrupted WAL: missing session " + id);
                    }
                    si.setState(state);

                    logger.debug("Session STATE_CHANGED " + si);
                } else if (flag == COMMIT) {
                    long id = deserializeLong(input);

                    int stateIndex = deserializeInt(input);
                    // The timestamp is read after the state index, matching the order
                    // writeSessionCommit writes them.
                    Instant commitTimestamp = INSTANT_SERIALIZER.deserialize(input);
                    NmeEventHandlerTaskState state = NmeEventHandlerTaskState.byIndex(stateIndex);

                    SessionInfo si = sis.get(id);
                    if (si == null) {
                        throw new NmeException("Corrupted WAL: missing session " + id);
                    }
                    si.setState(state);
                    si.setCommitTimestamp(commitTimestamp);

                    logger.debug("Session COMMIT " + si);
                } else if (flag == REMOVE) {
                    long id = deserializeLong(input);

                    // Removing an id that isn't in the map is silently ignored, unlike the update
                    // records.
                    sis.remove(id);
                    logger.debug("Session REMOVE " + id);
                } else if (flag == COMPLETE) {
                    // COMPLETE carries every field, so it builds a fresh session and replaces any
                    // earlier one with the same id; compaction writes only these.
                    long id = deserializeLong(input);
                    long taskId = deserializeLong(input);

                    int stateIndex = deserializeInt(input);
                    Instant commitTimestamp = INSTANT_SERIALIZER.deserialize(input);
                    NmeEventHandlerTaskState state = NmeEventHandlerTaskState.byIndex(stateIndex);

                    long transactionId = deserializeLong(input);
                    long allTransactionsCommitedIdsUpperBound = deserializeLong(input);

                    SessionInfo si = new SessionInfo(id, taskId, state, transactionId, allTransactionsCommitedIdsUpperBound);
                    sis.put(id, si);
                    si.setState(state);
                    si.setCommitTimestamp(commitTimestamp);

                    logger.debug("Session COMPLETE " + si);
                } else {
                    // An unknown flag aborts replay, since the bytes after it can't be split into
                    // fields.
                    throw new NmeException("Unknown flag in WAL: " + flag);
                }
            }
        }
        return sis;
    }

    /**
     * Closes the current log, writes one COMPLETE record per live session to wal2, moves it over
     * wal and reopens wal for appending; the caller holds locker, so no record is appended in
     * between. For example, 10,001 records about three live sessions shrink to three records.
     */
    private void compact() throws NmeException {
        try {
            walOutput.close();
            Path newWalFile = directory.toPath().resolve("wal2");
            // Opened without append, so any leftover wal2 is truncated first.
            walOutput = new BufferedOutputStream(new FileOutputStream(newWalFile.toFile()));
            for (ISessionInfo info : sessionInfos.values()) {
                writeSessionComplete(info);
            }
            walOutput.close();
            // REPLACE_EXISTING is needed because wal always exists at this point.
            Files.move(newWalFile, walFile, StandardCopyOption.REPLACE_EXISTING);
            walOutput = new BufferedOutputStream(new FileOutputStream(walFile.toFile(), true));
        } catch (IOException e) {
            throw new NmeException("Failed to compact WAL", e);
        }
    }

    /**
     * Called once after each appended record, while locker is held.
     */
    private void sessionWritten() throws NmeException {
        wallSize += 1;
        if (wallSize > MAX_WAL_FILE_SIZE) {
            compact();
            // After the reset, the next compaction comes once the count again passes 10,000.
            wallSize = 0L;
        }
    }

    public void close() throws NmeException {
        try {
            walOutput.close();
        } catch (IOException e) {
            throw new NmeException("Failed to close WAL", e);
        }
    }

    /**
     * Reads the map under the same lock that the mutators use.
     */
    public ISessionInfo getSession(long id) {
        synchronized (locker) {
            return sessionInfos.get(id);
        }
    }

    /**
     * Stores a copy so later changes to the caller's object don't alter the map, then appends a
     * full CREATE record.
     */
    public void sessionCreated(ISessionInfo info) throws NmeException {
        synchronized (locker) {
            SessionInfo si = new SessionInfo(info);
            sessionInfos.put(si.getId(), si);
            writeSessionCreated(si);
            sessionWritten();
        }
    }

    /**
     * The map gets the whole copy, but the log records only the state; on replay the other fields
     * come from the earlier CREATE or COMPLETE record.
     */
    public void sessionChanged(ISessionInfo info) throws NmeException {
        synchronized (locker) {
            SessionInfo si = new SessionInfo(info);
            sessionInfos.put(si.getId(), si);
            writeSessionStateChanged(si);
            sessionWritten();
        }
    }

    /**
     * Logs only the state and commit timestamp; on replay the id, task and transaction fields come
     * from the earlier CREATE or COMPLETE record.
     */
    public void sessionCommitted(ISessionInfo info) throws NmeException {
        synchronized (locker) {
            SessionInfo si = new SessionInfo(info);
            sessionInfos.put(si.getId(), si);
            writeSessionCommit(si);
            sessionWritten();
        }
    }

    /**
     * The map entry is dropped before the REMOVE record is written, so a later compaction omits
     * the session.
     */
    public void sessionRemoved(ISessionInfo info) throws NmeException {
        synchronized (locker) {
            sessionInfos.remove(info.getId());
            writeSessionRemoved(info.getId());
            sessionWritten();
        }
    }

    /**
     * Layout: flag, id, taskId, state index, transaction id, upper bound; there is no timestamp,
     * so replay leaves it null.
     */
    private void writeSessionCreated(ISessionInfo info) throws NmeException {
        try {
            serializeInteger(CREATE, walOutput);
            serializeLong(info.getId(), walOutput);
            serializeLong(info.getTaskId(), walOutput);
            serializeInteger(info.getState().getIndex(), walOutput);
            serializeLong(info.getTransactionId(), walOutput);
            serializeLong(info.getAllTransactionsCommittedIdsUpperBound(), walOutput);
            // The flush after each record moves it from the buffer to the file before the method
            // returns.
            walOutput.flush();
        } catch (IOException e) {
            throw new NmeException("Failed to update session in WAL", e);
        }
    }

    /**
     * Layout: flag, id, state index.
     */
    private void writeSessionStateChanged(ISessionInfo info) throws NmeException {
        try {
            serializeInteger(STATE_CHANGED, walOutput);
            serializeLong(info.getId(), walOutput);
            serializeInteger(info.getState().getIndex(), walOutput);
            walOutput.flush();
        } catch (IOException e) {
            throw new NmeException("Failed to update session in WAL", e);
        }
    }

    /**
     * Layout: flag, id, state index, then the timestamp, which may be null (see
     * InstantSerializer).
     */
    private void writeSessionCommit(ISessionInfo info) throws NmeException {
        try {
            serializeInteger(COMMIT, walOutput);
            serializeLong(info.getId(), walOutput);
            serializeInteger(info.getState().getIndex(), walOutput);
            INSTANT_SERIALIZER.serialize(info.getCommitTimestamp(), walOutput);
            walOutput.flush();
        } catch (IOException e) {
            throw new NmeException("Failed to update session in WAL", e);
        }
    }

    /**
     * Same fields as CREATE plus the commit timestamp between the state and the transaction id, so
     * one record restores a whole session.
     */
    private void writeSessionComplete(ISessionInfo info) throws NmeException {
        try {
            serializeInteger(COMPLETE, walOutput);
            serializeLong(info.getId(), walOutput);
            serializeLong(info.getTaskId(), walOutput);
            serializeInteger(info.getState().getIndex(), walOutput);
            INSTANT_SERIALIZER.serialize(info.getCommitTimestamp(), walOutput);
            serializeLong(info.getTransactionId(), walOutput);
            serializeLong(info.getAllTransactionsCommittedIdsUpperBound(), walOutput);
            walOutput.flush();
        } catch (IOException e) {
            throw new NmeException("Failed to update session in WAL", e);
        }
    }

    /**
     * Layout: flag, id.
     */
    private void writeSessionRemoved(long sessionId) throws NmeException {
        try {
            serializeInteger(REMOVE, walOutput);
            serializeLong(sessionId, walOutput);
            walOutput.flush();
        } catch (IOException e) {
            throw new NmeException("Failed to remove session in WAL", e);
        }
    }

    /**
     * Mutable snapshot of a session kept in the map; id, task and transaction fields are fixed,
     * while state and commit timestamp change during replay.
     */
    private static class SessionInfo implements ISessionInfo {

        private final long id;
        private final long taskId;
        private Instant commitTimestamp;
        private NmeEventHandlerTaskState state;
        private final long transactionId;
        private final long allTransactionsCommitedIdsUpperBound;

        /**
         * Leaves commitTimestamp null; replay sets it from a COMMIT or COMPLETE record.
         */
        public SessionInfo(long id, long taskId, NmeEventHandlerTaskState state, long transactionId, long allCommitedTransactionsIdsUpperBound) {
            this.id = id;
            this.taskId = taskId;
            this.state = state;
            this.transactionId = transactionId;
            this.allTransactionsCommitedIdsUpperBound = allCommitedTransactionsIdsUpperBound;
        }

        /**
         * Copies the values the given info returns at call time.
         */
        public SessionInfo(ISessionInfo info) {
            this.id = info.getId();
            this.taskId = info.getTaskId();
            this.state = info.getState();
            this.commitTimestamp = info.getCommitTimestamp();
            this.transactionId = info.getTransactionId();
            this.allTransactionsCommitedIdsUpperBound = info.getAllTransactionsCommittedIdsUpperBound();
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public long getTaskId() {
            return taskId;
        }

        @Override
        public NmeEventHandlerTaskState getState() {
            return state;
        }

        @Override
        public Instant getCommitTimestamp() {
            return commitTimestamp;
        }

        public void setState(NmeEventHandlerTaskState state) {
            this.state = state;
        }

        public void setCommitTimestamp(Instant commitTimestamp) {
            this.commitTimestamp = commitTimestamp;
        }

        @Override
        public String toString() {
            // The transaction fields are left out of the log text.
            return String.format("[id=%s, taskId=%s, commitTimestamp=%s, state=%s]", id, taskId, commitTimestamp, state);
        }

        @Override
        public long getTransactionId() {
            return transactionId;
        }

        @Override
        public long getAllTransactionsCommittedIdsUpperBound() {
            return allTransactionsCommitedIdsUpperBound;
        }
    }

    /**
     * Encodes an Instant as epoch seconds followed by nanoseconds; for example, 1.5 s after the
     * epoch becomes 1 and 500000000.
     */
    private static class InstantSerializer implements ISerializer<Instant> {

        @Override
        public Instant deserialize(InputStream input) throws IOException {
            Long lv = deserializeBigLong(input);
            // A null marker has no nano field after it, mirroring serialize.
            if (lv == null) {
                return null;
            }
            int nano = deserializeInt(input);
            return Instant.ofEpochSecond(lv, nano);
        }

        @Override
        public void serialize(Instant object, OutputStream output) throws IOException {
            // Null writes only the null marker, so the commit timestamp of an uncommitted session
            // comes back as null.
            if (object == null) {
                serializeBigLong(null, output);
            } else {
                Long lv = object.getEpochSecond();
                int nano = object.getNano();
                serializeBigLong(lv, output);
                serializeInt(nano, output);
            }
        }
    }
}
