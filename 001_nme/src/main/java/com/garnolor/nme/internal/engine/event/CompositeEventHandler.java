/*
 * Fans lifecycle calls and record events out to a list of event handlers so that several handlers
 * can be used where one is expected. Handlers are called in the order they were added, both by the
 * outer class and by the per-transaction CompositeSession. createSession makes one session per
 * handler in that same order, and the session forwards prepareCommit, commit, onChange and
 * rollback to every child. start and each session call other than rollback stop at the first
 * exception. stop and rollback keep going past failures.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig.INmeEventHandler;
import com.garnolor.nme.core.events.INmeEventHandlerConfig.INmeEventHandlerSession;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.util.NmeLog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompositeEventHandler implements INmeEventHandler {

    /**
     * Kept in insertion order, and that order decides the order in which every handler and session
     * is called.
     */
    private final List<INmeEventHandler> handlers;

    public CompositeEventHandler() {
        handlers = new ArrayList<>();
    }

    public CompositeEventHandler(Collection<INmeEventHandler> handlers) {
        // Copied into a new list, so later changes to the caller's collection do not reach this
        // composite.
        this.handlers = new ArrayList<>(handlers);
    }

    public void addHandler(INmeEventHandler handler) {
        handlers.add(handler);
    }

    public int size() {
        return handlers.size();
    }

    @Override
    public void start() {
        // No try/catch here: if one handler's start throws, the handlers after it are never
        // started.
        for (INmeEventHandler handler : handlers) {
            handler.start();
        }
    }

    @Override
    public INmeEventHandlerSession createSession(INmeBatchTransactionBase transaction, INmeTaskExecutionContext taskCtx) throws NmeException {
        // The session takes its own array of child sessions, so handlers added afterwards are not
        // seen by sessions that already exist.
        return new CompositeSession(handlers, transaction, taskCtx);
    }

    @Override
    public void stop() {
        for (INmeEventHandler h : handlers) {
            // Each stop is isolated so that one failing handler is logged and does not keep the
            // rest from stopping.
            try {
                h.stop();
            } catch (Throwable t) {
                NmeLog.warn(CompositeEventHandler.class, "Failed to stop EventHandler " + h.getClass(), t);
            }
        }
    }

    private class CompositeSession implements INmeEventHandlerSession {

        /**
         * One child session per handler, at the same index as the handler's position in the list.
         */
        private final INmeEventHandlerSession[] sessions;

        public CompositeSession(Collection<INmeEventHandler> handlers, INmeBatchTransactionBase transaction, INmeTaskExecutionContext taskCtx) throws NmeException {
            sessions = new INmeEventHandlerSession[handlers.size()];
            int i = 0;
            for (INmeEventHandler handler : handlers) {
                sessions[i++] = handler.createSession(transaction, taskCtx);
            }
        }

        @Override
        public void prepareCommit() throws NmeException {
            // The first child that throws aborts the loop, so later children are not prepared.
            for (INmeEventHandlerSession session : sessions) {
                session.prepareCommit();
            }
        }

        @Override
        public void commit(Instant commitTimestamp) {
            for (INmeEventHandlerSession session : sessions) {
                session.commit(commitTimestamp);
            }
        }

        @Override
        public void onChange(INmeRecordEventBase event) throws NmeException {
            for (INmeEventHandlerSession session : sessions) {
                session.onChange(event);
            }
        }

        @Override
        public void rollback() throws NmeException {
            // Only the first failure is kept. Later ones are dropped, but every child still gets
            // its rollback call.
            Throwable error = null;
            for (INmeEventHandlerSession session : sessions) {
                try {
                    session.rollback();
                } catch (Throwable t) {
                    if (error == null) {
                        error = t;
                    }
                }
            }
            if (error != null) {
                // A checked NmeException is rethrown as it is. Any other Throwable is passed to
                // ExceptionUtil.throwUncheckedThrowable.
                if (error instanceof NmeException) {
                    throw (NmeException) error;
                }
                ExceptionUtil.throwUncheckedThrowable(error);
            }
        }
    }
}
