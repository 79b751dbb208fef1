/*
 * Stores finished task handles as rows of the _tasks table and reads them back as NmeTaskHandle
 * objects. Each row keeps id, type id, name, status, three timestamps and an optional transaction
 * id as queryable columns, plus a deflate-compressed blob holding the result, the task properties,
 * the stored data and the progress tree. The constructor registers the table and then starts a
 * background migration that rewrites rows with a null typeid (the older layout, whose blob also
 * carried the column values) into the current layout. deserialize picks its reader by whether
 * typeid is null, so rows in both layouts can be read while migration runs. Lookup failures are
 * logged and yield null or a partial list instead of being thrown.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.io.DisposableHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Handles NME task persistence in the _tasks table. Task data is stored as a compressed blob.
 */
public class NmeTaskPersistence {
  /**
   * Used only by deserialize_v12_5, which reads the three timestamps from inside the blob in the
   * older layout.
   */
  private static final ISerializer<Date> DATE_SERIALIZER = SerializerFactory.getSerializer(Date.class);

  // constants for _tasks structure
  private static final String TASK_TABLE = "_tasks";
  /**
   * serialize writes map keys with these names and both readers fetch record values by them, so
   * renaming one means changing the table definition in the constructor and both code paths
   * together.
   */
  private static final String TASK_TABLE_ID = "id";
  private static final String TASK_TABLE_TYPEID = "typeid";
  private static final String TASK_TABLE_NAME = "name";
  private static final String TASK_TABLE_STATUS = "status";
  private static final String TASK_TABLE_ENQUEUED = "enqueued";
  private static final String TASK_TABLE_STARTED = "started";
  private static final String TASK_TABLE_FINISHED = "finished";
  private static final String TASK_TABLE_TID = "tid";
  private static final String TASK_TABLE_DATA = "data";

  /**
   * Newest first; find uses it for paged listing, so offset 0 starts at the highest id.
   */
  private static final NmeOrderDefinition ORDER_BY_ID = new NmeOrderDefinition(TASK_TABLE_ID, NmeSortType.DESC);
  /**
   * Oldest first; readAllFinishedTasks hands out rows in insertion order of their ids.
   */
  private static final NmeOrderDefinition ORDER_BY_ID_ASC = new NmeOrderDefinition(TASK_TABLE_ID, NmeSortType.ASC);

  private INmeSimpleTable tasksTable;
  private INmePersistentVariables varsTable;

  /**
   * Value kept in the persistent variable "executor.tasks.persistence.version" once migration
   * completes; when it is found on startup the migration is skipped entirely.
   */
  private static final String TASK_VERSION_12_6 = "12.6";

  private final ILogger logger;

