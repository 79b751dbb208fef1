/*
 * Exposes an EventHandlerAsyncRuntime to monitoring. Its tasks are live wrappers over the sessions
 * held in event persistence, and activate, deactivate and enable calls are forwarded to the
 * runtime. It also owns a task memory and a health sensor, both created under the handler name.
 * The runtime uses them for task ids when opening sessions and, through publisher callbacks, for
 * recording finished sessions and health changes.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerTaskMemory;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.monitoring.health.INmeHealth;
import com.garnolor.nme.core.monitoring.health.INmeHealth.INmeHealthSensor;
import com.garnolor.nme.engine.event.handler.EventHandlerAsync.EventHandlerAsyncRuntime;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;

import java.util.ArrayList;
import java.util.List;

public class EventHandlerAsyncMonitor implements INmeEventHandlerMonitor {
    private final ILogger logger;
    private final String name;

    private final INmeEventPersistence<INmeDataChangeEvent> persistence;
    private final EventHandlerAsyncRuntime eventHandler;
    private final INmeEventHandlerTaskMemory taskMemory;
    private final INmeHealthSensor healthSensor;

    /**
     * The constructor only stores the runtime reference, so it is safe to call while the runtime
     * is still being built.
     */
    public EventHandlerAsyncMonitor(
            INmeEventHandlerMonitoring monitoring,
            ILogger logger,
            String name,
            INmeEventPersistence<INmeDataChangeEvent> persistence,
            EventHandlerAsyncRuntime eventHandler
    ) {
        this.logger = logger;
        this.name = name;
        this.persistence = persistence;
        this.eventHandler = eventHandler;
        // Task memory and health sensor are created per monitor and keyed by the handler name.
        this.taskMemory = monitoring.createTaskMemory(name);
        this.healthSensor = monitoring.createHealthSensor(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<INmeEventHandlerTask> getTasks() {
        // Builds new wrappers on each call. Their state is read from the sessions when queried,
        // not copied at listing time.
        List<INmeEventHandlerTask> tasks = new ArrayList<>();

        for (INmeEventPersistedSession<INmeDataChangeEvent> s : persistence.getSessions()) {
            tasks.add(new NmeEventHandlerTask(s, name));
        }

        return tasks;
    }

    @Override
    public INmeEventHandlerTask getTaskById(long id) {
        // Returns null when persistence has no session with this id.
        INmeEventPersistedSession<INmeDataChangeEvent> session = persistence.getSessionById(id);
        if (session == null) {
            return null;
        }
        return new NmeEventHandlerTask(session, name);
    }

    @Override
    public boolean isActive() {
        return eventHandler.isActive();
    }

    @Override
    public void activate() {
        // An NmeException from activation is logged as fatal and not passed to the caller, so
        // activate() gives no signal of failure.
        try {
            eventHandler.activate();
        } catch (NmeException e) {
            logger.fatal("Error while starting publishing events", e);
        }
    }

    @Override
    public void deactivate() {
        eventHandler.deactivate();
    }

    @Override
    public void setEnable(boolean enable) {
        // Throws IllegalStateException when publishing is still active.
        eventHandler.setEnable(enable);
    }

    @Override
    public boolean isEnabled() {
        return eventHandler.isEnabled();
    }

    @Override
    public void removeTask(long id) throws NmeException {
        // Tasks may be removed only while publishing is inactive.
        if (eventHandler.isActive()) {
            throw new IllegalStateException("Cannot removeTask if event handler is active.");
        }

        INmeEventPersistedSession<INmeDataChangeEvent> session = persistence.getSessionById(id);
        session.remove();
    }

    /**
     * Task ids come from the task memory and are drawn by createSession for each new session.
     */
    long getNextTaskId() throws NmeException {
        return taskMemory.getNextTaskId();
    }

    /**
     * Called by the publisher base when a session finishes publishing. It records a wrapper of
     * that session in the task memory.
     */
    void sessionFinished(INmeEventPersistedSession<INmeDataChangeEvent> session) throws NmeException {
        taskMemory.storeFinishedTask(new NmeEventHandlerTask(session, name));
    }

    void setHealthState(INmeHealth.Health health) {
        healthSensor.setState(health);
    }

    /**
     * A view over a stored session: id, task id, state and publish attempts are read from the
     * session at each call.
     */
    private static class NmeEventHandlerTask implements INmeEventHandlerTask {
        private final INmeEventPersistedSession<INmeDataChangeEvent> storedSession;
        private final String eventHandlerName;

        public NmeEventHandlerTask(INmeEventPersistedSession<INmeDataChangeEvent> storedSession, String eventHandlerName) {
            this.storedSession = storedSession;
            this.eventHandlerName = eventHandlerName;
        }

        @Override
        public long getId() {
            return storedSession.getId();
        }

        @Override
        public long getTaskId() {
            return storedSession.getTaskId();
        }

        @Override
        public String getEventHandlerName() {
            return eventHandlerName;
        }

        @Override
        public NmeEventHandlerTaskState getState() {
            return storedSession.getState();
        }

        @Override
        public NmeTaskResultCode getResult() {
            return null;
        }

        @Override
        public List<NmeEventHandlerTaskPublishAttempt> getPublishAttempts() {
            return storedSession.getPublishAttempts();
        }
    }
}
