/*
 * Manages a directory of event sessions, one subdirectory per session named by its numeric id, and
 * keeps the live list of them. On startup it opens the wal in the same directory, loads each
 * subdirectory the wal knows, deletes unknown ones, removes sessions left RECEIVING or PUBLISHED,
 * and sorts the rest by commit timestamp. Sessions call the sessionXxx methods on state changes;
 * these forward to the wal and, for rollback and removal, also drop the session from the list.
 * Access to storedSessions is synchronized on the list itself.
 */
package com.garnolor.nme.engine.event.persistence.file;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.util.NmeCloseUtil;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;
import com.garnolor.nme.engine.event.persistence.ISessionInfo;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class NmeEventPersistenceFile<T>  implements INmeEventPersistence<T> {

  private final ILogger logger;
  private final Function<String, ISerializer<T>> eventTypeSerializerFn;
  private final File directory;
  /**
   * Live sessions; every access other than construction holds this list as lock.
   */
  private final List<INmeEventPersistedSession<T>> storedSessions = new LinkedList<>();

  private final NmeEventPersistenceWal wal;

  public NmeEventPersistenceFile(String directoryName,
                                 Function<String, ISerializer<T>> eventTypeSerializerFn,
                                 ILogger logger,
                                 INmeConfigContext ctx) throws NmeException {

    this.logger = logger;
    this.eventTypeSerializerFn = eventTypeSerializerFn;
    directory = ctx.resolveFile(directoryName);
    FilesystemUtils.ensureDir(directory);
    NmeConfigUtil.assertDirectoryWritable(directory, ctx);

    // The wal must exist before loadSessions, which asks it for each session's stored info.
    wal = new NmeEventPersistenceWal(directory, logger.createSubLogger("wal"));

    storedSessions.addAll(loadSessions());
  }

  @Override
  public void close() throws NmeException {
    wal.close();
    NmeCloseUtil.closeAll(storedSessions);
  }

  private List<INmeEventPersistedSession<T>> loadSessions() {
    List<INmeEventPersistedSession<T>> sessions = new LinkedList<>();
    // Only subdirectories are treated as sessions, and their names must parse as long ids.
    for (File f: directory.listFiles()) {
      if (f.isDirectory()) {
        ISessionInfo sessionInfo = null;
        try {
          long sessionId = Long.parseLong(f.getName());
          sessionInfo = wal.getSession(sessionId);
          // A directory with no wal entry is deleted rather than loaded.
          if (sessionInfo == null) {
            logger.fatal(MessageFormat.format("Unknown session file ''{0}'', removing.", f.getName()));
            FsUtil.deleteDir(f);
            continue;
          }
          sessions.add(new NmeEventPersistedSessionFile<>(this, sessionId, f, sessionInfo));
        } catch (Exception e) {
          if (sessionInfo != null) {
            logger.fatal(MessageFormat.format("Cannot load stored event session ({0}) from file ''{1}'', ignoring.",
                sessionInfo, f.getName()), e);
          } else {
            logger.fatal(MessageFormat.format("Cannot load stored event session from file ''{0}'', ignoring.", f.getName()), e);
          }
        }
      }
    }

    for (Iterator<INmeEventPersistedSession<T>> iterator = sessions.iterator(); iterator.hasNext(); ) {
      INmeEventPersistedSession<T> s = iterator.next();
      // Sessions in RECEIVING or PUBLISHED are deleted; remove also drops them from the wal
      // through sessionRemoved, and a failed removal keeps the session in the returned list.
      if (s.getState() == NmeEventHandlerTaskState.RECEIVING || s.getState() == NmeEventHandlerTaskState.PUBLISHED) {
        logger.info("Removing session " + s.getId() + " in state " + s.getState().name());
        try {
          s.remove();
          iterator.remove();
        } catch (NmeException e) {
          logger.warn("Failed remove of session " + s.getId() + " in state " + s.getState().name(), e);
        }
      }
    }

    // Ascending order, so the oldest commit comes first.
    sessions.sort(Comparator.comparing(INmeEventSession::getCommitTimestamp));
    return sessions;
  }

  /**
   * !RELOADS ALL SESSIONS (throws away actual list and creates new, invalid references!)
   */
  @Override
  public void reloadSessions() {
    // Locks storedSessions, the same lock the other methods that use the list hold.
    synchronized (storedSessions) {
      storedSessions.clear();
      storedSessions.addAll(loadSessions());
    }
  }

  @Override
  public List<INmeEventPersistedSession<T>> getSessions() {
    synchronized (storedSessions) {
      return new ArrayList<>(storedSessions);
    }
  }

  @Override
  public INmeEventPersistedSession<T> getSessionById(long id) {
    synchronized (storedSessions) {
      for (INmeEventPersistedSession<T> s: storedSessions) {
        if (s.getId() == id) {
          return s;
        }
      }
      return null;
    }
  }

  @Override
  public INmeEventPersistedSession<T> createSession(long sessionId, long taskId,
                                                    long transactionId, long allTransactionsCommittedUnderThisId) throws NmeException {
    File sessionDirectory = new File(directory, Long.toString(sessionId));
    sessionDirectory.mkdir();
    INmeEventPersistedSession<T> session = new NmeEventPersistedSessionFile<>(this, sessionId, taskId, sessionDirectory,
        NmeEventHandlerTaskState.RECEIVING, transactionId, allTransactionsCommittedUnderThisId);
    // The session is listed first and only then recorded in the wal as created.
    synchronized (storedSessions) {
      storedSessions.add(session);
    }
    wal.sessionCreated(session);
    return session;
  }

  @Override
  public Function<String, ISerializer<T>> getSerializerFn() {
    return eventTypeSerializerFn;
  }


  public void sessionRollbacked(INmeEventPersistedSession<T> session) throws NmeException {
    removeSession(session);
  }

  public void sessionCommitted(INmeEventPersistedSession<T> session) throws NmeException {
    wal.sessionCommitted(session);
  }

  public void sessionStartedPublishing(INmeEventPersistedSession<T> session) throws NmeException {
    wal.sessionChanged(session);
  }

  public void sessionPublishingCrashed(INmeEventPersistedSession<T> session) throws NmeException {
    wal.sessionChanged(session);
  }

  public void sessionPublished(INmeEventPersistedSession<T> session) throws NmeException {
    wal.sessionChanged(session);
  }

  public void sessionRemoved(INmeEventPersistedSession<T> session) throws NmeException {
    removeSession(session);
  }

  private void removeSession(INmeEventPersistedSession<T> session) throws NmeException {
    synchronized (storedSessions) {
      // The wal entry and the list entry are removed together under the same lock.
      wal.sessionRemoved(session);
      storedSessions.remove(session);
    }
  }

  @Override
  public void removeAllSessions() {
    synchronized (storedSessions) {
      storedSessions.clear();
      // The list is cleared and the directory contents deleted without calling remove on any
      // session or notifying the wal.
      FsUtil.deleteDir(directory, false);
    }
  }
}