  /**
   * Create new instance.
   *
   * @param persistence persistence service
   * @param configCtx   config context
   * @throws NmeConfigException in case of failure
   */
  NmeTaskPersistence(INmePersistenceService persistence, INmeConfigContext configCtx) throws NmeConfigException {
    logger = configCtx.getLogger();
    try {
      List<INmePersistentColumn> cols = new ArrayList<>();
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_ID, EntityColumnType.LONG_INT));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_TYPEID, EntityColumnType.STRING, 0));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_NAME, EntityColumnType.STRING, 0));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_STATUS, EntityColumnType.STRING, 20));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_ENQUEUED, EntityColumnType.DATETIME));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_STARTED, EntityColumnType.DATETIME));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_FINISHED, EntityColumnType.DATETIME));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_TID, EntityColumnType.LONG_INT));
      cols.add(new NmePersistentColumnImpl(TASK_TABLE_DATA, EntityColumnType.BINARY));
      // id is the primary key, which findByPk in getTaskById and addRecordUpdate in the migration
      // both address rows by.
      tasksTable = persistence.registerSimpleTable(TASK_TABLE, cols, TASK_TABLE_ID, Collections.<String>emptyList());
      varsTable = persistence.getPersistentVariables();
    } catch (NmeException e) {
      // Registration errors surface as configuration errors, and in that case migrateTasks is
      // never reached.
      throw new NmeConfigException(configCtx, e);
    }
    // Runs last because the migration thread reads tasksTable and varsTable; it returns once the
    // thread is started, so construction does not wait for the rewrite.
    migrateTasks();
  }

  /**
   * Get number of tasks persisted in the table.
   *
   * @return number of tasks
   * @throws NmeException in case of failure
   */
  int getPersistedTasksCount() throws NmeException {
    return tasksTable.count();
  }

  /**
   * Find task based on id.
   *
   * @param id ID
   * @return found task
   */
  NmeTaskHandle getTaskById(long id) {
    NmeTaskHandle result = null;
    try {
      // No row with this id gives null; a read or decode failure is logged at fatal level and also
      // gives null, so callers cannot tell a missing task from a failed read.
      INmeTableRecord rec = tasksTable.findByPk(id);
      if (rec == null) {
        return null;
      }
      result = deserialize(rec);
    } catch (NmeException | IOException e) {
      logger.fatal("Failed to get task from memory", e);
    }
    return result;

  }

  /**
   * Pages through tasks newest first, with offset and count passed straight to findList; a null
   * search applies no filter, and on failure the tasks decoded before the error are still
   * returned.
   */
  List<INmeTaskHandle> find(int offset, int count, final INmeExecutor.NmeTaskSearch search) {
    List<INmeTaskHandle> tasks = new ArrayList<>();
    try {
      Map<String, Object> searchAttr = search == null ? Collections.<String, Object>emptyMap() : createSearch(search);
      Collection<INmeTableRecord> records = tasksTable.findList(searchAttr, offset, count, ORDER_BY_ID);
      for (INmeTableRecord rec : records) {
        tasks.add(deserialize(rec));
      }
    } catch (NmeException | IOException e) {
      logger.fatal("Failed to get tasks from memory", e);
    }
    return tasks;
  }

  /**
   * Fields left null add no entry, so a search with every field null matches all rows; id, status
   * and transaction id become equality filters, while a name such as "load" becomes a LIKE
   * condition on "*load*".
   */
  private Map<String, Object> createSearch(final INmeExecutor.NmeTaskSearch search) {
    Map<String, Object> searchAttrs = new HashMap<>();
    if (search.taskId != null) {
      searchAttrs.put(TASK_TABLE_ID, search.taskId);
    }
    if (search.taskName != null) {
      searchAttrs.put(TASK_TABLE_NAME, new NmeRelationalCondition(NmeRelationalOperator.LIKE, "*" + search.taskName + "*"));
    }
    if (search.status != null) {
      searchAttrs.put(TASK_TABLE_STATUS, search.status);
    }
    if (search.transactionId != null) {
      searchAttrs.put(TASK_TABLE_TID, search.transactionId);
    }
    return searchAttrs;
  }

  /**
   * Read all the tasks from the table.
   *
   * @return iterable to the tasks.
   * @throws NmeException in case of failure
   */
  INmeDisposableIterable<INmeTaskHandle> readAllFinishedTasks() throws NmeException {
    // A null filter selects every row of the table, oldest id first, with no condition on status;
    // each record is decoded only when the caller's iterator reaches it, and the caller must
    // dispose the result to release the underlying iterable.
    INmeDisposableIterable<INmeTableRecord> iterable = tasksTable.find(null, ORDER_BY_ID_ASC);
    return new NmeFinishedTaskIterable(iterable);
  }

  /**
   * Store finished task into database.
   *
   * @param handle handle to task
   */
  void storeFinishedTask(NmeTaskHandle handle) {
    try {
      Map<String, Object> dataMap = serialize(handle);
      // Always inserts a new row; on NmeException or IOException the task is logged at warn level
      // and left unpersisted, without telling the caller.
      tasksTable.insertRecord(dataMap);
    } catch (NmeException | IOException e) {
      logger.warn("Cannot store task result " + handle, e);
    }
  }

  /**
   * Does nothing if the stored version already equals 12.6 or cannot be read; otherwise it starts
   * a daemon thread that selects rows with a null typeid, decodes each with the older reader,
   * re-encodes it in the current layout and rewrites every column except id through a batched
   * updater.
   */
  private void migrateTasks() {
    String taskVersion;
    try {
      taskVersion = varsTable.getValue("executor.tasks.persistence.version");
      if (TASK_VERSION_12_6.equals(taskVersion)) {
        return;
      }
    } catch (Exception e) {
      logger.warn("Cannot read engine_variable executor.tasks.persistence.version", e);
      // When the variable cannot be read, migration is skipped for this start; rows in the older
      // layout stay readable because deserialize still handles them.
      return;
    }
    // run migration
    logger.info("Migrating _TASKS to new format " + TASK_VERSION_12_6);
    // Every column except id, since the id is passed separately to addRecordUpdate as the key of
    // the row to change.
    final Collection<String> columns2update = new HashSet<>();
    columns2update.add(TASK_TABLE_TYPEID);
    columns2update.add(TASK_TABLE_NAME);
    columns2update.add(TASK_TABLE_STATUS);
    columns2update.add(TASK_TABLE_ENQUEUED);
    columns2update.add(TASK_TABLE_STARTED);
    columns2update.add(TASK_TABLE_FINISHED);
    columns2update.add(TASK_TABLE_TID);
    columns2update.add(TASK_TABLE_DATA);
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        INmeSimpleTable.INmeSimpleTableUpdater updater = null;
        INmeDisposableIterable<INmeTableRecord> records2migrate = null;
        Long taskId = null;
        try {
          long count = 0;
          // A null typeid is the same test deserialize uses to detect the older layout; a
          // rewritten row carries the handle's type id, so unless that id is null the row leaves
          // this selection.
          records2migrate = tasksTable.find(Collections.<String, Object>singletonMap(TASK_TABLE_TYPEID, null), null);
          updater = tasksTable.createUpdater(columns2update);
          for (INmeTableRecord record2migrate : records2migrate) {
            // Kept outside the loop only so the failure message can name the record being
            // processed when decoding or updating throws.
            taskId = (Long) record2migrate.getValue(TASK_TABLE_ID);
            final NmeTaskHandle task2migrate = deserialize(record2migrate);
            Map<String, Object> migratedTask = serialize(task2migrate);
            // Removed because the id is the key given to addRecordUpdate and is not among the
            // columns the updater was created for.
            migratedTask.remove(TASK_TABLE_ID);
            updater.addRecordUpdate(task2migrate.getId(), migratedTask);
            // Logs after every ten-thousandth record, e.g. after records 10000 and 20000, naming
            // the current task id.
            if (++count % 10000 == 0) {
              logger.info("Migrated tasks around ID " + task2migrate.getId());
            }
          }
          // Flushes the pending updates; if this or any record fails, the catch returns before the
          // version is written, so the next start runs migration again over rows still lacking a
          // typeid.
          updater.finish();
        } catch (NmeException | IOException e) {
          logger.warn("Failed to migrate task around ID " + taskId, e);
          return;
        } finally {
          // Runs on success and on the failure return, disposing both the updater and the record
          // iterable.
          DisposableHolder.safeDispose(updater, records2migrate);
        }
        // This and the version upsert run after the try block, and only when migration did not
        // stop on an exception.
        logger.info("All _TASKS are migrated to " + TASK_VERSION_12_6);
        try {
          varsTable.upsertValue("executor.tasks.persistence.version", TASK_VERSION_12_6);
        } catch (NmeException e) {
          logger.warn("Failed to set engine_variable executor.tasks.persistence.version", e);
        }
      }
    });
    t.setName("nme-executor-migrate-tasks");
    // As a daemon the thread does not keep the JVM alive; if shutdown interrupts it, the version
    // stays unset and the next start migrates the remaining rows.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Writes the blob first and closes the deflater so its final compressed block is flushed into
   * baos before toByteArray reads it. The tid column is filled only when a "transactionId"
   * property exists; a non-numeric value makes Long.valueOf throw NumberFormatException, which is
   * neither an IOException nor an NmeException.
   */
  private static Map<String, Object> serialize(NmeTaskHandle handle) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream output = new DeflaterOutputStream(baos);
    serialize(handle, output);
    output.close();

    Map<String, Object> dataMap = new ListMap();
    dataMap.put(TASK_TABLE_ID, handle.getId());
    dataMap.put(TASK_TABLE_TYPEID, handle.getTypeId());
    dataMap.put(TASK_TABLE_NAME, handle.getName());
    dataMap.put(TASK_TABLE_STATUS, handle.getStatus().toString());
    dataMap.put(TASK_TABLE_ENQUEUED, handle.getEnqueueTimestamp());
    dataMap.put(TASK_TABLE_STARTED, handle.getStartTimestamp());
    dataMap.put(TASK_TABLE_FINISHED, handle.getFinishTimestamp());
    String tid = handle.getTaskProperty("transactionId");
    if (tid != null) {
      dataMap.put(TASK_TABLE_TID, Long.valueOf(tid));
    }
    dataMap.put(TASK_TABLE_DATA, baos.toByteArray());
    return dataMap;
  }

  private static NmeTaskHandle deserialize(INmeTableRecord record) throws IOException {
    long id = (long) record.getValue(TASK_TABLE_ID);
    ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) record.getValue(TASK_TABLE_DATA));
    InflaterInputStream input = new InflaterInputStream(bais);
    // A null typeid marks the older layout, where type, name, status and dates were stored inside
    // the blob; otherwise those come from columns and the blob holds only result, properties,
    // stored data and progress.
    if (record.getValue(TASK_TABLE_TYPEID) == null) {
      // old format
      return deserialize_v12_5(id, input);
    } else {
      return deserialize(id, record, input);
    }
  }

  /**
   * Reads the blob in exactly the order serialize(task, os) writes it: result, property count,
   * that many name/value pairs, stored data, then the progress tree; any change to one side must
   * be mirrored in the other.
   */
  private static NmeTaskHandle deserialize(long id, INmeTableRecord record, InputStream is) throws IOException {
    // new format
    NmeTaskResult result = NmeTaskResult.deserialize(is);
    long propCount = Serialize.deserializeLong(is);
    Map<String, String> properties = new HashMap<>();

    for (int i = 0; i < propCount; i++) {
      properties.put(Serialize.deserializePrefixString(is), Serialize.deserializePrefixString(is));
    }
    byte[] storedData = Serialize.deserializeBin(is);
    // The restored info tree is copied into a reporter with no parent and no listener, so starting
    // or finishing its nodes later notifies nobody.
    NmeTaskProgressReporter progress = new NmeTaskProgressReporter(NmeTaskProgressInfo.deserialize(is), null);
    String typeId = (String) record.getValue(TASK_TABLE_TYPEID);
    String name = (String) record.getValue(TASK_TABLE_NAME);
    // valueOf throws IllegalArgumentException for an unknown string; since serialize stores
    // getStatus().toString(), this round-trips only while that text equals the constant's name.
    NmeTaskProcessStatus status = NmeTaskProcessStatus.valueOf((String) record.getValue(TASK_TABLE_STATUS));
    Date enqueuedDate = (Date) record.getValue(TASK_TABLE_ENQUEUED);
    Date startedDate = (Date) record.getValue(TASK_TABLE_STARTED);
    Date finishedDate = (Date) record.getValue(TASK_TABLE_FINISHED);
    return new NmeTaskHandle(id, typeId, name, progress, enqueuedDate, startedDate, finishedDate,
        status, result, storedData, properties);
  }

  /**
   * Older layout order: type id, name, result, status, three dates, then properties, stored data
   * and progress; the tail after the dates matches the current blob layout.
   */
  static NmeTaskHandle deserialize_v12_5(long id, InputStream is) throws IOException {
    // old format
    String typeId = Serialize.deserializePrefixString(is);
    String name = Serialize.deserializePrefixString(is);
    NmeTaskResult result = NmeTaskResult.deserialize(is);
    NmeTaskProcessStatus status = NmeTaskProcessStatus.valueOf(Serialize.deserializePrefixString(is));
    Date enqueuedDate = DATE_SERIALIZER.deserialize(is);
    Date startedDate = DATE_SERIALIZER.deserialize(is);
    Date finishedDate = DATE_SERIALIZER.deserialize(is);

    long propCount = Serialize.deserializeLong(is);
    Map<String, String> properties = new HashMap<>();

    for (int i = 0; i < propCount; i++) {
      properties.put(Serialize.deserializePrefixString(is), Serialize.deserializePrefixString(is));
    }
    byte[] storedData = Serialize.deserializeBin(is);
    NmeTaskProgressReporter progress = new NmeTaskProgressReporter(NmeTaskProgressInfo.deserialize(is), null);
    return new NmeTaskHandle(id, typeId, name, progress, enqueuedDate, startedDate, finishedDate,
        status, result, storedData, properties);
  }

  private static void serialize(NmeTaskHandle task, OutputStream os) throws IOException {
    // serialize everything into one blob
    NmeTaskResult.serialize(os, task.getResult());
    // The count precedes the pairs, and both readers loop that many times reading a name and then
    // its value.
    Serialize.serializeLong(task.getTaskPropertyNames().size(), os);
    for (String propName : task.getTaskPropertyNames()) {
      Serialize.serializePrefixString(propName, os);
      Serialize.serializePrefixString(task.getTaskProperty(propName), os);
    }
    Serialize.serializeBin(task.getStoredData(), os);
    NmeTaskProgressInfo.serialize(os, task.getProgress());
  }

  /**
   * Adapts the record iterable so each record is decoded into a task handle only as iteration
   * reaches it.
   */
  private static class NmeFinishedTaskIterable implements INmeDisposableIterable<INmeTaskHandle> {
    private final INmeDisposableIterable<INmeTableRecord> iterable;

    public NmeFinishedTaskIterable(INmeDisposableIterable<INmeTableRecord> iterable) {
      this.iterable = iterable;
    }

    @Override
    public Iterator<INmeTaskHandle> iterator() {
      final Iterator<INmeTableRecord> iterator = iterable.iterator();
      return new Iterator<INmeTaskHandle>() {
        @Override
        public boolean hasNext() {
          return iterator.hasNext();
        }

        @Override
        public INmeTaskHandle next() {
          INmeTableRecord rec = iterator.next();
          try {
            return deserialize(rec);
          } catch (IOException e) {
            // Iterator.next cannot throw a checked exception, so decode failures escape as
            // unchecked and stop the caller's loop.
            throw new WrappingRuntimeException(e);
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException("Cannot remove from " + getClass().getName());
        }
      };
    }

    @Override
    public void dispose() throws NmeException {
      // Disposing the wrapper releases the underlying record iterable; iterating after this is not
      // supported by anything shown here.
      iterable.dispose();
    }
  }
}
