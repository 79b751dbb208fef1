/*
 * Keeps one event session on disk as a directory holding one data file per event type and a meta
 * file with per-type counts and publish attempts. A new session starts in RECEIVING and appends
 * events through accessors created on first use of a type; prepareCommit closes their writers and
 * saves metadata, then commit sets READY and a timestamp. startPublishing sets PUBLISHING and
 * opens a publish attempt, which ends through published or publishingCrashed; each of these saves
 * metadata and reports to the owning persistence. The second constructor rebuilds a stored session
 * from the info the owner supplies plus the meta file.
 */
package com.garnolor.nme.engine.event.persistence.file;

import static com.garnolor.nme.core.events.NmeEventHandlerTaskState.CRASHED_PUBLISHING;
import static com.garnolor.nme.core.events.NmeEventHandlerTaskState.PUBLISHED;
import static com.garnolor.nme.core.events.NmeEventHandlerTaskState.PUBLISHING;
import static com.garnolor.nme.core.events.NmeEventHandlerTaskState.READY;
import static com.garnolor.nme.core.events.NmeEventHandlerTaskState.RECEIVING;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.util.NmeCloseUtil;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.ISessionInfo;
import com.garnolor.nme.internal.engine.exec.NmeTaskProgressInfo;
import com.garnolor.nme.internal.engine.exec.NmeTaskProgressReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;

public class NmeEventPersistedSessionFile<EVENT_TYPE> implements INmeEventPersistedSession<EVENT_TYPE> {

  /**
   * Fixed name of the metadata file inside the session directory.
   */
  private static final String META_FILE = "meta";

  /**
   * Data files are named this prefix plus the event type; loadAccessors recovers the type by
   * stripping it.
   */
  private static final String DATA_FILE_PREFIX = "data-";

  private final NmeEventPersistenceFile<EVENT_TYPE> owner;
  private final long sessionId;
  private final long taskId;
  private Instant commitTimestamp;
  private NmeEventHandlerTaskState state;
  private final long transactionId;
  private final long allTransactionsCommittedIdsUpperBound;

  /**
   * currentPublishAttempt and progressReporter are set only between startPublishing and published
   * or publishingCrashed.
   */
  private NmeEventHandlerTaskPublishAttempt currentPublishAttempt;
  private NmeTaskProgressReporter progressReporter;

  private final List<NmeEventHandlerTaskPublishAttempt> publishAttempts;
  private final File sessionDirectory;
  /**
   * One accessor per event type, keyed by the type string; addEvent and ensureAccessor also use
   * this map as their lock.
   */
  private final Map<String, NmeEventPersistedAccessor<EVENT_TYPE>> accessors;
  /**
   * Maps an event type to its serializer; a null result means the type is unknown.
   */
  private final Function<String, ISerializer<EVENT_TYPE>> eventTypes;

  /**
   * Fresh session: no accessors, no publish attempts, and no commit timestamp until commit sets
   * one.
   */
  NmeEventPersistedSessionFile(NmeEventPersistenceFile<EVENT_TYPE> owner, long sessionId, long taskId,
                               File sessionDirectory, NmeEventHandlerTaskState state,
                               long transactionId, long allTransactionsCommittedIdsUpperBound) {
    this.accessors = new HashMap<>();
    this.owner = owner;
    this.eventTypes = owner.getSerializerFn();
    this.sessionId = sessionId;
    this.sessionDirectory = sessionDirectory;
    this.state = state;
    this.taskId = taskId;
    this.publishAttempts = new ArrayList<>();
    this.transactionId = transactionId;
    this.allTransactionsCommittedIdsUpperBound = allTransactionsCommittedIdsUpperBound;
  }

  /**
   * Reload path: identity, state and timestamp come from sessionInfo, while event counts and
   * publish attempts come from the meta file.
   */
  NmeEventPersistedSessionFile(NmeEventPersistenceFile<EVENT_TYPE> owner, long sessionId,
                               File sessionDirectory, ISessionInfo sessionInfo) throws NmeException {
    this.accessors = new HashMap<>();
    this.owner = owner;
    this.eventTypes = owner.getSerializerFn();
    this.sessionId = sessionId;
    this.sessionDirectory = sessionDirectory;
    this.state = sessionInfo.getState();
    this.taskId = sessionInfo.getTaskId();
    this.commitTimestamp = sessionInfo.getCommitTimestamp();
    this.transactionId = sessionInfo.getTransactionId();
    this.allTransactionsCommittedIdsUpperBound = sessionInfo.getAllTransactionsCommittedIdsUpperBound();
    Metadata md = loadAccessors();
    this.publishAttempts = md.publishAttempts;
  }

