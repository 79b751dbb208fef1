/*
 * Keeps workflow drafts in a persistence layer: each draft is a row in a draft table, and each
 * link from a draft to a record id is a row in a separate link table. A history copy of each table
 * has the same columns, and a deleted draft and its links can be moved into it. The constructor
 * fills both column lists and then registers the four tables and an id generator. Every write runs
 * through writeTransactionWrapper and every stored read through readOnlyTransactionWrapper.
 * Updates read the row, copy every column into a map, change a few entries and upsert the map
 * under the row's xid.
 */
package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.drafts.INmeDraftService;
import com.garnolor.nme.core.mda.api.IMdmDraftFindResult;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftColumn;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftServiceApi;
import com.garnolor.nme.core.mda.api.drafts.IMdmRecordToDraftMapper;
import com.garnolor.nme.core.mda.api.drafts.IMdmStoredDraft;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.shared.MdmDraftColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class NmeDraftService implements INmeDraftService {

    private static final String DRAFTS_TABLE = "drafts";
    private static final String DRAFTS_TO_RECORDS_TABLE = "drafts_rec_ids";
    private static final String DRAFTS_HISTORY_TABLE = "drafts_hist";
    private static final String DRAFTS_HISTORY_TO_RECORDS_TABLE = "drafts_rec_ids_hist";
    /**
     * Column names of the link tables. One row pairs a draft id with a record id, so a draft can
     * link to many records and a record to many drafts.
     */
    private static final String DRAFTS_TO_RECORDS_RECORD_ID = "recordid";
    private static final String DRAFTS_TO_RECORDS_DRAFT_ID = "draftid";

    /**
     * Column definitions shared by the live and history draft tables. getDraftColumns hands out
     * this same list, so it holds CUSTOM only when customFieldEnabled is set.
     */
    private final List<IMdmDraftColumn> draftColumns = new ArrayList<>();
    private final List<INmePersistentColumn> draftToRecordsColumns = new ArrayList<>();
    private final INmePersistenceLayer persistence;
    /**
     * Fixed at construction. It decides both whether the CUSTOM column is defined and whether
     * createDraft writes it, so the two always agree.
     */
    private final boolean customFieldEnabled;

    private final INmeIdGenerator draftSeq;
    private final INmePersistentTable draftTable;
    private final INmePersistentTable draftToRecordTable;
    private final INmePersistentTable draftHistoryTable;
    private final INmePersistentTable draftHistoryToRecordTable;

    private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeDraftService.class);


    public NmeDraftService(INmePersistenceLayer persistence, boolean customFieldEnabled) throws NmeException {
        this.persistence = persistence;
        this.customFieldEnabled = customFieldEnabled;

        // createDraftColumns reads customFieldEnabled, so that field must be assigned first. Both
        // lists must also be filled before the registerTable calls below take copies of them.
        createDraftColumns();
        createDraftToRecordColumns();

        draftSeq = persistence.createIdGenerator("draft_seq");
        // Draft tables name ID as their id column. Link tables pass null here, matching the null
        // id given when their rows are upserted or deleted further down.
        draftTable = persistence.registerTable(DRAFTS_TABLE, new ArrayList<>(draftColumns), MdmDraftColumn.ID.name(), Collections.emptyList());
        draftToRecordTable = persistence.registerTable(DRAFTS_TO_RECORDS_TABLE, new ArrayList<>(draftToRecordsColumns), null, Collections.emptyList());

        // The history tables get fresh copies of the same column lists, so copyDraft's map fits a
        // live row and a history row alike.
        draftHistoryTable = persistence.registerTable(DRAFTS_HISTORY_TABLE, new ArrayList<>(draftColumns), MdmDraftColumn.ID.name(), Collections.emptyList());
        draftHistoryToRecordTable = persistence.registerTable(DRAFTS_HISTORY_TO_RECORDS_TABLE, new ArrayList<>(draftToRecordsColumns), null, Collections.emptyList());
    }

    @Override
    public boolean isCustomFieldEnabled() {
        return customFieldEnabled;
    }

    @Override
    public Collection<IMdmDraftColumn> getDraftColumns() {
        return draftColumns;
    }

    /**
     * Like a Function, except it may throw the checked NmeException, so table calls can be made
     * directly inside the wrapper lambdas.
     */
    private interface TransactionFunction<T> {
        T apply(INmePersistentTransaction transaction) throws NmeException;
    }

    /**
     * Runs function in a writable transaction and commits only after it returns. If function or
     * commit throws anything, the finally block rolls back, and an NmeException is rethrown
     * wrapped in a RuntimeException.
     */
    private <T> T writeTransactionWrapper(TransactionFunction<T> function) {
        INmePersistentTransaction transaction = null;
        boolean ok = false;
        try {
            transaction = persistence.createTransaction(false);
            T result = function.apply(transaction);
            transaction.commit();
            // Set only after commit succeeds, so a failing commit also leads to a rollback.
            ok = true;
            return result;
        } catch (NmeException e) {
            throw new RuntimeException(e);
        } finally {
            if (!ok && transaction != null) {
                try {
                    transaction.rollback();
                } catch (NmeException e) {
                    // A failed rollback is only logged, so the exception that caused it still
                    // propagates from the try block.
                    logger.messageId("Failed to rollback draft transaction.").warn();
                }
            }
        }
    }

    /**
     * Inserts a new draft and returns it as re-read from the table, not as built from the
     * arguments. Both timestamps start at originDate; DESCRIPTION, PUBLISH_ID and STATUS are not
     * set here.
     */
    @Override
    public IMdmStoredDraft createDraft(String label, String username, Date originDate, String workflowStep, String workflowName, String history, String customField) {
        return writeTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, false);

            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put(MdmDraftColumn.LABEL.name(), label);
            dataMap.put(MdmDraftColumn.USERNAME.name(), username);
            dataMap.put(MdmDraftColumn.TIME_CREATE.name(), originDate);
            dataMap.put(MdmDraftColumn.LAST_CHANGE.name(), originDate);
            dataMap.put(MdmDraftColumn.WF_STEP.name(), workflowStep);
            dataMap.put(MdmDraftColumn.WORKFLOW.name(), workflowName);
            dataMap.put(MdmDraftColumn.HISTORY.name(), history);
            // CUSTOM is written only when the column was defined in createDraftColumns.
            if (customFieldEnabled) {
                dataMap.put(MdmDraftColumn.CUSTOM.name(), customField);
            }
            // The id comes from the draft_seq generator, not from the table. A null xid in
            // upsertRecord adds a new row under that id.
            long id = draftSeq.nextValue();
            tableAccessor.upsertRecord(null, id, dataMap);
            // Changes are flushed before the row is read back by ID within the same transaction.
            tableAccessor.flushChanges();

            INmeTableRecord createdDraft = getStoredDraftByID(id, tableAccessor);
            return new StoredDraft(createdDraft);
        });
    }

    /**
     * Replaces only HISTORY; updateDraftTable also refreshes LAST_CHANGE.
     */
    @Override
    public void updateDraftHistory(long id, String history) {
        updateDraftTable(id, record -> {
            Map<String, Object> dataMap = copyDraft(record);
            dataMap.put(MdmDraftColumn.HISTORY.name(), history);
            return dataMap;
        });
    }

    /**
     * Stores the publishing transaction id in PUBLISH_ID; the rest of the row stays as copied.
     */
    @Override
    public void startPublish(long id, long transactionId) {
        updateDraftTable(id, record -> {
            Map<String, Object> dataMap = copyDraft(record);
            dataMap.put(MdmDraftColumn.PUBLISH_ID.name(), transactionId);
            return dataMap;
        });
    }

    /**
     * Step and history change in one upsert, so neither can be stored without the other.
     */
    @Override
    public void moveDraft(long id, String step, String history) {
        updateDraftTable(id, record -> {
            Map<String, Object> dataMap = copyDraft(record);
            dataMap.put(MdmDraftColumn.WF_STEP.name(), step);
            dataMap.put(MdmDraftColumn.HISTORY.name(), history);
            return dataMap;
        });
    }

    /**
     * Shared read-modify-write for single-row edits. The provider gets the stored row and returns
     * a full column map, built with copyDraft so untouched columns keep their values. That map
     * replaces the row under its existing xid.
     */
    private void updateDraftTable(long id, Function<INmeTableRecord, Map<String, Object>> dataProvider) {
        writeTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, false);
            INmeTableRecord storedDraft = getStoredDraftByID(id, tableAccessor);

            Map<String, Object> data = dataProvider.apply(storedDraft);
            // Stamped after the provider runs, so every update path refreshes LAST_CHANGE and any
            // value the provider set is overwritten.
            data.put(MdmDraftColumn.LAST_CHANGE.name(), new Date());

            tableAccessor.upsertRecord(storedDraft.getXid(), id, data);
            tableAccessor.flushChanges();

            return null;
        });
    }

    /**
     * Removes a draft and all its record links in one write transaction, so a failure at any step
     * rolls back the whole delete. With moveHistory, the row and its links are first copied into
     * the history tables, and the history text is replaced by the history argument.
     */
    @Override
    public void deleteDraft(long id, String history, boolean moveHistory) {
        writeTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, false);
            INmeTableRecord storedDraft = getStoredDraftByID(id, tableAccessor);

            if (moveHistory) {
                INmeTableAccessor historyTable = getTableAccessor(transaction, true);
                HashMap<String, Object> dataMap = copyDraft(storedDraft);
                dataMap.put(MdmDraftColumn.HISTORY.toString(), history);
                // The history row keeps the live draft's ID, so getDraft(id, true) finds it under
                // the same id.
                historyTable.upsertRecord(null, storedDraft.getValue(MdmDraftColumn.ID.name()), dataMap);
                historyTable.flushChanges();
            }

            INmeTableAccessor draftToRecordAccessor = getDraftToRecordAccessor(transaction, false);
            // Link rows for this draft. The iterable is disposed once the loop below has gone
            // through it.
            INmeDisposableIterable<INmeTableRecord> recordToDraft = draftToRecordAccessor.find(new NmeSearchParameters(DRAFTS_TO_RECORDS_DRAFT_ID, id), ExpectedDataSize.SMALL);

            // Fetched even when moveHistory is false; it then receives only a flushChanges with
            // nothing written.
            INmeTableAccessor draftToRecordHistoryAccessor = getDraftToRecordAccessor(transaction, true);
            for (INmeTableRecord record : recordToDraft) {
                draftToRecordAccessor.deleteRecord(record.getXid(), null);
                if (moveHistory) {
                    HashMap<String, Object> dataMap = new HashMap<>();
                    dataMap.put(DRAFTS_TO_RECORDS_DRAFT_ID, record.getValue(DRAFTS_TO_RECORDS_DRAFT_ID));
                    dataMap.put(DRAFTS_TO_RECORDS_RECORD_ID, record.getValue(DRAFTS_TO_RECORDS_RECORD_ID));
                    // Each history link copies both ids from the live link row being deleted.
                    draftToRecordHistoryAccessor.upsertRecord(null, null, dataMap);
                }
            }
            DisposableHolder.safeDispose(recordToDraft);
            draftToRecordHistoryAccessor.flushChanges();
            // The draft row is deleted only after its links have been handled. The link deletions
            // are flushed last.
            tableAccessor.deleteRecord(storedDraft.getXid(), id);
            tableAccessor.flushChanges();
            draftToRecordAccessor.flushChanges();

            return null;
        });
    }

    /**
     * Sets label, DESCRIPTION (from operations) and LAST_CHANGE, then makes the draft's links
     * match recordsIds exactly. Example: stored links {1, 2} and recordsIds {2, 3} delete link 1,
     * keep link 2 and insert link 3. An empty recordsIds removes every link.
     */
    @Override
    public void updateDraft(long id, String label, String operations, Collection<Long> recordsIds) {
        writeTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, false);
            INmeTableRecord storedDraft = getStoredDraftByID(id, tableAccessor);
            Map<String, Object> dataMap = copyDraft(storedDraft);
            dataMap.put(MdmDraftColumn.LABEL.name(), label);
            dataMap.put(MdmDraftColumn.DESCRIPTION.name(), operations);
            dataMap.put(MdmDraftColumn.LAST_CHANGE.name(), new Date());
            tableAccessor.upsertRecord(storedDraft.getXid(), id, dataMap);
            tableAccessor.flushChanges();

            INmeTableAccessor draftToRecordAccessor = getDraftToRecordAccessor(transaction, false);
            NmeSearchParameters params = new NmeSearchParameters(DRAFTS_TO_RECORDS_DRAFT_ID, id);
            List<Long> resolvedIds = new ArrayList<>();
            INmeDisposableIterable<INmeTableRecord> actual = draftToRecordAccessor.find(params, ExpectedDataSize.SMALL);
            for (INmeTableRecord row : actual) {
                // The cast unboxes the stored value, so a recordid cell must hold a Long.
                long recordId = (long) row.getValue(DRAFTS_TO_RECORDS_RECORD_ID);
                // Links still wanted are remembered in resolvedIds; all others are deleted.
                if (recordsIds.contains(recordId)) {
                    resolvedIds.add(recordId);
                } else {
                    draftToRecordAccessor.deleteRecord(row.getXid(), null);
                }
            }
            DisposableHolder.safeDispose(actual);

            // Only ids not already linked get new link rows.
            for (Long recordsId : recordsIds) {
                if (!resolvedIds.contains(recordsId)) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put(DRAFTS_TO_RECORDS_DRAFT_ID, id);
                    data.put(DRAFTS_TO_RECORDS_RECORD_ID, recordsId);
                    draftToRecordAccessor.upsertRecord(null, null, data);
                }
            }
            draftToRecordAccessor.flushChanges();

            return null;
        });

    }

    /**
     * Runs function in a read-only transaction that is always closed and never committed. The
     * result must be fully built inside function, before the close. NmeException is rethrown
     * wrapped in a RuntimeException.
     */
    private <T> T readOnlyTransactionWrapper(TransactionFunction<T> function) {
        INmePersistentTransaction transaction = null;
        try {
            transaction = persistence.createTransaction(true);
            return function.apply(transaction);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    /**
     * history selects the history draft table instead of the live one; lookup is by ID in either
     * case.
     */
    @Override
    public IMdmStoredDraft getDraft(long id, boolean history) {
        return readOnlyTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, history);
            INmeTableRecord createdDraft = getStoredDraftByID(id, tableAccessor);

            return new StoredDraft(createdDraft);
        });
    }

    /**
     * Returns one page of drafts, defined by offset, count and order, together with a total from
     * count for the same search, which does not take offset or count. Both are read before the
     * transaction closes. getDrafts wraps the stored rows in new StoredDraft objects on every
     * call.
     */
    @Override
    public IMdmDraftFindResult<IMdmStoredDraft> findDrafts(NmeSearchParameters search, long offset, int count, NmeOrderDefinition order, boolean history) {
        return readOnlyTransactionWrapper(new TransactionFunction<>() {
            public IMdmDraftFindResult<IMdmStoredDraft> apply(INmePersistentTransaction transaction) throws NmeException {
                INmeTableAccessor tableAccessor = getTableAccessor(transaction, history);
                Collection<INmeTableRecord> list = tableAccessor.findList(search, offset, count, order);
                long totalCount = tableAccessor.count(search, true);
                return new IMdmDraftFindResult<>() {
                    public Collection<IMdmStoredDraft> getDrafts() {
                        return list.stream().map(StoredDraft::new).collect(Collectors.toList());
                    }

                    public long getTotalCount() {
                        return totalCount;
                    }
                };
            }
        });
    }

    /**
     * id is a record id. The result lists the draft ids linked to it, in the live or history link
     * table, and is empty when there are none.
     */
    @Override
    public Collection<Long> getRecordDrafts(long id, boolean history) {
        return readOnlyTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getDraftToRecordAccessor(transaction, history);
            INmeDisposableIterable<INmeTableRecord> records = tableAccessor.find(new NmeSearchParameters(DRAFTS_TO_RECORDS_RECORD_ID, id), ExpectedDataSize.SMALL);
            ArrayList<Long> draftsIds = new ArrayList<>();
            for (INmeTableRecord record : records) {
                draftsIds.add((Long) record.getValue(DRAFTS_TO_RECORDS_DRAFT_ID));
            }
            DisposableHolder.safeDispose(records);
            return draftsIds;
        });
    }

    @Override
    public IMdmRecordToDraftMapper getRecordsToDraftsIds(Collection<Long> recordIds) {
        // One find with an OR of recordid conditions, one per requested id, fetches the links of
        // all the records in a single query.
        return readOnlyTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getDraftToRecordAccessor(transaction, false);
            NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.OR);
            for (Long recordId : recordIds) {
                searchParameters.addParameter(DRAFTS_TO_RECORDS_RECORD_ID, recordId);
            }
            INmeDisposableIterable<INmeTableRecord> records = tableAccessor.find(searchParameters, ExpectedDataSize.SMALL);
            // Groups draft ids by record id. The map is complete before the transaction closes,
            // and the returned mapper is just its get method.
            MultiHashMap<Long, Long> rec2draft = new MultiHashMap<>();
            for (INmeTableRecord record : records) {
                Long draftId = (Long) record.getValue(DRAFTS_TO_RECORDS_DRAFT_ID);
                Long recId = (Long) record.getValue(DRAFTS_TO_RECORDS_RECORD_ID);
                rec2draft.put(recId, draftId);
            }
            DisposableHolder.safeDispose(records);
            return rec2draft::get;
        });
    }

    /**
     * Returns live drafts whose workflow and step pair matches none of the given pairs. Each pair
     * adds (WORKFLOW != name OR WF_STEP != step), and the pairs are combined with AND. Example:
     * with pairs (A, s1) and (B, s2), a draft at (A, s2) passes both conditions and is returned,
     * while one at (A, s1) fails the first and is left out.
     */
    @Override
    public Collection<IMdmStoredDraft> getInconsistentWorkflowStepDrafts(Collection<IMdmDraftServiceApi.IMdmWorkflowWithStep> workflowWithSteps) {
        return readOnlyTransactionWrapper(transaction -> {
            INmeTableAccessor tableAccessor = getTableAccessor(transaction, false);
            NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.AND);
            for (IMdmDraftServiceApi.IMdmWorkflowWithStep workflowWithStep : workflowWithSteps) {
                NmeSearchParameters condition = new NmeSearchParameters(NmeLogicalOperator.OR);
                condition.addParameter(MdmDraftColumn.WORKFLOW.name(), new NmeRelationalCondition(NmeRelationalOperator.NE,
                        workflowWithStep.workflowName(), true));
                condition.addParameter(MdmDraftColumn.WF_STEP.name(), new NmeRelationalCondition(NmeRelationalOperator.NE,
                        workflowWithStep.stepName(), true));
                searchParameters.addParameter(condition);
            }
            INmeDisposableIterable<INmeTableRecord> records = tableAccessor.find(searchParameters, ExpectedDataSize.SMALL);

            ArrayList<IMdmStoredDraft> storedDrafts = new ArrayList<>();
            for (INmeTableRecord record : records) {
                storedDrafts.add(new StoredDraft(record));
            }
            DisposableHolder.safeDispose(records);
            return storedDrafts;
        });
    }

    private INmeTableAccessor getTableAccessor(INmePersistentTransaction transaction, boolean historyTable) throws NmeException {
        return transaction.getTableAccessor(historyTable ? draftHistoryTable : draftTable);
    }

    private INmeTableAccessor getDraftToRecordAccessor(INmePersistentTransaction transaction, boolean historyTable) throws NmeException {
        return transaction.getTableAccessor(historyTable ? draftHistoryToRecordTable : draftToRecordTable);
    }

    /**
     * Used with both live and history accessors, so getDraft and every update find rows through
     * the same ID lookup.
     */
    private INmeTableRecord getStoredDraftByID(long id, INmeTableAccessor tableAccessor) throws NmeException {
        return tableAccessor.findFirst(new NmeSearchParameters(MdmDraftColumn.ID.name(), id));
    }

    /**
     * Copies the value of every defined column, ID included, and CUSTOM only when it exists.
     * Upserting the map therefore rewrites the whole row with the same values apart from the
     * entries callers change.
     */
    private HashMap<String, Object> copyDraft(INmeTableRecord storedDraft) {
        HashMap<String, Object> data = new HashMap<>();
        for (IMdmDraftColumn draftColumn : draftColumns) {
            data.put(draftColumn.getDraftColumn().name(), storedDraft.getValue(draftColumn.getDraftColumn().name()));
        }
        return data;
    }

    private void createDraftToRecordColumns() {
        // Both ids are LONG_INT, matching the Long casts used when link rows are read.
        draftToRecordsColumns.add(new DraftToRecordColumn(DRAFTS_TO_RECORDS_RECORD_ID, EntityColumnType.LONG_INT));
        draftToRecordsColumns.add(new DraftToRecordColumn(DRAFTS_TO_RECORDS_DRAFT_ID, EntityColumnType.LONG_INT));
    }

    /**
     * The order here is the column order of both draft tables. Label, user, workflow, step and
     * custom columns take a length of 128, while DESCRIPTION and HISTORY are given no length.
     */
    private void createDraftColumns() {
        draftColumns.add(new DraftColumn(MdmDraftColumn.ID, EntityColumnType.LONG_INT));
        draftColumns.add(new DraftColumn(MdmDraftColumn.LABEL, EntityColumnType.STRING, 128));
        draftColumns.add(new DraftColumn(MdmDraftColumn.USERNAME, EntityColumnType.STRING, 128));
        draftColumns.add(new DraftColumn(MdmDraftColumn.TIME_CREATE, EntityColumnType.DATETIME));
        draftColumns.add(new DraftColumn(MdmDraftColumn.LAST_CHANGE, EntityColumnType.DATETIME));
        draftColumns.add(new DraftColumn(MdmDraftColumn.WF_STEP, EntityColumnType.STRING, 128));
        draftColumns.add(new DraftColumn(MdmDraftColumn.WORKFLOW, EntityColumnType.STRING, 128));
        draftColumns.add(new DraftColumn(MdmDraftColumn.DESCRIPTION, EntityColumnType.STRING));
        draftColumns.add(new DraftColumn(MdmDraftColumn.HISTORY, EntityColumnType.STRING));
        draftColumns.add(new DraftColumn(MdmDraftColumn.PUBLISH_ID, EntityColumnType.LONG_INT));
        draftColumns.add(new DraftColumn(MdmDraftColumn.STATUS, EntityColumnType.INTEGER));
        if (customFieldEnabled) {
            draftColumns.add(new DraftColumn(MdmDraftColumn.CUSTOM, EntityColumnType.STRING, 128));
        }
    }
    
}
