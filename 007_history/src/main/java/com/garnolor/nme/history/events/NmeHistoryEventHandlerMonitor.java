/*
 * Exposes the history event handler to the engine's monitoring under the fixed name History. Task
 * listings and lookups wrap each persisted session in a task view that reads the session's id,
 * state and publish attempts. Activation and enabling calls go straight to the handler. The
 * handler's publisher calls back into sessionFinished and setHealthState, which record finished
 * tasks in task memory and set the health sensor. The handler also draws new task ids from the
 * same task memory.
 */
package com.garnolor.nme.history.events;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.monitoring.health.INmeHealth;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NmeHistoryEventHandlerMonitor implements INmeEventHandlerMonitoring.INmeEventHandlerMonitor {
    private static final String NAME_HISTORY = "History";
    private final NmeHistoryEventHandler eventHandler;
    private final ILogger logger;
    private final INmeEventPersistence<Map<String, Object>> persistence;
    private final INmeEventHandlerMonitoring.INmeEventHandlerTaskMemory taskMemory;
    private final INmeHealth.INmeHealthSensor healthSensor;

    public NmeHistoryEventHandlerMonitor(NmeHistoryEventHandler eventHandler, ILogger logger,
                                         INmeEventPersistence<Map<String, Object>> persistence, INmeEventHandlerMonitoring monitoring) {
        this.eventHandler = eventHandler;
        this.logger = logger;
        this.persistence = persistence;
        // Both the task memory and the health sensor are created from the monitoring under the
        // same History name.
        taskMemory = monitoring.createTaskMemory(NAME_HISTORY);
        healthSensor = monitoring.createHealthSensor(NAME_HISTORY);
    }

    @Override
    public String getName() {
        return NAME_HISTORY;
    }

    /**
     * Builds a new list on each call. Each task is a view that reads its session when queried, not
     * a copy of that session's state.
     */
    @Override
    public List<INmeEventHandlerTask> getTasks() {
        List<INmeEventHandlerTask> tasks = new ArrayList<>();
        for (INmeEventPersistedSession<Map<String, Object>> ss : persistence.getSessions()) {
            tasks.add(new NmeHistoryEventHandlerTask(ss));
        }
        return tasks;
    }

    @Override
    public INmeEventHandlerTask getTaskById(long id) {
        // An unknown id yields null rather than an exception.
        INmeEventPersistedSession<Map<String, Object>> session = persistence.getSessionById(id);
        if (session == null) {
            return null;
        } else {
            return new NmeHistoryEventHandlerTask(session);
        }
    }

    @Override
    public boolean isActive() {
        return eventHandler.isActive();
    }

    @Override
    public void activate() {
        eventHandler.activate();
    }

    @Override
    public void deactivate() {
        eventHandler.deactivate();
    }

    @Override
    public void setEnable(boolean enable) {
        eventHandler.setEnable(enable);
    }
    
    @Override
    public boolean isEnabled() {
        return eventHandler.isEnabled();
    }

    @Override
    public void removeTask(long id) throws NmeException {
        // Removing a task is refused while the publisher is active, so callers must deactivate the
        // handler first.
        if (eventHandler.isActive()) {
            throw new IllegalStateException("Cannot removeTask if event handler is active.");
        }
        INmeEventPersistedSession<Map<String, Object>> session = persistence.getSessionById(id);
        session.remove();
    }

    /**
     * Package-private; the handler uses it to number each new persisted session.
     */
    long getNextTaskId() throws NmeException {
        return taskMemory.getNextTaskId();
    }

    /**
     * Passed to the publisher as its finished-session callback. The stored task wraps the same
     * session object.
     */
    public void sessionFinished(INmeEventPersistedSession<Map<String, Object>> session) throws NmeException {
        taskMemory.storeFinishedTask(new NmeHistoryEventHandlerTask(session));
    }

    /**
     * Passed to the publisher as its health callback.
     */
    void setHealthState(INmeHealth.Health health) {
        healthSensor.setState(health);
    }

    /**
     * getId, getTaskId, getState and getPublishAttempts read through to the wrapped session, so a
     * task reflects later changes to that session.
     */
    private static class NmeHistoryEventHandlerTask implements INmeEventHandlerTask {
        private final INmeEventPersistedSession<Map<String, Object>> storedSession;

        public NmeHistoryEventHandlerTask(INmeEventPersistedSession<Map<String, Object>> storedSession) {
            this.storedSession = storedSession;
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
            return NAME_HISTORY;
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
        public List<INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt> getPublishAttempts() {
            return storedSession.getPublishAttempts();
        }
    }
}
