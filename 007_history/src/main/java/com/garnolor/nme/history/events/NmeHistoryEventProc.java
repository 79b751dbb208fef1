/*
 * Writes history for one committed event session inside a single write transaction. publish walks
 * the session's event types. A type ending in ".insert" only stamps each new id's valid_from row
 * with the commit time. Any other type takes two passes over its events: loadValidFromRecords
 * looks up each id's valid_from row and spools the result into an external record storage, then
 * processUpdates replays the events in the same order, writes each data map to the history table
 * with the old valid_from and the commit time as its range, and moves the valid_from row forward.
 * The transaction commits only after every event type succeeds; otherwise it is rolled back.
 */
package com.garnolor.nme.history.events;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventReader;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.events.process.INmeEventProcessor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.history.model.NmeHistoryModel;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.util.NmeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link INmeEventProcessor} implementation, for history.
 */
public class NmeHistoryEventProc implements INmeEventProcessor<Map<String, Object>> {

    /**
     * Passed to each external record storage that getRecordStorage creates, across all publish
     * calls.
     */
    private final DisposableHolder disposableHolder = new DisposableHolder();

    /**
     * Supplies the write transaction and the history entity for each event type's entity name.
     */
    private final NmeHistoryModel model;

    public NmeHistoryEventProc(NmeHistoryModel model) {
        super();
        this.model = model;
    }

    /**
     * Does an event type correspond to an new entity being inserted.
     * @param eventType event type string
     * @return {@code true} if the event type corresponds to an entity being inserted, {@code false} otherwise
     */
    private boolean isInsert(String eventType) {
        // Only the suffix counts: "order.insert" is an insert, while any other type, including one
        // with no suffix, is handled by publish as an update.
        return eventType.endsWith(".insert");
    }

    /**
     * Get an entity name from an event type.
     * @param eventType event type string
     * @return entity name corresponding to the event type
     */
    private String getEntityName(String eventType) {
        if (eventType.endsWith(".insert")) {
            // lastIndexOf matters when the text occurs twice: "a.insert.insert" yields "a.insert".
            // Any type without the suffix, such as "order", is returned unchanged below.
            int index = eventType.lastIndexOf(".insert");
            return eventType.substring(0, index);
        }

        return eventType;
    }

    @Override
    public void publish(INmeEventSession<Map<String, Object>> session, INmeProgressReporter progressReporter) throws NmeException {
        // Every history row written in this call uses this one commit time, so all event types of
        // the session share the same validity boundary.
        Date timestamp = Date.from(session.getCommitTimestamp());

        INmePersistentTransaction transaction = this.model.createWriteTransaction();
        // ok is set only after commit returns, so an exception before or during commit makes the
        // finally block roll back.
        boolean ok = false;
        try {
            Collection<String> eventTypes = session.getEventTypes();
            for (String eventType : eventTypes) {
                INmeHistoryEntityEx he = this.model.getHistoryEntity(getEntityName(eventType));
                // Each event type reports progress as its own subtask, named by the type.
                INmeProgressReporter pr = progressReporter.createSubtask(eventType);
                pr.taskStarted();
                INmeEventReader<Map<String, Object>> eventReader = session.getEvents(eventType);
                if (isInsert(eventType)) {
                    processInserts(transaction, he, timestamp, eventReader, pr);
                } else {
                    processUpdates(transaction, he, timestamp, eventReader, pr);
                }
                eventReader.dispose();
                pr.taskFinished();
            }

            transaction.commit();
            ok = true;
        } finally {
            if (!ok) {
                try {
                    // A rollback failure is only logged, so that it does not replace the exception
                    // that caused the rollback.
                    transaction.rollback();
                } catch (Exception e) {
                    NmeLog.warn(NmeHistoryEventProc.class, "Failed to rollback transaction", e);
                }
            }
        }
    }

