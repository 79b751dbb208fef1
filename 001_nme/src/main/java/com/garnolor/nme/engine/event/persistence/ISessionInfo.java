/*
 * Read-only view of a persisted session's ids, commit timestamp, task state and transaction id
 * bounds.
 */
package com.garnolor.nme.engine.event.persistence;

import com.garnolor.nme.core.events.NmeEventHandlerTaskState;

import java.time.Instant;

public interface ISessionInfo {

    long getId();

    long getTaskId();

    Instant getCommitTimestamp();

    NmeEventHandlerTaskState getState();

    long getTransactionId();

    long getAllTransactionsCommittedIdsUpperBound();
}
