/*
 * Turns record changes into data-change events, stores them per transaction, and publishes the
 * stored sessions asynchronously. initialize builds one event format per instance, match-proposal
 * and master entity, then hands them to EventHandlerAsyncRuntime with factories for persistence,
 * publishers and the event processor. For each transaction the runtime opens a stored session:
 * onChange converts and filters record events into it, and commit persists the session and then
 * hands it to NmeEventPublisherBase. start, and later activation through the monitor, publish the
 * sessions already in persistence. The runtime's enabled flag can change only while publishing is
 * inactive.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectFormat;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher.ReadWriteMode;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.events.process.INmeEventProcessor;
import com.garnolor.nme.core.events.process.INmeEventProcessorConfig;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.events.process.INmeEventPublisher.INmeEventPublisherRuntime;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.engine.event.DataChangeEventFormat;
import com.garnolor.nme.engine.event.handler.filter.EntityFilter;
import com.garnolor.nme.engine.event.persistence.INmeEventHandlerPersistenceConfig;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * Configuration bean. The filter and publisher setters replace null with empty defaults, but
 * persistence has no default and processor has no null guard. processor starts as a
 * BatchingEventProcessor.
 */
public class EventHandlerAsync implements INmeEventHandlerConfig {
    /**
     * Read once when the class loads. start() activates publishing only when this is true and the
     * engine is in read-write mode.
     */
    private static final boolean EH_START_ACTIVE = NmeRuntimeParameters.EVENT_HANDLER_START_ACTIVE;

    /**
     * Defaults to "EventHandlerAsync". The runtime also uses it as its sub-logger name and in
     * error messages.
     */
    private String name = EventHandlerAsync.class.getSimpleName();
    private EntityFilter filter = new EntityFilter();
    private INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> persistence;
    private INmeEventPublisher[] publishers = new INmeEventPublisher[0];
    private INmeEventProcessorConfig processor = new BatchingEventProcessor();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityFilter getFilter() {
        return filter;
    }

    public void setFilter(EntityFilter filter) {
        // A null filter becomes a fresh EntityFilter, so initialize can call createRuntime on it
        // without a null check.
        this.filter = (filter == null) ? new EntityFilter() : filter;
    }

    public INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> getPersistence() {
        return persistence;
    }

    public void setPersistence(INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> persistence) {
        this.persistence = persistence;
    }

    public INmeEventPublisher[] getPublishers() {
        return publishers;
    }

    public void setPublishers(INmeEventPublisher[] publishers) {
        // A null array becomes an empty one, so the runtime constructor's publisher loop runs zero
        // times.
        this.publishers = (publishers == null) ? new INmeEventPublisher[0] : publishers;
    }

    /**
     * A null processor is not rejected here. It fails later inside the processor supplier, and the
     * runtime constructor wraps that failure in NmeConfigException.
     */
    public void setProcessor(INmeEventProcessorConfig processor) {
        this.processor = processor;
    }