  private Metadata loadAccessors() throws NmeException {
    Metadata md = loadMetadata();

    // Data files of a session still in RECEIVING are not opened; only its metadata, possibly
    // empty, is returned.
    if (state == RECEIVING) {
      return md;
    }

    // Only names with the data prefix are taken, so the meta file is skipped.
    File[] dataFiles = sessionDirectory.listFiles(pathname -> pathname.getName().startsWith(DATA_FILE_PREFIX));
    for (File dataFile : dataFiles) {
      String type = dataFile.getName().substring(DATA_FILE_PREFIX.length());
      ISerializer<EVENT_TYPE> serializer = eventTypes.apply(type);
      if (serializer == null) {
        throw new NmeException("Persisted event dataFile - unknown eventType: " + type);
      }

      // Every data file needs a matching count in the metadata; for example, a file "data-x" needs
      // an entry "x", or loading stops.
      Long count = md.eventCounts.get(type);
      if (count == null) {
        throw new NmeException("Persisted event dataFile - unknown eventCount for eventType: " + type);
      }
      accessors.put(type, new NmeEventPersistedAccessor<>(dataFile, serializer, count));
    }
    return md;
  }

  /**
   * In-memory form of the meta file, filled by loadMetadata.
   */
  private static class Metadata {
    private final Map<String, Long> eventCounts = new HashMap<>();
    private List<NmeEventHandlerTaskPublishAttempt> publishAttempts = new ArrayList<>();
  }

  private Metadata loadMetadata() throws NmeException {
    Metadata md = new Metadata();
    InputStream is = null;
    try {
      Path attrFile = sessionDirectory.toPath().resolve(META_FILE);
      if (!Files.exists(attrFile)) {
        return md;  // for state RECEIVING: there are no metadata
      }

      is = Files.newInputStream(attrFile, StandardOpenOption.READ);
      // The layout read here must match saveMetadata: an int number of types, then a prefixed
      // string and a long per type, then an int number of attempts, then each attempt's result and
      // progress.
      int count = Serialize.deserializeInt(is);
      for (int i = 0; i < count; i++) {
        String eventType = Serialize.deserializePrefixString(is);
        Long eventCount = Serialize.deserializeLong(is);
        md.eventCounts.put(eventType, eventCount);
      }

      int paCount = Serialize.deserializeInt(is);
      for (int i = 0; i < paCount; i++) {
        NmeTaskResult result = NmeTaskResult.deserialize(is);
        INmeTaskProgressInfo progress = NmeTaskProgressInfo.deserialize(is);
        NmeEventHandlerTaskPublishAttempt pa = new NmeEventHandlerTaskPublishAttempt(result, progress);
        md.publishAttempts.add(pa);
      }
    } catch (IOException e) {
      throw new NmeException("Cannot load Metadata", e);
    } finally {
      StreamUtils.safeClose(is);
    }
    return md;
  }

