/*
 * Declares a store of persisted event sessions. Sessions are created by id with their task and
 * transaction ids, and can be listed, looked up by id, reloaded or all removed. The store also
 * exposes the per-type serializer lookup that its sessions use.
 */
package com.garnolor.nme.engine.event.persistence;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;

import java.util.List;
import java.util.function.Function;

public interface INmeEventPersistence<EVENT_TYPE> {

    void close() throws NmeException;

    void reloadSessions();

    List<INmeEventPersistedSession<EVENT_TYPE>> getSessions();

    INmeEventPersistedSession<EVENT_TYPE> getSessionById(long id);

    INmeEventPersistedSession<EVENT_TYPE> createSession(long id, long taskId, long transactionId, long allTransactionsCommittedUnderThisId) throws NmeException;

    Function<String, ISerializer<EVENT_TYPE>> getSerializerFn();


    void removeAllSessions();
}
