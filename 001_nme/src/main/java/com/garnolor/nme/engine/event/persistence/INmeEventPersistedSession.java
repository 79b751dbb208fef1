/*
 * Declares the lifecycle of one persisted event session. Events are added, then the session is
 * prepared and committed with a timestamp, or rolled back. It is then published under a progress
 * reporter and marked crashed or published, and finally removed. Read access to its events and its
 * session info come through the extended interfaces.
 */
package com.garnolor.nme.engine.event.persistence;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.util.NmeCloseUtil;

import java.time.Instant;
import java.util.List;

/**
 * Each session also records its publish attempts, is closeable, and exposes its events by type for
 * publishing.
 */
public interface INmeEventPersistedSession<EVENT_TYPE> extends ISessionInfo, NmeCloseUtil.INmeCloseable, INmeEventSession<EVENT_TYPE>  {

    /**
     * Returns publish attempts for this session.
     * @return Publish attempts for this session.
     */
    List<INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt> getPublishAttempts();

    void addEvent(String type, EVENT_TYPE event) throws NmeException;

    void rollback() throws NmeException;

    void prepareCommit() throws NmeException;

    void commit(Instant timestamp) throws NmeException;

    INmeProgressReporter startPublishing() throws NmeException;

    void publishingCrashed(Throwable t) throws NmeException;

    void published() throws NmeException;

    void remove() throws NmeException;
}
