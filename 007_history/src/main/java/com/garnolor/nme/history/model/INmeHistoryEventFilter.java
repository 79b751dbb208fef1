package com.garnolor.nme.history.model;

import com.garnolor.nme.core.events.INmeRecordEventBase;

/**
 * Filter to say what {@link INmeRecordEventBase} is relevant for history.
 *
 */
public interface INmeHistoryEventFilter {

    /**
     * {@link INmeHistoryEventFilter} for engine, which literally traces all events.
     */
    INmeHistoryEventFilter TRACE_ALL_EVENTS = event -> true;

    /**
     * Checks if given {@link INmeRecordEventBase} should be traced.
     * @param event the event to check
     * @return {@code true} the event should be traced, {@code false} otherwise
     */
    boolean traceRecord(INmeRecordEventBase event);
}
