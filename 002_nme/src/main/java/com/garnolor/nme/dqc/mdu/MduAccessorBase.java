/*
 * Expands lookup keys or group ids into full instance records, and into authored master records
 * converted to the instance column layout, handing each one to an IExpanderClient. A caller
 * creates an expander, passes keys through addFetchKeys (possibly over several calls), then calls
 * fetchRecords. Every expander adds itself to the shared fetchers list in its constructor, so
 * dispose on the base disposes all of them. Key-based expanders clip and deduplicate keys, match
 * them in key tables to get instance ids, and match them in master key tables to get duplicate
 * ids. Subclasses supply the uniquer and in-list factories that do the actual storage and lookup.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.repository.util.RepositoryUtil;
import com.garnolor.mdu.IMduLogging;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class MduAccessorBase {
  /**
   * Each expander constructor appends itself here, and dispose walks the list in creation order
   * and then clears it, so a second dispose call does nothing.
   */
  private final Collection<IExpander<?>> fetchers = new ArrayList<IExpander<?>>();
  protected final INmePersistentTransaction ptran;
  protected final INmeInstanceEntity entity;
  /**
   * Read once from the entity at construction and used by clipKey for every incoming key.
   */
  private final int keyColumnSize;

  protected MduAccessorBase(INmePersistentTransaction ptran, INmeInstanceEntity entity) {
    this.ptran = ptran;
    this.entity = entity;
    keyColumnSize = entity.getKeyColumnSize();
  }

  /**
   * Maps keys through the entity's key table named name to instance ids, then fetches those
   * instances by id, along with matched records from each authoring master.
   */
  public IExpander<String> createKeyExpander(
      String name, Collection<String> outCols,
      IMduLogging log
  ) throws NmeException {
    return new KeyExpander(name, outCols, log);
  }

  /**
   * Like createKeyExpander, but widens each matched instance to its whole group and returns every
   * instance sharing the group id. It throws IllegalStateException when no matching has this name.
   */
  public IExpander<String> createKeyGroupExpander(
      String name, Collection<String> outCols,
      IMduLogging log
  ) throws NmeException {
    return new KeyGroupExpander(name, outCols, log);
  }

  /**
   * Takes group ids directly, so there is no key lookup; it returns instance records in those
   * groups and authored master records with those ids.
   */
  public IExpander<Long> createGroupExpander(String name, Collection<String> outCols) throws NmeException {
    return new GroupExpander(name, outCols);
  }

  public void dispose() throws NmeException {
    for ( IExpander<?> f : fetchers ) {
      f.dispose();
    }
    fetchers.clear();
  }

  /**
   * Delegates to RepositoryUtil.clip with the entity's key column size, so the uniquers hold
   * clipped keys.
   */
  protected String clipKey(String key) {
    return RepositoryUtil.clip(key, keyColumnSize);
  }

  /**
   * The uniquers collect distinct items, and the in-lists take requests and return the matched
   * rows; all of these come from the subclass.
   */
  protected abstract INmeUniquer<String> createStringUniquer() throws NmeException;
  protected abstract INmeUniquer<Long> createLongUniquer() throws NmeException;
  protected abstract INmeUnorderedInList<Map<String, Object>> createIdList(String idColumn, Collection<String> outCols)
      throws NmeException;
  protected abstract INmeUnorderedInList<Map<String, Object>> createMasterIdList(
      String idColumn, Map<String, Object> filter, Collection<String> columns, INmeMasterEntity masterType
  ) throws NmeException;

  /**
   * Unboxes the "id" value. A missing value throws NullPointerException, and a value that is not a
   * Long throws ClassCastException. getMasterId reads the same key.
   */
  protected static long getId(Map<String, Object> rec) {
    return (Long)rec.get("id");
  }

  protected static long getMasterId(Map<String, Object> rec) {
    return (Long)rec.get("id");
  }

  public interface IExpander<K> {
    /**
     * Keys may arrive over several calls before fetchRecords; the uniquer collapses duplicates.
     */
    void addFetchKeys(@SuppressWarnings("unchecked") K... keys) throws Exception;
    void fetchRecords(IExpanderClient client) throws Exception;
    void dispose() throws NmeException;
  }

  public interface IExpanderClient {
    /**
     * pkId is the record's "id". For master records it is the master id, and the map has already
     * been converted to instance columns.
     */
    void submitRecord(long pkId, Map<String, Object> record) throws Exception;
  }

  private class KeyExpander implements IExpander<String> {
    protected final INmeTableAccessor keyAcc;
    /**
     * Only master entities whose type has authoring get an accessor here; the constructor skips
     * all others.
     */
    protected final Map<INmeMasterEntity, INmeTableAccessor> masterKeyAccs = new HashMap<INmeMasterEntity, INmeTableAccessor>();
    protected final INmeUniquer<String> keyUniquer;
    protected final Collection<String> outCols;
    protected final IMduLogging log;
    protected final String name;

    /**
     * Counts raw keys, duplicates included, and is used only for logging next to the distinct
     * count.
     */
    private long cInKeys;

    private KeyExpander(String name, Collection<String> outCols, IMduLogging log) throws NmeException {
      INmePersistentTable keyTable = entity.getKeyTable(name);
      keyAcc = ptran.getTableAccessor(keyTable);
      Collection<INmeMasterEntity> masterTypes = entity.getMasterEntity(name);
      for ( INmeMasterEntity masterType : masterTypes ) {
        if(masterType.getMasterType().hasAuthoring()) {
          INmePersistentTable masterKeyTable = masterType.getAuthoring().getKeyTable();
          masterKeyAccs.put(masterType, ptran.getTableAccessor(masterKeyTable));
        }
      }
      this.name = name;
      keyUniquer = createStringUniquer();
      this.outCols = outCols;
      this.log = log;
      fetchers.add(this);
    }

    public void addFetchKeys(String... keys) throws NmeException {
      for ( String key : keys ) {
        keyUniquer.addItem(clipKey(key));
      }
      // Adds the raw argument count. For example, passing "a", "a", "b" adds 3 here, while the
      // uniquer's distinct count grows by 2.
      cInKeys += keys.length;
    }

    public void fetchRecords(IExpanderClient client) throws Exception {
      log.dbg("total keys", cInKeys);
      log.dbg("inlist keys", keyUniquer.getDistinctItemCount());
      // The in-list matches requested keys against the "uni_key" column of the key table.
      INmeUnorderedInList<INmeTableRecord> keyInList = keyAcc.createUnorderedInList("uni_key", null);
      // The master lookups read keyUniquer's distinct items, so they must run before the uniquer
      // is reset below. Master records are therefore submitted before any instance records.
      for ( Map.Entry<INmeMasterEntity, INmeTableAccessor> masterKeyAcc : masterKeyAccs.entrySet() ) {
        //Get Master ids for matched duplicate
        fetchMasterRecords(client, masterKeyAcc.getValue(), masterKeyAcc.getKey(), keyUniquer, name, outCols, log);
      }
      //Get Instance ids for matched duplicates
      for ( String key : keyUniquer.getDistinctItems() ) {
        keyInList.addRequest(key);
      }
      // Reset only after both the master lookups and the key in-list have taken the distinct keys.
      keyUniquer.reset();
      INmeUniquer<Long> ids = createLongUniquer();
      log.dbg("joining keys - ids");
      long cnt = 0;
      for ( INmeTableRecord keyRec : keyInList.getMatched() ) {
        if ( cnt==0 ) {
          log.dbg("fetching ids");
        }
        // Several key rows can point to the same instance. The uniquer deduplicates them, while
        // cnt counts rows before deduplication.
        ids.addItem((Long)keyRec.getValue("instance_id"));
        cnt += 1;
      }
      log.dbg("total ids", cnt);
      keyInList.dispose();

      // No instance matched, so return early. Master records may already have been submitted, and
      // keyInList is already disposed, so only ids needs releasing.
      if ( ids.getDistinctItemCount()==0 ) {
        ids.dispose();
        return;
      }
      log.dbg("inlist ids", ids.getDistinctItemCount());
      // Selects instance records by primary key "id" and returns only outCols.
      INmeUnorderedInList<Map<String, Object>> idInList = createIdList("id", outCols);
      for ( Long id : ids.getDistinctItems() ) {
        idInList.addRequest(id);
      }
      ids.dispose();
      //Get records for matched instance ids
      cnt = 0;
      // Skips the join and its logging when no id was requested.
      if(idInList.getRequestCount() > 0) {
        log.dbg("joining ids - records");
        for (Map<String, Object> rec : idInList.getMatched()) {
          if (cnt == 0) {
            log.dbg("fetching records");
          }
          // Records reach the client in whatever order the unordered in-list yields them.
          client.submitRecord(getId(rec), rec);
          cnt++;
        }
        log.dbg("total records", cnt);
      }
      idInList.dispose();
    }

    @Override
    public void dispose() throws NmeException {
      keyUniquer.dispose();
    }
  }

  private class KeyGroupExpander implements IExpander<String> {
    protected final INmeTableAccessor keyAcc;
    /**
     * Reads the instance table itself, to map instance ids to their group id column.
     */
    protected final INmeTableAccessor insAcc;
    protected final Map<INmeMasterEntity, INmeTableAccessor> masterKeyAccs = new HashMap<INmeMasterEntity, INmeTableAccessor>();
    protected final INmeUniquer<String> keyUniquer;
    protected final String groupIdColumn;
    protected final Collection<String> outCols;
    protected final IMduLogging log;
    protected final String name;

    private long cInKeys;

    private KeyGroupExpander(String name, Collection<String> outCols, IMduLogging log) throws NmeException {
      keyAcc = ptran.getTableAccessor(entity.getKeyTable(name));
      insAcc = ptran.getTableAccessor(entity.getTable());
      Collection<INmeMasterEntity> masterTypes = entity.getMasterEntity(name);
      for(INmeMasterEntity masterType : masterTypes) {
        if (masterType.getMasterType().hasAuthoring()) {
          masterKeyAccs.put(masterType, ptran.getTableAccessor(masterType.getAuthoring().getKeyTable()));
        }
      }
      keyUniquer = createStringUniquer();
      this.outCols = outCols;
      this.log = log;
      // Uses the first matching whose name equals name. Its master id column is the group id that
      // links instances of one group.
      String mcn = null;
      for ( INmeMatchingOperation.INmeMatchingColumns mc : entity.getMatchings() ) {
        if ( name.equals(mc.getName()) ) {
          mcn = mc.getMasterIdColumn();
          break;
        }
      }
      if ( mcn==null ) {
        throw new IllegalStateException("Master id column for '"+name+"' not found");
      }
      groupIdColumn = mcn;
      fetchers.add(this);
      this.name = name;
    }

    public void addFetchKeys(String... keys) throws NmeException {
      for ( String key : keys ) {
        keyUniquer.addItem(clipKey(key));
      }
      cInKeys += keys.length;
    }

    public void fetchRecords(IExpanderClient client) throws Exception {
      log.dbg("total keys", cInKeys);
      log.dbg("inlist keys", keyUniquer.getDistinctItemCount());
      INmeUnorderedInList<INmeTableRecord> keyInList = keyAcc.createUnorderedInList("uni_key", null);
      //Get Master ids for matched duplicate
      for ( Map.Entry<INmeMasterEntity, INmeTableAccessor> masterKeyAcc : masterKeyAccs.entrySet() ) {
        // Same master lookup as in KeyExpander, run once per authoring master before the key
        // uniquer is reset.
        fetchMasterRecords(client, masterKeyAcc.getValue(), masterKeyAcc.getKey(), keyUniquer, name, outCols, log);
      }
      //Get Instance ids for matched duplicates
      for ( String key : keyUniquer.getDistinctItems() ) {
        keyInList.addRequest(key);
      }
      keyUniquer.reset();
      INmeUniquer<Long> ids = createLongUniquer();
      log.dbg("joining keys - ids");
      long cnt = 0;
      for ( INmeTableRecord keyRec : keyInList.getMatched() ) {
        if ( cnt==0 ) {
          log.dbg("fetching ids");
        }
        ids.addItem((Long)keyRec.getValue("instance_id"));
        cnt += 1;
      }
      log.dbg("total ids", cnt);
      keyInList.dispose();

      if ( ids.getDistinctItemCount()==0 ) {
        ids.dispose();
        return;
      }
      log.dbg("inlist ids", ids.getDistinctItemCount());
      // Second hop: from instance ids to their group id values. For example, if keys match
      // instances 5 and 9, both in group 42, ids is reset and then holds only 42, and every
      // instance in group 42 is fetched.
      INmeUnorderedInList<Map<String, Object>> preIdInList = insAcc.createUnorderedInList("id", null, Collections.singletonList(groupIdColumn));
      //Get master group ids of matched records
      for ( Long id : ids.getDistinctItems() ) {
        preIdInList.addRequest(id);
      }
      // The same uniquer is reused, so its instance ids are replaced by group ids.
      ids.reset();
      for ( Map<String, Object> rec : preIdInList.getMatched() ) {
        ids.addItem((Long)rec.get(groupIdColumn));
      }
      preIdInList.dispose();

      log.dbg("inlist gids", ids.getDistinctItemCount());
      // Selects instance records whose group column equals a requested group id, so each group's
      // members come back.
      INmeUnorderedInList<Map<String, Object>> idInList = createIdList(groupIdColumn, outCols);
      for ( Long id : ids.getDistinctItems() ) {
        idInList.addRequest(id);
      }
      ids.dispose();
      cnt = 0;
      //Get records of the matched groups
      if(idInList.getRequestCount() > 0) {
        log.dbg("joining gids - records");
        for (Map<String, Object> rec : idInList.getMatched()) {
          if (cnt == 0) {
            log.dbg("fetching records");
          }
          client.submitRecord(getId(rec), rec);
          cnt++;
        }
        log.dbg("total records", cnt);
      }
      idInList.dispose();
    }

    @Override
    public void dispose() throws NmeException {
      keyUniquer.dispose();
    }
  }

  /**
   * Used by both key expanders. It matches the distinct keys against one master's authoring key
   * table, collects "duplicate_id" values, fetches those authoring records with the master's
   * non-VALIDATE columns, and submits each one converted to instance columns. It does not reset
   * keyUniquer, so the caller can still use it afterwards.
   */
  private void fetchMasterRecords(IExpanderClient client, INmeTableAccessor masterKeyAcc, INmeMasterEntity masterType, INmeUniquer<String> keyUniquer, String name,
      Collection<String> outCols, IMduLogging log) throws Exception {
    INmeUnorderedInList<INmeTableRecord> masterKeyInList = masterKeyAcc.createUnorderedInList("uni_key", null);
    INmeUniquer<Long> idsM = createLongUniquer();
    INmeUnorderedInList<Map<String, Object>> recordsInList = null;
    try {
      //Get Master ids for matched duplicate
      for (String key : keyUniquer.getDistinctItems()) {
        masterKeyInList.addRequest(key);
      }
      log.dbg("joining master keys - ids");
      int cnt = 0;
      for (INmeTableRecord keyRec : masterKeyInList.getMatched()) {
        if (cnt == 0) {
          log.dbg("fetching ids");
        }
        // Several keys can lead to the same duplicate id; idsM keeps each one once.
        idsM.addItem((Long) keyRec.getValue("duplicate_id"));
        cnt++;
      }
      log.dbg("total ids", cnt);
      // This return still runs the finally block. recordsInList is still null at this point.
      if (idsM.getDistinctItemCount() == 0) {
        return;
      }
      log.dbg("inlist ids", idsM.getDistinctItemCount());

      recordsInList = createMasterIdList("id", null, getMasterColumns(masterType), masterType);
      //Get authoring table record for master-keys
      for (Long id : idsM.getDistinctItems()) {
        recordsInList.addRequest(id);
      }
      cnt = 0;
      //Submit master records converted to instance columns
      if (recordsInList.getRequestCount() > 0) {
        log.dbg("joining gids - records");
        for (Map<String, Object> rec : recordsInList.getMatched()) {
          if (cnt == 0) {
            log.dbg("fetching records");
          }
          Map<String, Object> instanceRecord = convertRecordColumnsToInstance(rec, outCols, masterType);
          client.submitRecord(getMasterId(rec), instanceRecord);
          cnt++;
        }
        log.dbg("total master records", cnt);
      }
    } finally {
      // Runs on a normal return, on the early return and on exceptions alike, releasing the key
      // in-list, the id uniquer and the records in-list if it was created.
      DisposableHolder.safeDispose(new IDisposableHandler[]{masterKeyInList, idsM, recordsInList});
    }
  }

  /**
   * Builds a new map holding one entry per out column, taken from the authoring record through
   * getMatchingColumn. It then stores the record's id under the consolidation's master id column,
   * so master rows carry their group id the way instance rows do. If that column is also in
   * outCols, this later put overwrites the first value.
   */
  private Map<String, Object> convertRecordColumnsToInstance(Map<String, Object> rec, Collection<String> outCols, INmeMasterEntity masterType) {
    Map<String, Object> instanceRec = new HashMap<String, Object>();
    for (String column : outCols) {
      Object columnValue = masterType.getAuthoring().getMatchingColumn(column, rec);
      instanceRec.put(column, columnValue);
    }
    instanceRec.put(masterType.getConsolidation().getMatching().getMasterIdColumn(), getMasterId(rec));
    return instanceRec;
  }

  /**
   * Keeps every master column except those whose origin is VALIDATE, in the order getColumns
   * returns them.
   */
  private Collection<String> getMasterColumns(INmeMasterEntity masterType) {
    Collection<INmeMasterColumn> masterColumns = masterType.getColumns();
    Collection<String> masterStringColumns = new ArrayList<String>();
    for (INmeMasterColumn column : masterColumns) {
      if (!MasterColumnOrigin.VALIDATE.equals(column.getOrigin())) {
        masterStringColumns.add(column.getName());
      }
    }
    return masterStringColumns;
  }

  private class GroupExpander implements IExpander<Long> {
    protected final INmeUniquer<Long> keyUniquer;
    protected final String groupIdColumn;
    protected final Collection<String> outCols;
    protected final String name;

    /**
     * No key accessors are needed here. name serves only to find the group column and the master
     * entities.
     */
    private GroupExpander(String name, Collection<String> outCols) throws NmeException {
      keyUniquer = createLongUniquer();
      this.outCols = outCols;
      String mcn = null;
      for ( INmeMatchingOperation.INmeMatchingColumns mc : entity.getMatchings() ) {
        if ( name.equals(mc.getName()) ) {
          mcn = mc.getMasterIdColumn();
          break;
        }
      }
      if ( mcn==null ) {
        throw new IllegalStateException("Master id column for '"+name+"' not found");
      }
      groupIdColumn = mcn;
      fetchers.add(this);
      this.name = name;
    }

    /**
     * Unlike the key expanders, keys are neither clipped nor counted raw.
     */
    public void addFetchKeys(Long... keys) throws NmeException {
      for ( Long key : keys ) {
        keyUniquer.addItem(key);
      }
    }

    /**
     * Runs in two phases over the same distinct group ids: first instance records whose group
     * column equals an id, then authored master records whose own id equals it.
     */
    public void fetchRecords(IExpanderClient client) throws Exception {
      //Get Instance records for requested group ids
      INmeUnorderedInList<Map<String, Object>> keyInList = createIdList(groupIdColumn, outCols);
      for ( Long key : keyUniquer.getDistinctItems() ) {
        keyInList.addRequest(key);
      }
      for ( Map<String, Object> rec : keyInList.getMatched() ) {
        client.submitRecord(getId(rec), rec);
      }
      keyInList.dispose();

      //Get Authored Records for requested group ids
      Collection<INmeMasterEntity> masterTypes = entity.getMasterEntity(name);
      // This filter map is passed to createMasterIdList; how it is applied is up to the subclass.
      Map<String, Object> searchOnlyAuthored= Collections.singletonMap("eng_nature", (Object)true);
      for(INmeMasterEntity masterType : masterTypes) {
        // Skips null entries and master types without authoring, because only authoring masters
        // have the records queried here.
        if(masterType != null && masterType.getMasterType().hasAuthoring()) {
          INmeUnorderedInList<Map<String, Object>> mKeyInList = createMasterIdList("id", searchOnlyAuthored, getMasterColumns(masterType), masterType);
          for (Long key : keyUniquer.getDistinctItems()) {
            mKeyInList.addRequest(key);
          }
          for (Map<String, Object> rec : mKeyInList.getMatched()) {
            Map<String, Object> instanceRecord = convertRecordColumnsToInstance(rec, outCols, masterType);
            client.submitRecord(getMasterId(rec), instanceRecord);
          }
          mKeyInList.dispose();
        }
      }
      // Reset only after both phases, since each one iterates the distinct ids.
      keyUniquer.reset();
    }

    @Override
    public void dispose() throws NmeException {
      // Only the uniquer is held between calls; the in-lists are created and disposed within each
      // fetchRecords call.
      keyUniquer.dispose();
    }
  }
}