    private void processUpdates(INmePersistentTransaction transaction, INmeHistoryEntityEx entity,
                                Date timestamp, INmeEventReader<Map<String, Object>> events,
                                INmeProgressReporter progress) throws NmeException {
        // The first accessor writes the history rows; the second reads and moves each id's
        // eng_valid_from in the valid_from table.
        INmeTableAccessor accessor = transaction.getTableAccessor(entity.getTable());
        INmeTableAccessor validFromAccessor = transaction.getTableAccessor(entity.getValidFromTable());

        progress.taskStarted();

        // list all valid_from values of updated records
        INmeRecordStorage<ValidFromRecord> storage = getRecordStorage(transaction);
        try {
            // Must run first: it reads the events once to collect ids, resets the reader, and
            // leaves one storage record per event, in event order, for the loop below.
            loadValidFromRecords(events, validFromAccessor, storage);

            // Update main record accordingly
            long total = events.getCount();
            // vfIterator and the events loop advance in lockstep. The pairing holds only because
            // loadValidFromRecords wrote exactly one record per event, with NULL_RECORD where no
            // row matched.
            Iterator<ValidFromRecord> vfIterator = storage.createReader().iterator();
            long count = 0;
            for (Map<String, Object> dataMap : events) {
                ValidFromRecord vfRecord = vfIterator.next();

                Object pk = dataMap.get("id");

                // Tags the row with the entity's current blob serializer format id.
                dataMap.put("format_id", entity.getBlobSerializer().getFormatId());
                // The row covers the interval from the previous valid_from to this commit. For
                // example, an id valid since 10:00 and updated in a session committed at 11:00
                // gets eng_valid_from 10:00 and eng_valid_to 11:00. For NULL_RECORD the start is
                // null.
                dataMap.put("eng_valid_from", vfRecord.validFrom);
                dataMap.put("eng_valid_to", timestamp);
                accessor.upsertRecord(null, null, dataMap);

                Map<String, Object> vfiDataMap = new HashMap<>();
                vfiDataMap.put("eng_valid_from", timestamp);
                // Moves the id's valid_from to the commit time, so its next update starts its
                // interval here. For NULL_RECORD the xid is null, the same form processInserts
                // uses.
                validFromAccessor.upsertRecord(vfRecord.xid, pk, vfiDataMap);

                // Progress is reported every 1000 records. After the 2000th of 2500, the detail
                // reads "2,000/2,500", since MessageFormat groups the digits of numbers by locale.
                if (++count % 1000 == 0) {
                    progress.setDetail(MessageFormat.format("{0}/{1}", count, total));
                    progress.setVolumeMeasure(count);
                }
            }

            progress.setDetail(MessageFormat.format("{0} record(s)", count));
            progress.setVolumeMeasure(count);
            progress.taskFinished();
            // Both tables are flushed only after every event has been upserted.
            accessor.flushChanges();
            validFromAccessor.flushChanges();
        } finally {
            // The spooled records are disposed even when processing fails.
            storage.dispose();
        }
    }

    private void loadValidFromRecords(INmeEventReader<Map<String, Object>> events, INmeTableAccessor validFromAccessor, INmeRecordStorage<ValidFromRecord> storage) throws NmeException {
        // Requests are keyed by "id". The loop below reads matches by request index from 0 to
        // count minus 1, not by matched row.
        INmeOrderedInList<INmeTableRecord> validFromInList = validFromAccessor.createOrderedInList("id", null, null);
        try {
            for (Map<String, Object> dataMap : events) {
                validFromInList.addRequest(dataMap.get("id"));
            }

            // Resets the reader after the id pass, so processUpdates can read the same events
            // again.
            events.reset();
            INmeOrderedInList.INmeMatchedInList<INmeTableRecord> vfiList = validFromInList.getMatched(false);
            long total = events.getCount();
            for (long i = 0; i < total; i++) {
                INmeTableRecord vfi = vfiList.getFirstItem(i);
                if (vfi == null) {
                    // no valid_from record found
                    storage.addRecord(ValidFromRecord.NULL_RECORD);
                } else {
                    // Only the xid and eng_valid_from are kept; processUpdates passes the xid back
                    // when it overwrites this row.
                    Object xid = vfi.getXid();
                    Date validFrom = (Date) vfi.getValue("eng_valid_from");

                    ValidFromRecord vfRecord = new ValidFromRecord(xid, validFrom);
                    storage.addRecord(vfRecord);
                }
            }
        } finally {
            // The in-list is disposed even if a lookup or storage write throws.
            validFromInList.dispose();
        }
    }

