/*
 * Queues persisted event sessions and publishes them one at a time on its own runner thread
 * through an INmeEventProcessor. The state moves from INACTIVE to SWITCHING_TO_ACTIVE to ACTIVE to
 * SWITCHING_TO_INACTIVE and back to INACTIVE. activate starts the runner, deactivate and dispose
 * ask it to stop, and the runner itself sets INACTIVE when it exits. The caller's lock guards the
 * queue and state changes. Its single condition both wakes the runner when work arrives and wakes
 * callers waiting for a state change. A failed publication stops the runner, reports FAILURE to
 * the health sensor and drops any sessions still queued.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerState;
import com.garnolor.nme.core.events.process.INmeEventProcessor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.monitoring.health.INmeHealth;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

/**
 * Base for event publishers
 *
 */
public class NmeEventPublisherBase<T> {

    private final ILogger logger;

    /**
     * The lock is supplied by the caller, and the condition used for every wait and signal is
     * created from it.
     */
    private final Lock lock;

    private final Condition lockCondition;

    /**
     * This is volatile because dispose reads it after releasing the lock.
     */
    private volatile Thread runnerThread;

    /**
     * This is volatile so isActive can read it without taking the lock.
     */
    private volatile NmeEventHandlerState state = NmeEventHandlerState.INACTIVE;

    /**
     * Only the runner thread reads and writes this flag; it stops STOPPED from overwriting a
     * FAILURE report when the runner exits.
     */
    private boolean lastPublishingSucceeded = true;

    /**
     * The queue is accessed only under the lock: publish appends and mainLoop takes from the
     * front, so sessions are published in arrival order.
     */
    private final LinkedList<INmeEventPersistedSession<T>> sessionsToPublish = new LinkedList<>();
    private final String name;

    private final INmeEventProcessor<T> eventProcessor;

    private final Consumer<INmeHealth.Health> healthSensor;

    private final SessionFinishedCallback<T> publishedCallback;

    /**
     * 10_000 × 1_000_000 ns is 10 seconds; every wait wakes at least this often to recheck the
     * state, even without a signal.
     */
    private static final long WAIT_TIMEOUT_NANOS = 10_000L * 1_000_000;

    public NmeEventPublisherBase(INmeEventProcessor<T> eventProcessor, ILogger logger,
                                 String name, Lock lock) {
        // The callback and the health sensor default to no-ops.
        this(eventProcessor, logger, name, lock, s -> {
        }, (h) -> {
        });
    }

    public NmeEventPublisherBase(INmeEventProcessor<T> eventProcessor, ILogger logger,
                             String name, Lock lock, SessionFinishedCallback<T> publishedCallback,
                             Consumer<INmeHealth.Health> healthSensor) {
        this.logger = logger;
        this.eventProcessor = eventProcessor;
        this.publishedCallback = publishedCallback;
        this.healthSensor = healthSensor;
        this.name = name;
        this.lock = lock;
        this.lockCondition = lock.newCondition();
    }