  private void saveMetadata() throws NmeException {
    Path attrFile = sessionDirectory.toPath().resolve(META_FILE);
    OutputStream os = null;
    try {
      os = Files.newOutputStream(attrFile, StandardOpenOption.CREATE);
      // Counts come from the accessors, so a type gets an entry only if an accessor exists for it,
      // which loadAccessors demands for every data file.
      Serialize.serializeInt(accessors.size(), os);
      for (Map.Entry<String, NmeEventPersistedAccessor<EVENT_TYPE>> entryAttr : accessors.entrySet()) {
        Serialize.serializePrefixString(entryAttr.getKey(), os);
        Serialize.serializeLong(entryAttr.getValue().getCount(), os);
      }
      // Every attempt is written, including the current one whose result was just set by the
      // caller.
      Serialize.serializeInt(publishAttempts.size(), os);
      for (INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt attempt : publishAttempts) {
        NmeTaskResult.serialize(os, attempt.getResult());
        NmeTaskProgressInfo.serialize(os, attempt.getProgress());
      }
    } catch (IOException e) {
      throw new NmeException("Cannot save Metadata", e);
    } finally {
      StreamUtils.safeClose(os);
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
    return allTransactionsCommittedIdsUpperBound;
  }

  @Override
  public List<NmeEventHandlerTaskPublishAttempt> getPublishAttempts() {
    return publishAttempts;
  }

  /**
   * Called only from addEvent, which already holds this lock; Java monitors are reentrant, so the
   * nested block does not deadlock.
   */
  private void ensureAccessor(String type) throws NmeException {
    // Locks creation; addEvent holds the same lock around its get and write.
    synchronized (accessors) {
      if (!accessors.containsKey(type)) {
        ISerializer<EVENT_TYPE> serializer = eventTypes.apply(type);
        if (serializer == null) {
          throw new NmeException("Unknown eventType: " + type);
        }
        // The new accessor creates this file and throws if it already exists.
        File dataFile = new File(sessionDirectory, DATA_FILE_PREFIX + type);
        accessors.put(type, new NmeEventPersistedAccessor<>(dataFile, serializer));
      }
    }
  }

  @Override
  public void addEvent(String type, EVENT_TYPE event) throws NmeException {
    // Holding the lock across lookup and write keeps concurrent adds of one type from interleaving
    // in its file.
    synchronized (accessors) {
      ensureAccessor(type);
      NmeEventPersistedAccessor<EVENT_TYPE> acc = accessors.get(type);
      acc.addEvent(event);
    }
  }

  @Override
  public void rollback() throws NmeException {
    // Writers are closed before the directory is deleted, and the owner then drops the session
    // from its list and log.
    close();
    removeFiles();
    owner.sessionRollbacked(this);
  }

  @Override
  public void prepareCommit() throws NmeException {
    // Closing writers flushes buffered events into the data files before the counts are saved, so
    // files and metadata agree.
    for (NmeEventPersistedAccessor<EVENT_TYPE> acc : accessors.values()) {
      acc.close();
    }
    saveMetadata();
  }

  @Override
  public void commit(Instant commitTimestamp) throws NmeException {
    // Only state and timestamp are recorded here; event data and counts were written by
    // prepareCommit.
    state = READY;
    this.commitTimestamp = commitTimestamp;
    owner.sessionCommitted(this);
  }

  @Override
  public INmeProgressReporter startPublishing() throws NmeException {
    state = PUBLISHING;
    owner.sessionStartedPublishing(this);
    // Each call opens a new reporter and attempt; the attempt joins publishAttempts at once with a
    // null result, and earlier attempts stay in the list.
    progressReporter = new NmeTaskProgressReporter(null);
    currentPublishAttempt = new NmeEventHandlerTaskPublishAttempt(null, progressReporter);
    publishAttempts.add(currentPublishAttempt);
    progressReporter.taskStarted();
    return progressReporter;
  }

  @Override
  public void publishingCrashed(Throwable t) throws NmeException {
    if (state != PUBLISHING) {
      throw new IllegalStateException("Cannot set to CRASHED_PUBLISHING when in state " + state.name());
    }
    // The reporter is also the attempt's progress object, so it is finished before the failure
    // result is attached.
    progressReporter.taskFinished();
    progressReporter = null;
    currentPublishAttempt.setResult(new NmeTaskResult(NmeTaskResultCode.FAILURE, t));
    currentPublishAttempt = null;

    // Metadata is saved before the state changes and the owner is told, so a failed save leaves
    // the session in PUBLISHING.
    saveMetadata();
    state = CRASHED_PUBLISHING;
    owner.sessionPublishingCrashed(this);
  }

  @Override
  public List<String> getEventTypes() {
    // Event types and readers are available only while the session is PUBLISHING.
    if (state != PUBLISHING) {
      throw new IllegalStateException("Cannot get events when in state " + state.name());
    }
    return new ArrayList<>(accessors.keySet());
  }

  @Override
  public NmeEventPersistedAccessor.NmeEventReaderFile<EVENT_TYPE> getEvents(String type) throws NmeException {
    if (state != PUBLISHING) {
      throw new IllegalStateException("Cannot get events when in state " + state.name());
    }
    NmeEventPersistedAccessor<EVENT_TYPE> acc = accessors.get(type);
    if (acc == null) {
      // An unknown type yields null rather than an exception.
      return null;
    }
    return acc.getEvents();
  }

  @Override
  public void published() throws NmeException {
    if (state != PUBLISHING) {
      throw new IllegalStateException("Cannot set to PUBLISHED when in state " + state.name());
    }
    progressReporter.taskFinished();
    progressReporter = null;
    currentPublishAttempt.setResult(new NmeTaskResult(NmeTaskResultCode.OK, null));
    currentPublishAttempt = null;

    saveMetadata();
    state = PUBLISHED;
    owner.sessionPublished(this);
  }

  @Override
  public void remove() throws NmeException {
    // The owner drops the session from its list and log before the writers are closed and the
    // files deleted.
    owner.sessionRemoved(this);

    close();
    // remove it physically
    removeFiles();
  }

  public void close() throws NmeException {
    // Closes every accessor, which closes its writer and disposes its last reader.
    NmeCloseUtil.closeAll(accessors.values());
  }

  private void removeFiles() throws NmeException {
    try {
      FileUtils.deleteDirectory(sessionDirectory);
    } catch (IOException e) {
      throw new NmeException("Cannot removeSession "+sessionDirectory.getName(), e);
    }
  }

  @Override
  public String toString() {
    return String.format("[id=%s, taskId=%s, commitTimestamp=%s, state=%s]", sessionId, taskId, commitTimestamp, state);
  }

}