    /**
     * Each inserted id gets a valid_from row starting at the commit time, which the id's next
     * update reads back as its interval start.
     */
    private void processInserts(INmePersistentTransaction transaction, INmeHistoryEntityEx entity, Date timestamp, INmeEventReader<Map<String, Object>> insertEvents, INmeProgressReporter progress) throws NmeException {
        // insert new items into valid_from (no need to touch main table)
        progress.taskStarted();
        INmeTableAccessor validFromAccessor = transaction.getTableAccessor(entity.getValidFromTable());
        long total = insertEvents.getCount();
        long count = 0;
        for (Map<String, Object> insertedIdMap : insertEvents) {
            // Only "id" is read from each event, and it must be a Long, or the cast throws
            // ClassCastException.
            Long insertedId = (Long) insertedIdMap.get("id");
            Map<String, Object> vfiDataMap = new HashMap<>();
            vfiDataMap.put("eng_valid_from", timestamp);
            validFromAccessor.upsertRecord(null, insertedId, vfiDataMap);

            if (++count % 1000 == 0) {
                progress.setDetail(MessageFormat.format("{0}/{1}", count, total));
                progress.setVolumeMeasure(count);
            }
        }
        validFromAccessor.flushChanges();
        progress.setDetail(MessageFormat.format("{0} record(s)", count));
        progress.setVolumeMeasure(count);
        progress.taskFinished();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private INmeRecordStorage<ValidFromRecord> getRecordStorage(INmePersistentTransaction transaction) {
        // xids are written with the transaction's own xid serializer, so spooled records read back
        // with xids usable on the same transaction's accessors.
        ValidFromSerializer vfSerializer = new ValidFromSerializer(transaction.getXidSerializer());
        // The storage is registered with the shared disposableHolder. The raw cast is why the
        // unchecked and rawtypes warnings are suppressed.
        return (INmeRecordStorage) new NmeExternalRecordStorage(this.disposableHolder, vfSerializer);
    }

    /**
     * One spooled lookup result per update event: the matched valid_from row's xid and its
     * eng_valid_from.
     */
    private static class ValidFromRecord {
        /**
         * Shared placeholder, with both fields null, for events whose id has no valid_from row.
         */
        public static final ValidFromRecord NULL_RECORD = new ValidFromRecord(null, null);

        final Object xid;
        final Date validFrom;

        public ValidFromRecord(Object xid, Date validFrom) {
            super();
            this.xid = xid;
            this.validFrom = validFrom;
        }
    }

    /**
     * Both methods must keep the same field order, xid first and then the date, or every spooled
     * record is misread.
     */
    private static class ValidFromSerializer implements ISerializer<ValidFromRecord> {
        private static final ISerializer<Date> DATE_SER = SerializerFactory.getSerializer(Date.class);

        private final ISerializer<Object> xidSerializer;

        public ValidFromSerializer(ISerializer<Object> xidSerializer) {
            this.xidSerializer = xidSerializer;
        }

        @Override
        public void serialize(ValidFromRecord record, OutputStream output) throws IOException {
            xidSerializer.serialize(record.xid, output);
            DATE_SER.serialize(record.validFrom, output);
        }

        @Override
        public ValidFromRecord deserialize(InputStream input) throws IOException {
            Object xid = this.xidSerializer.deserialize(input);
            Date validFrom = DATE_SER.deserialize(input);
            return new ValidFromRecord(xid, validFrom);
        }
    }
}