    /**
     * Maps a model column type to an expression runtime type. LONG_INT collapses to LONG, and any
     * constant not listed throws IllegalArgumentException, which aborts initialize.
     */
    private static RuntimeDataType convertType(EntityColumnType type) {
        switch (type) {
            case STRING:
                return RuntimeDataType.valueOf(DataTypeEnum.STRING);
            case INTEGER:
                return RuntimeDataType.valueOf(DataTypeEnum.INTEGER);
            case BOOLEAN:
                return RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN);
            case LONG:
                return RuntimeDataType.valueOf(DataTypeEnum.LONG);
            case LONG_INT:
                return RuntimeDataType.valueOf(DataTypeEnum.LONG);
            case FLOAT:
                return RuntimeDataType.valueOf(DataTypeEnum.FLOAT);
            case DATETIME:
                return RuntimeDataType.valueOf(DataTypeEnum.DATETIME);
            case DAY:
                return RuntimeDataType.valueOf(DataTypeEnum.DAY);
            default:
                throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    /**
     * Builds an entity's event attributes: every column except one named "id", in column order,
     * then a boolean "eng_active", plus a boolean "eng_nature" only for master entities whose
     * master type has authoring. For example, an instance entity with columns id, name, age yields
     * [name, age, eng_active].
     */
    private static ObjectAttributeInfo[] getEntityColumns(INmeEntityBase entity) {
        final List<ObjectAttributeInfo> result = new ArrayList<>(entity.getColumnCount());
        for (INmeColumnBase column : entity.getColumns()) {
            if ("id".equals(column.getName())) {
                continue;
            }

            result.add(new ObjectAttributeInfo(column.getName(), convertType(column.getType())));
        }
        result.add(new ObjectAttributeInfo("eng_active", RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN)));
        if (entity instanceof INmeMasterEntity && ((INmeMasterEntity) entity).getMasterType().hasAuthoring()) {
            result.add(new ObjectAttributeInfo("eng_nature", RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN)));
        }
        return result.toArray(new ObjectAttributeInfo[0]);
    }

    @Override
    public INmeEventHandler initialize(INmeDataModel dataModel, INmeEventHandlerMonitoring monitoring, INmeConfigContext ctx)
            throws NmeConfigException {

        // Formats are keyed by NmeEntityId, and a later put for an equal key replaces the earlier
        // entry. Entities missing here make formats::get return null, which onChange treats as
        // "ignore the event".
        final Map<NmeEntityId, INmeDataChangeEventFormat> formats = new HashMap<>();
        for (INmeInstanceEntity entity : dataModel.getInstanceLayer().getEntities()) {
            NmeEntityId e = new NmeEntityId(entity);
            formats.put(e, new DataChangeEventFormat(e, new SimpleObjectFormat(getEntityColumns(entity))));
        }
        for (INmeMatchProposalEntity mpType : dataModel.getInstanceLayer().getMatchProposalEntities()) {
            NmeEntityId e = new NmeEntityId(mpType);
            formats.put(e, new DataChangeEventFormat(e, new SimpleObjectFormat(getEntityColumns(mpType))));
        }
        // Master entities are gathered from every master view, so all master-layer entities get a
        // format alongside the instance and match-proposal ones.
        for (INmeMasterView view : dataModel.getMasterModel().getMasterViews()) {
            for (INmeMasterEntity entity : view.getEntities()) {
                NmeEntityId e = new NmeEntityId(entity);
                formats.put(e, new DataChangeEventFormat(e, new SimpleObjectFormat(getEntityColumns(entity))));
            }
        }

        // The filter resolves formats through the same map lookup as the events, so both see the
        // same format for an entity.
        EntityFilter.EntityFilterRuntime filterRuntime = filter.createRuntime(ctx, formats::get);

        // Processor and publisher creation are passed as lambdas, so they run inside the runtime
        // constructor, which wraps their failures in NmeConfigException. Each publisher is also
        // given filterRuntime.isProduced().
        return new EventHandlerAsyncRuntime(persistence, monitoring, this, filterRuntime, ctx,
                (publishersRuntime, logger) -> processor.createRuntime(publishersRuntime, logger, dataModel),
                (publisherConfig, logger) -> publisherConfig.createRuntime(formats::get, filterRuntime.isProduced(), logger, ctx, dataModel),
                formats::get);
    }

    /**
     * Creates the event processor from the already-built publisher runtimes. The runtime
     * constructor calls it once, after all publishers exist.
     */
    @FunctionalInterface
    interface EventProcessorSupplier {
        INmeEventProcessor<INmeDataChangeEvent> create(INmeEventPublisherRuntime[] publishers, ILogger logger);
    }

    /**
     * Creates one publisher runtime. A thrown NmeException or any other exception becomes an
     * NmeConfigException naming the publisher.
     */
    interface EventPublisherSupplier {
        INmeEventPublisherRuntime create(INmeEventPublisher publisher, ILogger logger) throws NmeException;
    }

    /**
     * Live handler built by initialize. It owns the persistence, the monitor and the publisher
     * wrapper for the whole handler lifetime, from start to stop.
     */
    static class EventHandlerAsyncRuntime implements INmeEventHandler {
        private final String name;

        private final ILogger logger;
        private final INmeReadWriteModeSwitcher rwModeSwitcher;

        private final INmeEventPersistence<INmeDataChangeEvent> persistence;
        private final NmeEventPublisherBase<INmeDataChangeEvent> publisher;
        private final EventHandlerAsyncMonitor monitor;

        private final EntityFilter.EntityFilterRuntime filter;
        private final Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat;

        /**
         * Volatile because createSession reads it without locking, while setEnable writes it under
         * the instance monitor.
         */
        private volatile boolean enabled = true;

        /**
         * Construction order matters. The logger and read-write switcher come first, then
         * persistence, then the monitor (which reads sessions from persistence), then the
         * publishers, then the processor built from them, and finally the publisher base that
         * drives the processor.
         */
        private EventHandlerAsyncRuntime(INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> storage,
                                         INmeEventHandlerMonitoring monitoring,
                                         EventHandlerAsync config, EntityFilter.EntityFilterRuntime filter, INmeConfigContext ctx,
                                         EventProcessorSupplier eventProcessorSupplier, EventPublisherSupplier eventPublisherSupplier,
                                         Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) throws NmeConfigException {
            this.name = config.getName();
            this.logger = ctx.getLogger().createSubLogger(name);
            this.filter = filter;
            this.getEntityEventFormat = getEntityEventFormat;

            rwModeSwitcher = ctx.getComponentService(INmeEngine.class).getReadWriteModeSwitcher();

            persistence = createPersistence(storage, getEntityEventFormat, logger, ctx);

            monitor = new EventHandlerAsyncMonitor(monitoring, logger, name, persistence, this);
            // The monitor is registered with monitoring before the publishers and processor are
            // built.
            monitoring.addEventHandlerMonitor(monitor, ctx);

            // One runtime per configured publisher, in configuration order. Each gets a sub-logger
            // named after the publisher's class.
            INmeEventPublisherRuntime[] publishers = new INmeEventPublisherRuntime[config.getPublishers().length];
            for (int i = 0; i < publishers.length; i++) {
                String publisherName = config.getPublishers()[i].getClass().getSimpleName();
                try {
                    publishers[i] = eventPublisherSupplier.create(config.getPublishers()[i], logger.createSubLogger(publisherName));
                } catch (Exception e) {
                    // Any failure, including runtime exceptions, aborts construction.
                    throw new NmeConfigException(ctx, "Couldn't initialize publisher " + publisherName + " for eventHandler " + name, e);
                }
            }

            INmeEventProcessor<INmeDataChangeEvent> eventProcessor;
            try {
                eventProcessor = eventProcessorSupplier.create(publishers, logger);
            } catch (Exception e) {
                throw new NmeConfigException(ctx, "Failed to prepare event processor for eventHandler " + name, e);
            }

            // Each handler gets its own lock. Finished sessions are reported to the monitor's task
            // memory, and health changes go to its health sensor.
            publisher = new NmeEventPublisherBase<>(eventProcessor, logger, name,
                    new ReentrantLock(),
                    monitor::sessionFinished,
                    monitor::setHealthState
            );
        }

        private INmeEventPersistence<INmeDataChangeEvent> createPersistence(
                INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> storage,
                Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                ILogger logger, INmeConfigContext ctx) throws NmeConfigException {
            // Only NmeException from storage is wrapped; other exceptions propagate unchanged.
            try {
                // persisted events are keyed by the entity's full name; resolve their serializer through its event format
                Function<String, ISerializer<INmeDataChangeEvent>> serializerFunction = ((Function<String, NmeEntityId>) NmeEntityId::fromFullName)
                        .andThen(getEntityEventFormat)
                        .andThen(INmeDataChangeEventFormat::createSerializer);
                return storage.createPersistence(ctx, logger, serializerFunction);
            } catch (NmeException e) {
                throw new NmeConfigException(ctx, "Failed to prepare event persistence for eventHandler " + name, e);
            }
        }

        @Override
        public void start() {
            // Outside read-write mode, or with the start flag off, the publisher is not activated
            // here and stored sessions wait until activation comes through the monitor.
            if (EH_START_ACTIVE && rwModeSwitcher.getReadWriteMode() == ReadWriteMode.RW) {
                publisher.activate();
                publishStoredSessions();
            }
            // The listener is added in both branches, so later read-write mode switches reach the
            // monitor.
            rwModeSwitcher.addListener(new NmeEventHandlerRwModeSwitchListener(monitor));
        }

        /**
         * Replays stored sessions in the order persistence returns them. READY and PUBLISHING
         * sessions are republished. The first session in any other state deactivates the publisher
         * and stops the loop, leaving it and all later sessions alone. For example, [READY,
         * PUBLISHING, other, READY] publishes the first two only. Throwables are just logged, so
         * start() still registers its listener.
         */
        private void publishStoredSessions() {
            try {
                for (final INmeEventPersistedSession<INmeDataChangeEvent> session : persistence.getSessions()) {
                    if (session.getState() == NmeEventHandlerTaskState.READY) {
                        publisher.publish(session);
                    } else if (session.getState() == NmeEventHandlerTaskState.PUBLISHING) {
                        publisher.publish(session);
                    } else {
                        logger.warn(MessageFormat.format("Event session uid={0} and newer cannot be published.", session.getId()));
                        publisher.deactivate();
                        break;
                    }
                }
            } catch (Throwable t) {
                logger.warn("Cannot remove published sessions", t);
            }
        }

        @Override
        public INmeEventHandlerSession createSession(INmeBatchTransactionBase transaction, INmeTaskExecutionContext taskCtx) throws NmeException {
            // A disabled handler hands out DUMMY_SESSION, so that transaction's changes are never
            // stored.
            if (!enabled) {
                return INmeEventHandlerSession.DUMMY_SESSION;
            }

            // Each session gets a fresh expression context and filter session. Its stored session
            // carries the next task id from the monitor, the task id, the transaction id and the
            // minimum unseen transaction id.
            IExpressionExecutionContext ctx = new SimpleExpressionExecutionContext();
            EntityFilter.EntityFilterRuntime.EntityFilterSession f = filter.createSession(ctx);
            return new EventHandlerAsyncSession(f,
                    persistence.createSession(
                            monitor.getNextTaskId(), taskCtx.getId(), transaction.getTransactionId(), transaction.getTransaction().getTransactionReference().getMinUnseenTransactionId()
                    ), publisher);
        }

        @Override
        public void stop() {
            // The publisher is disposed before persistence is closed. A close failure is logged as
            // fatal and not rethrown.
            publisher.dispose();
            try {
                persistence.close();
            } catch (NmeException e) {
                logger.fatal("Failed to close persistence", e);
            }
        }

        public boolean isActive() {
            return publisher.isActive();
        }

        /**
         * Unlike start(), this reloads sessions from storage and hands every one to the publisher,
         * whatever its state. It is synchronized with deactivate and setEnable.
         */
        public synchronized void activate() throws NmeException {
            persistence.reloadSessions();
            publisher.activate();
            for (INmeEventPersistedSession<INmeDataChangeEvent> session : persistence.getSessions()) {
                publisher.publish(session);
            }
        }

        public synchronized void deactivate() {
            publisher.deactivate();
        }

        /**
         * Enabling or disabling is allowed only while the publisher is inactive. Otherwise it
         * throws, for example "Cannot disable X if not deactivated first".
         */
        public synchronized void setEnable(boolean enable) {
            if (publisher.isActive()) {
                throw new IllegalStateException("Cannot " + (enable ? "enable" : "disable") + " " + name + " if not deactivated first");
            }
            enabled = enable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Ties one transaction to one stored session. prepareCommit, commit and rollback follow
         * the transaction and delegate to the stored session.
         */
        private class EventHandlerAsyncSession implements INmeEventHandlerSession {
            private final EntityFilter.EntityFilterRuntime.EntityFilterSession filter;
            private final INmeEventPersistedSession<INmeDataChangeEvent> storedSession;
            private final NmeEventPublisherBase<INmeDataChangeEvent> publisher;

            private EventHandlerAsyncSession(EntityFilter.EntityFilterRuntime.EntityFilterSession filter,
                                             INmeEventPersistedSession<INmeDataChangeEvent> storedSession,
                                             NmeEventPublisherBase<INmeDataChangeEvent> publisher) {
                this.filter = filter;
                this.storedSession = storedSession;
                this.publisher = publisher;
            }

            @Override
            public void prepareCommit() throws NmeException {
                storedSession.prepareCommit();
            }

            @Override
            public void commit(Instant commitTimestamp) {
                // The session is published only after it has been stored. If storing fails, the
                // error is logged as fatal and the session is not published.
                try {
                    storedSession.commit(commitTimestamp);
                } catch (NmeException e) {
                    logger.fatal(MessageFormat.format("Session {0} (taskId {1}) was not stored with state", storedSession.getId(), storedSession.getTaskId()), e);
                    return;
                }
                publisher.publish(storedSession);
            }

            @Override
            public void rollback() throws NmeException {
                storedSession.rollback();
            }

            @Override
            public void onChange(INmeRecordEventBase event) throws NmeException {
                // Events for entities without a format are dropped silently. Accepted events are
                // stored under the entity's full name, which the persistence serializer lookup
                // maps back to the same format.
                NmeEntityId entity = new NmeEntityId(event.getEntity());
                INmeDataChangeEventFormat format = getEntityEventFormat.apply(entity);
                if (format == null) {
                    return;
                }
                INmeDataChangeEvent dataChange = format.createEvent(event);

                // The filter is evaluated with the empty evaluation context, so only the event's
                // own attributes are available to it.
                if (filter.accepted(IExpressionEvaluationContext.EMPTY, dataChange)) {
                    storedSession.addEvent(entity.getFullName(), dataChange);
                }
            }
        }
    }
}