    /**
     * Sessions arriving in any state other than ACTIVE, including either switching state, are
     * logged and dropped rather than queued.
     */
    public void publish(INmeEventPersistedSession<T> storedSession) {
        lock.lock();
        try {
            if (state != NmeEventHandlerState.ACTIVE) {
                logger.warn(MessageFormat.format("Session {0} (taskId {1}) won''t be published, publisher {2} is {3}",
                        storedSession.getId(), storedSession.getTaskId(), name, state));
                return;
            }

            sessionsToPublish.add(storedSession);
            lockCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike deactivate, this sets SWITCHING_TO_INACTIVE from any state and waits by joining the
     * thread. The join happens after unlocking because the runner must take the lock in its
     * finally block to finish.
     */
    public void dispose() {
        lock.lock();
        try {
            state = NmeEventHandlerState.SWITCHING_TO_INACTIVE;
            lockCondition.signal();
        } finally {
            lock.unlock();
        }

        try {
            if (runnerThread != null) {
                runnerThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for stop of " + name);
        }
    }

    public boolean isActive() {
        return state == NmeEventHandlerState.ACTIVE;
    }


    /**
     * Only an INACTIVE publisher starts; calls in any other state return at once without waiting.
     */
    public void activate() {
        lock.lock();
        try {
            if (!NmeEventHandlerState.INACTIVE.equals(state)) {
                return;
            }

            state = NmeEventHandlerState.SWITCHING_TO_ACTIVE;
            runnerThread = new Thread(new Runner(), "eh-publisher-" + name);
            runnerThread.start();

            // This waits until the runner reports ACTIVE (or a dispose meanwhile ends it); an
            // interrupt returns early while the runner keeps starting.
            while (NmeEventHandlerState.SWITCHING_TO_ACTIVE.equals(state)) {
                try {
                    // awaitNanos releases the lock while waiting, which lets the runner take it
                    // and set ACTIVE.
                    lockCondition.awaitNanos(WAIT_TIMEOUT_NANOS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only an ACTIVE publisher stops. The call blocks until the runner sets INACTIVE, which can
     * take as long as the session being published, because mainLoop checks the state only between
     * sessions.
     */
    public void deactivate() {
        lock.lock();
        try {
            if (!NmeEventHandlerState.ACTIVE.equals(state)) {
                return;
            }

            state = NmeEventHandlerState.SWITCHING_TO_INACTIVE;
            lockCondition.signal();

            while (!(NmeEventHandlerState.INACTIVE.equals(state))) {
                try {
                    lockCondition.awaitNanos(WAIT_TIMEOUT_NANOS);
                } catch (InterruptedException e) {
                    // Interruption becomes an unchecked exception; the finally block still
                    // releases the lock.
                    throw new RuntimeException(e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private class Runner implements Runnable {
        @Override
        public void run() {
            try {
                lock.lock();
                try {
                    // A dispose during the start leaves SWITCHING_TO_INACTIVE, and the runner ends.
                    if (state == NmeEventHandlerState.SWITCHING_TO_ACTIVE) {
                        state = NmeEventHandlerState.ACTIVE;
                    }
                    // The signal wakes activate, which is waiting for the state to leave
                    // SWITCHING_TO_ACTIVE.
                    lockCondition.signal();
                } finally {
                    lock.unlock();
                }

                // OK is reported even when a dispose during the start already ended the run;
                // mainLoop then returns at once and STOPPED follows.
                healthSensor.accept(INmeHealth.Health.OK);

                mainLoop();

            } finally {
                lock.lock();
                try {
                    // Sessions still queued at exit are dropped, so a later activate starts with
                    // an empty queue.
                    sessionsToPublish.clear();

                    state = NmeEventHandlerState.INACTIVE;
                    lockCondition.signal();
                } finally {
                    lock.unlock();
                }

                // After a failure this is skipped, so FAILURE stays the last health report.
                if(lastPublishingSucceeded) {
                    healthSensor.accept(INmeHealth.Health.STOPPED);
                }
            }
        }

        private void mainLoop() {
            while(true) {
                INmeEventPersistedSession<T> session = null;
                lock.lock();
                try {
                    if (state != NmeEventHandlerState.ACTIVE) {
                        return;
                    } else {
                        // An empty queue yields null, and the runner waits for a signal or the
                        // timeout before rechecking the state.
                        session = sessionsToPublish.pollFirst();
                        if (session == null) {
                            try {
                                lockCondition.awaitNanos(WAIT_TIMEOUT_NANOS);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            continue;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                // The session is removed only after it has been marked published and the callback
                // has succeeded; an exception from the callback counts as a publishing failure.
                try {
                    // we leave the lock here, it may take long while,
                    // new sessions may be added to queue
                    INmeProgressReporter progress = session.startPublishing();

                    eventProcessor.publish(session, progress);
                    session.published();
                    publishedCallback.sessionFinished(session);
                    lastPublishingSucceeded = true;
                    session.remove();
                } catch (Throwable t) {
                    logger.fatal(MessageFormat.format("Publishing events failed for "
                            + "session {0} (taskId {1}), publishing stopped.", session.getId(), session.getTaskId()), t);
                    // The crash is recorded in a separate try so that failing to store it does not
                    // skip the health update.
                    try {
                        session.publishingCrashed(t);
                    } catch (Exception e) {
                        logger.fatal(MessageFormat.format("Cannot store session {0} (taskId {1}) state (publish failed).",
                                session.getId(), session.getTaskId()), e);
                    }
                    lastPublishingSucceeded = false;
                    healthSensor.accept(INmeHealth.Health.FAILURE);
                    // Returning ends the runner; its finally block clears the queue and sets
                    // INACTIVE, so publishing resumes only after another activate.
                    return;
                }
            }
        }
    }

    /**
     * An NmeException thrown by this callback is handled by mainLoop as a publishing failure.
     */
    @FunctionalInterface
    public static interface SessionFinishedCallback<T> {
        void sessionFinished(INmeEventPersistedSession<T> session) throws NmeException;
    }
}
