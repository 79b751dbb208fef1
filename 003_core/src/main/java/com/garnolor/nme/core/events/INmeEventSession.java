/*
 * Exposes one transaction's events grouped by event type name, with its commit timestamp, its
 * transaction id, and an upper bound on the ids of committed transactions.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.NmeException;

import java.time.Instant;
import java.util.List;

public interface INmeEventSession<EVENT_TYPE> {
    List<String> getEventTypes();

    INmeEventReader<EVENT_TYPE> getEvents(String eventType) throws NmeException;

    Instant getCommitTimestamp();

    long getTransactionId();

    long getAllTransactionsCommittedIdsUpperBound();
}
