/*
 * Collects history events for one transaction into a persisted session and publishes that session
 * after commit. onChange skips purges, entities without history, and records the entity's filter
 * rejects. Inserts are stored as id-only maps and other changes as full maps, while updates that
 * leave both the active flag and every traced column unchanged are dropped. prepareCommit and
 * commit pass through to the stored session, commit then hands the session to the shared
 * publisher, and rollback removes it.
 */
package com.garnolor.nme.history.events;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.engine.event.handler.NmeEventPublisherBase;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.history.model.NmeHistoryModel;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Map;

public class NmeHistoryEventHandlerSession implements INmeEventHandlerConfig.INmeEventHandlerSession {
    private final Map<INmeHistoryEntityEx, NmeHistoryEventFormat> eventFormats;
    private final INmeEventPersistedSession<Map<String, Object>> storedSession;
    private final NmeEventPublisherBase<Map<String, Object>> publisher;
    private final NmeHistoryModel model;
    private final ILogger logger;

    public NmeHistoryEventHandlerSession(NmeHistoryModel model, Map<INmeHistoryEntityEx, NmeHistoryEventFormat> eventFormats,
                                         NmeEventPublisherBase<Map<String, Object>> publisher,
                                         INmeEventPersistedSession<Map<String, Object>> storedSession,
            ILogger logger) {
        this.eventFormats = eventFormats;
        this.storedSession = storedSession;
        this.publisher = publisher;
        this.model = model;
        this.logger = logger;
    }

    @Override
    public void onChange(INmeRecordEventBase event) throws NmeException {
        if (event.isPurge()) return;
        INmeHistoryEntityEx he = model.getHistoryEntity(event.getEntity());
        if (he == null) return;

        if (!he.getEventFilter().traceRecord(event)) return;

        // Every history entity in the model has a format, because the handler built one per entity
        // at construction.
        NmeHistoryEventFormat format = eventFormats.get(he);

        if (event.getEventType() == NmeEventType.INSERT) {
            storedSession.addEvent(format.getInsertName(), format.convertInsert(event));
        } else {
            // Only events that keep the same active flag are checked for traced changes, so an
            // activation or deactivation is always stored. Example: with traced columns a and b
            // and old values a=1, b=2, new values a=1, b=3 store the event, while new values a=1,
            // b=2 drop it.
            if (event.wasActive() == event.isActive()) {
                boolean changed = false;
                for (String hcName : he.getColumnsTraced()) {
                    Object oldObj = event.getOldValue(hcName);
                    Object newObj = event.getValue(hcName);
                    if (!ObjectUtils.objectsEqual(oldObj, newObj)) {
                        changed = true;
                        break;
                    }
                }

                if (!changed) return;
            }

            Map<String, Object> data = format.convert(event);
            storedSession.addEvent(format.getName(), data);
        }
    }

    @Override
    public void prepareCommit() throws NmeException {
        storedSession.prepareCommit();
    }

    @Override
    public void commit(Instant commitTimestamp) {
        // If the stored commit fails, the error is logged as fatal and the session is not
        // published; commit itself does not throw.
        try {
            storedSession.commit(commitTimestamp);
        } catch (NmeException e) {
            logger.fatal(MessageFormat.format("Session {0} (taskId {1}) was not stored with state,validToDate",
                    storedSession.getId(), storedSession.getTaskId()), e);
            return;
        }
        publisher.publish(storedSession);
    }

    @Override
    public void rollback() throws NmeException {
        // Rollback deletes the persisted session, and since publishing happens only in commit,
        // nothing from this transaction is published.
        storedSession.remove();
    }
}
