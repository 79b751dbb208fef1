/*
 * Wires the history event pipeline together. Construction builds one event format per history
 * entity, a file-backed persistence keyed by format names, a monitor registered with the engine's
 * monitoring, and a publisher that processes persisted sessions. Each transaction gets a session
 * from createSession, which writes its events into a persisted session and hands that session to
 * the shared publisher on commit. start resumes publishing stored sessions only when handlers
 * start active and the engine is in read-write mode. activate, deactivate and setEnable are the
 * calls the monitor delegates to, and setEnable requires the publisher to be deactivated first.
 */
package com.garnolor.nme.history.events;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.engine.event.handler.NmeEventHandlerRwModeSwitchListener;
import com.garnolor.nme.engine.event.handler.NmeEventPublisherBase;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;
import com.garnolor.nme.engine.event.persistence.file.NmeEventPersistenceFile;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.history.model.NmeHistoryModel;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class NmeHistoryEventHandler implements INmeEventHandlerConfig.INmeEventHandler {
    private static final boolean EH_START_ACTIVE = NmeRuntimeParameters.EVENT_HANDLER_START_ACTIVE;
    private final NmeHistoryModel model;
    /**
     * createStorage fills this map during construction, and the same map object is passed to every
     * session.
     */
    private final Map<INmeHistoryEntityEx, NmeHistoryEventFormat> eventFormats = new HashMap<>();
    private final INmeEventPersistence<Map<String, Object>> persistence;
    private final NmeEventPublisherBase<Map<String, Object>> eventPublisher;
    private final INmeReadWriteModeSwitcher rwModeSwitcher;
    private final NmeHistoryEventHandlerMonitor monitor;
    private final ILogger logger;
    /**
     * Volatile because createSession reads it without the lock that setEnable takes.
     */
    private volatile boolean enabled = true;

    public NmeHistoryEventHandler(INmeEngine engine, NmeHistoryModel model, String storageDirectory, INmeEventHandlerMonitoring monitoring,
            INmeConfigContext ctx) throws NmeConfigException {
        this.model = model;
        // createStorage also fills eventFormats, so it must run before any session is created. The
        // persistence must also exist before the monitor, which reads sessions from it.
        this.persistence = createStorage(model, storageDirectory, ctx);
        this.logger = ctx.getLogger();
        this.monitor = new NmeHistoryEventHandlerMonitor(this, logger, persistence, monitoring);
        monitoring.addEventHandlerMonitor(monitor, ctx);
        // The publisher reports finished sessions and health changes back through the monitor,
        // which stores finished tasks and updates its health sensor.
        eventPublisher = new NmeEventPublisherBase<>(new NmeHistoryEventProc(model), ctx.getLogger(), monitor.getName(),
                new ReentrantLock(),
                monitor::sessionFinished, monitor::setHealthState);
        rwModeSwitcher = engine.getReadWriteModeSwitcher();
        // Read-write mode changes are forwarded to the monitor through a listener.
        rwModeSwitcher.addListener(new NmeEventHandlerRwModeSwitchListener(monitor));
    }

    private INmeEventPersistence<Map<String, Object>> createStorage(NmeHistoryModel model, String storageDirectory, INmeConfigContext ctx)
            throws NmeConfigException {
        Map<String, ISerializer<Map<String, Object>>> formatSerializers = new HashMap<>();
        for (INmeHistoryEntity he : model.getEntities()) {
            INmeHistoryEntityEx hex = model.getHistoryEntity(he.getName());
            
            NmeHistoryEventFormat format;
            // Instance entities get the subclass format, which adds origin id and source-system
            // columns.
            if (hex.isInstance()) {
                format = new NmeHistoryEventInstanceFormat(hex);
            } else {
                format = new NmeHistoryEventFormat(hex);
            }
            eventFormats.put(hex, format);
            
            // Both the update name and the insert name map to a serializer built from the same
            // type map, so the persistence can resolve either name passed to addEvent. A name that
            // is not registered gets null from the map lookup.
            formatSerializers.put(format.getName(), format.getSerializer());
            formatSerializers.put(format.getInsertName(), format.getSerializer());
        }
        
        try {
            // A persistence failure becomes a configuration error, so the handler cannot be
            // constructed without storage.
            return new NmeEventPersistenceFile<>(storageDirectory, formatSerializers::get, ctx.getLogger(), ctx);
        } catch (NmeException e) {
            throw new NmeConfigException(ctx, "Cannot create event persistence for History", e);
        }
    }

    @Override
    public void start() {
        // Publishing at start requires both the runtime start-active flag and read-write mode;
        // otherwise start leaves the publisher untouched.
        if (EH_START_ACTIVE && rwModeSwitcher.getReadWriteMode() == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
            eventPublisher.activate();
            try {
                for (INmeEventPersistedSession<Map<String, Object>> session : persistence.getSessions()) {
                    // Sessions are published in the order getSessions returns them. The first
                    // session that is neither READY nor PUBLISHING stops the loop and deactivates
                    // the publisher, which leaves that session and every later one unpublished.
                    // For example, states READY, X, READY, where X is any other state, publish
                    // only the first session.
                    if (session.getState() != NmeEventHandlerTaskState.READY && session.getState() != NmeEventHandlerTaskState.PUBLISHING) {
                        logger.warn(MessageFormat.format("History event session uid={0} and newer cannot be published.", session.getId()));
                        eventPublisher.deactivate();
                        return;
                    } else {
                        eventPublisher.publish(session);
                    }
                }
            } catch (Throwable t) {
                // Any failure in the loop is logged rather than rethrown, so start always returns
                // normally.
                logger.warn("Cannot remove published sessions", t);
            }
        }
    }

    @Override
    public INmeEventHandlerConfig.INmeEventHandlerSession createSession(INmeBatchTransactionBase transaction,
                                                 INmeTaskExecutionContext taskCtx) throws NmeException {
        // A disabled handler returns the dummy session, so no persisted session is created and no
        // task id is consumed.
        if (!enabled) {
            return INmeEventHandlerConfig.INmeEventHandlerSession.DUMMY_SESSION;
        }
        // Task ids come from the monitor's task memory. The persisted session also records the
        // task context id, the transaction id and the transaction's minimum unseen transaction id.
        long nextId = monitor.getNextTaskId();
        return new NmeHistoryEventHandlerSession(model, eventFormats, eventPublisher,
                    persistence.createSession(nextId, taskCtx.getId(), transaction.getTransactionId(),
                            transaction.getTransaction().getTransactionReference().getMinUnseenTransactionId()), logger);
    }

    @Override
    public void stop() {
        // The publisher is disposed first, then the persistence is closed. A close failure is
        // logged as fatal and not rethrown.
        eventPublisher.dispose();
        try {
            persistence.close();
        } catch (NmeException e) {
            logger.fatal("Failed to close persistence", e);
        }
    }

    public boolean isActive() {
        return eventPublisher.isActive();
    }

    public void activate() {
        // Unlike start, this reloads sessions from storage and publishes every one of them,
        // whatever its state and whatever the read-write mode.
        persistence.reloadSessions();
        eventPublisher.activate();
        for (INmeEventPersistedSession<Map<String, Object>> session : persistence.getSessions()) {
            eventPublisher.publish(session);
        }
    }

    public void deactivate() {
        eventPublisher.deactivate();
    }

    public synchronized void setEnable(boolean enable) {
        // Synchronized so that concurrent enable and disable calls run one at a time. The check
        // refuses any change while the publisher is active, so callers must deactivate first.
        if (eventPublisher.isActive()) {
            throw new IllegalStateException("Cannot " + (enable ? "enable" : "disable") + " history event handler " +
                    "if not deactivated first");
        }
        this.enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
