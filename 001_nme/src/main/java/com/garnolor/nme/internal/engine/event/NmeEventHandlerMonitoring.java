/*
 * Keeps the registry of event handler monitors and stores finished event handler tasks in a
 * persistent table called "_tasks_eh". The constructor registers the table and an id sequence.
 * Each handler then gets an NmeEventHandlerTaskMemory that compresses a task into the data column
 * and inserts one row. The read methods load rows and turn them back into
 * NmeEventHandlerStoredTask objects through deserializeStoredTask. That method also reads rows in
 * an older layout that has no pa_count. readAllFinishedTasks streams the rows lazily, and the
 * caller must dispose the returned iterable.
 */
package com.garnolor.nme.internal.engine.event;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.monitoring.health.INmeHealth;
import com.garnolor.nme.core.monitoring.health.INmeHealth.INmeHealthSensor;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.internal.engine.exec.NmeTaskProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class NmeEventHandlerMonitoring implements INmeEventHandlerMonitoring {

    /**
     * Upper limit on the number of rows returned by getFinishedTasks and by the stored part of
     * getTasksByTaskId.
     */
    private static final int TASK_LOAD_COUNT = 50;
    private static final String TASK_TABLE = "_tasks_eh";
    private static final String TASK_TABLE_ID = "id";
    private static final String TASK_TABLE_TASK_ID = "task_id";
    private static final String TASK_TABLE_EH_NAME = "eh_name";
    private static final String TASK_TABLE_RESULT = "result";
    private static final String TASK_TABLE_PA_COUNT = "pa_count";
    private static final String TASK_TABLE_DATA = "data";
    /**
     * Matches the width of the eh_name column, and createTaskMemory enforces it.
     */
    private static final int EVENT_HANDLER_NAME_MAX_LENGTH = 64;

    private final INmeSimpleTable allFinishedTasksTable;
    private static final String TASK_SEQ = "task_eh_seq";
    private final INmeIdGenerator taskIdGenerator;
    private final INmeHealth health;

    /**
     * Keyed by monitor name, with a LinkedHashMap so getMonitors returns monitors in registration
     * order.
     */
    private final LinkedHashMap<String, INmeEventHandlerMonitor> monitors = new LinkedHashMap<>();

    public NmeEventHandlerMonitoring(INmePersistenceService persistence, INmeConfigContext ctx) throws NmeException {
        List<INmePersistentColumn> cols = new ArrayList<>();
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_ID, EntityColumnType.LONG_INT));
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_TASK_ID, EntityColumnType.LONG_INT));
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_EH_NAME, EntityColumnType.STRING, EVENT_HANDLER_NAME_MAX_LENGTH));
        // Holds the name of a NmeTaskResultCode constant, or null when the task has no result.
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_RESULT, EntityColumnType.STRING, 10));
        // Holds the number of publish attempts packed into data. A null value marks a row in the
        // older layout.
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_PA_COUNT, EntityColumnType.INTEGER));
        // Holds a deflate-compressed blob: the state name, then one result and progress pair for
        // each publish attempt.
        cols.add(new NmePersistentColumnImpl(TASK_TABLE_DATA, EntityColumnType.BINARY));
        // id is passed as the primary key argument and task_id as the single extra column in the
        // list.
        this.allFinishedTasksTable = persistence.registerSimpleTable(TASK_TABLE, cols, TASK_TABLE_ID, Collections.singletonList(TASK_TABLE_TASK_ID));
        this.taskIdGenerator = persistence.createIdGenerator(TASK_SEQ);
        this.health = ctx.getComponentService(INmeHealth.class);
    }

    @Override
    public INmeEventHandlerTaskMemory createTaskMemory(String eventHandlerName) {
        // Checked up front so a name that would not fit the eh_name column fails here, not when a
        // task is stored.
        if (eventHandlerName.length() > EVENT_HANDLER_NAME_MAX_LENGTH) {
            throw new IllegalArgumentException(MessageFormat.format("Event handler name ''{0}'' is too long ({1}), maximum is {2}",
                    eventHandlerName, eventHandlerName.length(), EVENT_HANDLER_NAME_MAX_LENGTH));
        }
        return new NmeEventHandlerTaskMemory(allFinishedTasksTable, taskIdGenerator, eventHandlerName);
    }

    @Override
    public INmeHealthSensor createHealthSensor(String eventHandlerName) {
        return this.health.createSensor("EventHandlers", eventHandlerName);
    }

    @Override
    public void addEventHandlerMonitor(INmeEventHandlerMonitor monitor, INmeConfigContext ctx) throws NmeConfigException {
        // A duplicate is detected from the value that put returns, and the exception carries the
        // name of the earlier monitor.
        INmeEventHandlerMonitor old = this.monitors.put(monitor.getName(), monitor);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate event handler " + old.getName());
        }
    }

    @Override
    public List<INmeEventHandlerMonitor> getMonitors() {
        // Returns a copy, so callers cannot change the registry through the returned list.
        return new ArrayList<>(this.monitors.values());
    }

    @Override
    public INmeEventHandlerMonitor getMonitorByName(String name) {
        return this.monitors.get(name);
    }

    @Override
    public List<INmeEventHandlerTask> getFinishedTasks() throws NmeException {
        NmeOrderDefinition orderBy = new NmeOrderDefinition(TASK_TABLE_ID, NmeSortType.DESC);
        // Sorted by id descending and taking rows from offset 0, so this returns the newest
        // TASK_LOAD_COUNT (50) rows.
        List<INmeTableRecord> recs = this.allFinishedTasksTable.findList(null, 0, TASK_LOAD_COUNT, orderBy);
        List<INmeEventHandlerTask> tasks = new ArrayList<>();
        for (INmeTableRecord rec : recs) {
            tasks.add(deserializeStoredTask(rec));
        }
        return tasks;
    }

    @Override
    public INmeDisposableIterable<INmeEventHandlerTask> readAllFinishedTasks() throws NmeException {
        NmeOrderDefinition orderBy = new NmeOrderDefinition(TASK_TABLE_ID, NmeSortType.DESC);
        // No row limit here. Records are decoded one by one as the caller iterates.
        INmeDisposableIterable<INmeTableRecord> recs = this.allFinishedTasksTable.find(null, orderBy);
        return new NmeEventHandlerTaskIterable(this, recs);
    }

    @Override
    public INmeEventHandlerTask getFinishedTask(long id) throws NmeException {
        INmeTableRecord rec = this.allFinishedTasksTable.findByPk(id);
        if (rec == null) {
            // An unknown id gives null, not an exception.
            return null;
        }
        return deserializeStoredTask(rec);
    }

    @Override
    public List<INmeEventHandlerTask> getTasksByTaskId(long taskId) throws NmeException {
        Map<String, Object> params = new ListMap();
        params.put(TASK_TABLE_TASK_ID, taskId);
        // Up to 50 stored rows for this task id, oldest first.
        List<INmeTableRecord> recs = this.allFinishedTasksTable.findList(params, 0, TASK_LOAD_COUNT, new NmeOrderDefinition(TASK_TABLE_ID, NmeSortType.ASC));
        List<INmeEventHandlerTask> tasks = new ArrayList<>();
        for (INmeTableRecord rec : recs) {
            tasks.add(deserializeStoredTask(rec));
        }
        // After the stored rows, the method adds from each monitor's live tasks the first one
        // whose task id matches. This means at most one live task per monitor.
        for (INmeEventHandlerMonitor m : this.monitors.values()) {
            for (INmeEventHandlerTask t : m.getTasks()) {
                if (t.getTaskId() == taskId) {
                    tasks.add(t);
                    break;
                }
            }
        }
        return tasks;
    }

    /**
     * Reads the older row layout. The blob starts with a prefix string that is read and thrown
     * away, followed by a single progress record. The row is rebuilt as a PUBLISHED task with
     * result OK and one OK publish attempt.
     */
    private NmeEventHandlerStoredTask deserializeStoredTaskV11(INmeTableRecord rec) throws NmeException {
        Long id = (Long) rec.getValue(TASK_TABLE_ID);
        Long taskId = (Long) rec.getValue(TASK_TABLE_TASK_ID);
        String ehName = (String) rec.getValue(TASK_TABLE_EH_NAME);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) rec.getValue(TASK_TABLE_DATA));
            InflaterInputStream input = new InflaterInputStream(bais);
            // The string still has to be read so the stream is at the start of the progress
            // record.
            Serialize.deserializePrefixString(input);
            INmeTaskProgressInfo progress = NmeTaskProgressInfo.deserialize(input);
            NmeEventHandlerTaskPublishAttempt pa = new NmeEventHandlerTaskPublishAttempt(
                    new NmeTaskResult(NmeTaskResultCode.OK, null), progress);
            return new NmeEventHandlerStoredTask(id, taskId, ehName, NmeEventHandlerTaskState.PUBLISHED,
                    NmeTaskResultCode.OK, Collections.singletonList(pa));
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    private NmeEventHandlerStoredTask deserializeStoredTask(INmeTableRecord rec) throws NmeException {
        // A null pa_count is how the two layouts are told apart, so newly written rows must always
        // fill that column.
        if (rec.getValue(TASK_TABLE_PA_COUNT) == null) {
            return deserializeStoredTaskV11(rec);
        }
        Long id = (Long) rec.getValue(TASK_TABLE_ID);
        Long taskId = (Long) rec.getValue(TASK_TABLE_TASK_ID);
        String ehName = (String) rec.getValue(TASK_TABLE_EH_NAME);
        String resultCode = (String) rec.getValue(TASK_TABLE_RESULT);
        // valueOf throws IllegalArgumentException if the stored name matches no current constant.
        NmeTaskResultCode globalResult = resultCode == null ? null : NmeTaskResultCode.valueOf(resultCode);
        Integer paCount = (Integer) rec.getValue(TASK_TABLE_PA_COUNT);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) rec.getValue(TASK_TABLE_DATA));
            InflaterInputStream input = new InflaterInputStream(bais);
            // The blob is read in the same order storeFinishedTask writes it: the state name
            // first, then the attempts.
            NmeEventHandlerTaskState state = NmeEventHandlerTaskState.valueOf(Serialize.deserializePrefixString(input));
            List<NmeEventHandlerTaskPublishAttempt> pas = new ArrayList<>();
            // pa_count says how many result and progress pairs follow. If it does not match the
            // blob, reading ends early or runs past the end of the data. For example, pa_count 2
            // reads result, progress, result, progress.
            for (int i = 0; i < paCount; ++i) {
                NmeTaskResult result = NmeTaskResult.deserialize(input);
                INmeTaskProgressInfo progress = NmeTaskProgressInfo.deserialize(input);
                NmeEventHandlerTaskPublishAttempt pa = new NmeEventHandlerTaskPublishAttempt(result, progress);
                pas.add(pa);
            }
            return new NmeEventHandlerStoredTask(id, taskId, ehName, state, globalResult, pas);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Handed to one event handler. It writes that handler's finished tasks under a fixed handler
     * name and hands out ids from the shared sequence.
     */
    private static class NmeEventHandlerTaskMemory implements INmeEventHandlerTaskMemory {

        private final INmeSimpleTable allFinishedTasksTable;
        private final INmeIdGenerator taskIdGenerator;
        private final String eventHandlerName;

        public NmeEventHandlerTaskMemory(INmeSimpleTable allFinishedTasksTable, INmeIdGenerator taskIdGenerator,
                                         String eventHandlerName) {
            this.allFinishedTasksTable = allFinishedTasksTable;
            this.taskIdGenerator = taskIdGenerator;
            this.eventHandlerName = eventHandlerName;
        }

        @Override
        public void storeFinishedTask(INmeEventHandlerTask task) throws NmeException {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                DeflaterOutputStream output = new DeflaterOutputStream(baos);
                // This layout must stay in step with deserializeStoredTask: state name, then
                // result and progress for each attempt.
                Serialize.serializePrefixString(task.getState().name(), output);
                for (NmeEventHandlerTaskPublishAttempt attempt : task.getPublishAttempts()) {
                    NmeTaskResult.serialize(output, attempt.getResult());
                    NmeTaskProgressInfo.serialize(output, attempt.getProgress());
                }
                // Closing the deflater flushes its last compressed block into baos. Without it,
                // toByteArray would return a stream that cannot be fully decoded.
                output.close();
            } catch (IOException e) {
                throw new NmeException(e);
            }
            Map<String, Object> dataMap = new HashMap<>();
            // The row id is taken from the task, and getNextTaskId is where such ids come from.
            dataMap.put(TASK_TABLE_ID, task.getId());
            dataMap.put(TASK_TABLE_TASK_ID, task.getTaskId());
            dataMap.put(TASK_TABLE_EH_NAME, this.eventHandlerName);
            dataMap.put(TASK_TABLE_RESULT, task.getResult() == null ? null : task.getResult().name());
            // Written on every new row. A non-null value is what makes the reader pick the current
            // layout and not the older one.
            dataMap.put(TASK_TABLE_PA_COUNT, task.getPublishAttempts().size());
            dataMap.put(TASK_TABLE_DATA, baos.toByteArray());
            this.allFinishedTasksTable.insertRecord(dataMap);
        }

        @Override
        public long getNextTaskId() throws NmeException {
            return taskIdGenerator.nextValue();
        }
    }

    /**
     * Read-only view of one stored row, built only by the two deserialize methods.
     */
    private static class NmeEventHandlerStoredTask implements INmeEventHandlerTask {

        private final long id;
        private final long taskId;
        private final String eventHandlerName;
        private final NmeTaskResultCode resultCode;
        private final NmeEventHandlerTaskState state;

        private final List<NmeEventHandlerTaskPublishAttempt> publishAttempts;

        public NmeEventHandlerStoredTask(long id, long taskId, String ehName, NmeEventHandlerTaskState state,
                                         NmeTaskResultCode resultCode, List<NmeEventHandlerTaskPublishAttempt> publishAttempts) {
            this.id = id;
            this.taskId = taskId;
            this.eventHandlerName = ehName;
            this.state = state;
            this.resultCode = resultCode;
            this.publishAttempts = publishAttempts;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public long getTaskId() {
            return taskId;
        }

        @Override
        public String getEventHandlerName() {
            return eventHandlerName;
        }

        @Override
        public NmeEventHandlerTaskState getState() {
            return state;
        }

        @Override
        public NmeTaskResultCode getResult() {
            return resultCode;
        }

        @Override
        public List<NmeEventHandlerTaskPublishAttempt> getPublishAttempts() {
            return publishAttempts;
        }
    }

    /**
     * Wraps a lazily read set of table records and decodes each record only when next is called.
     */
    private static class NmeEventHandlerTaskIterable implements INmeDisposableIterable<INmeEventHandlerTask> {

        private final NmeEventHandlerMonitoring owner;
        private final INmeDisposableIterable<INmeTableRecord> iterable;

        public NmeEventHandlerTaskIterable(NmeEventHandlerMonitoring owner,
                                           INmeDisposableIterable<INmeTableRecord> iterable) {
            this.owner = owner;
            this.iterable = iterable;
        }

        @Override
        public Iterator<INmeEventHandlerTask> iterator() {
            Iterator<INmeTableRecord> iterator = this.iterable.iterator();
            return new Iterator<INmeEventHandlerTask>() {

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("Cannot remove from " + getClass().getName());
                }

                @Override
                public INmeEventHandlerTask next() {
                    INmeTableRecord rec = iterator.next();
                    // Iterator.next cannot throw the checked NmeException, so decoding failures
                    // come out as WrappingRuntimeException.
                    try {
                        return owner.deserializeStoredTask(rec);
                    } catch (NmeException e) {
                        throw new WrappingRuntimeException(e);
                    }
                }

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }
            };
        }

        @Override
        public void dispose() throws NmeException {
            // Releases the underlying record iterable, so callers need to call this when they
            // finish iterating.
            this.iterable.dispose();
        }
    }
}
