/*
 * Applies a batch of loaded source rows to each entity's instance records as a delta. Rows are
 * upserted by origin and source id, and rows whose change_type is "D" become inactive or, under
 * the DELETE strategy, deleted. processResult builds one task per entity that has rows and hands
 * the tasks to runDeltaTasks; each task runs processEntity. processEntity calls readRecords to
 * validate the rows and queue every source id into an ordered lookup, then upsertRecords walks the
 * same rows again, so both passes must read the storage in one order. Existing records absent from
 * the batch are left untouched.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.engine.batch.DirectLoadBatchOperation;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DirectLoadBatchProc extends StandardBatchProcBase {

    /**
     * Passes no source system to the base class, and the lookup in processEntity uses an empty
     * filter map instead of a per-system one.
     */
    public DirectLoadBatchProc(DirectLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        super(bean, model, null, ctx);
    }

    @Override
    protected void processResult(Map<String, String> parameters, NmeGeneralDataReceiver rec, INmeBatchTransaction transaction, INmeProgressReporter progressReporter) throws NmeException {
        List<IDeltaTask> tasks = new ArrayList<ParallelBatchProcBase.IDeltaTask>();
        for (final INmeInstanceEntity type : model.getInstanceLayer().getEntities()) {
            // Entities with no loaded rows get no task, so their existing records stay as they
            // are.
            if (rec.getRecords(type.getName()).getSize() == 0)
                continue;
            tasks.add(new AbstractDeltaReceiverTask(type, progressReporter, rec, parameters) {
                @Override
                public void runTask(final INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException {
                    // The returned count of changed records becomes the task's progress detail.
                    long deltaCount = processEntity(records, entity, tran, parameters);
                    setProgressDetail(deltaCount);
                }
            });
        }
        runDeltaTasks(transaction, tasks, progressReporter);
    }

    private long processEntity(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity entity, INmeBatchTransaction transaction, Map<String, String> parameters) throws NmeException {
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);
        List<INmeInstanceColumn> cols = entity.getSourceColumns();

        INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", Collections.<String, Object> emptyMap(), SearchScope.ALL);
        try {
            // readRecords must finish first: it fills inList with the requests that getMatched
            // later resolves, and it fails on bad identities before any record is changed.
            readRecords(records, entity, cols, dupDet, inList);
            // The duplicate key joins origin and source id, so one source id under two origins
            // passes, but "A:42" seen twice aborts the entity.
            if (dupDet.hasDuplicates())
                throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " + dupDet.getDetectedDuplicate());

            Date batchSourceTimestamp = getSourceTimestamp(parameters);
            return upsertRecords(acc.getRecordHolder(), entity, acc, records, cols, inList, batchSourceTimestamp);
        } finally {
            // Both helpers are disposed even when validation or the upsert throws.
            inList.dispose();
            dupDet.dispose();
        }
    }

    @SuppressWarnings("unchecked")
    private long upsertRecords(INmeRecordHolder<INmeBatchInstanceRecord> currentRecordHolder, INmeInstanceEntity entity, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, List<INmeInstanceColumn> cols, INmeOrderedInList<INmeBatchInstanceRecord> inList, Date batchSourceTimestamp) throws NmeException {
        // Columns selected by ignoredCols are copied only after a delta column has made the record
        // dirty, so a difference in them alone causes no write.
        List<INmeInstanceColumn> deltaCols = new ArrayList<INmeInstanceColumn>();
        List<INmeInstanceColumn> nonDeltaCols = new ArrayList<INmeInstanceColumn>();
        for (INmeInstanceColumn column : cols) {
            if (ignoredCols.isSelected(column)) {
                nonDeltaCols.add(column);
            } else {
                deltaCols.add(column);
            }
        }
        long changeCount = 0;

        // Results are indexed by the order of the addRequest calls, which lets the loop below use
        // its running row counter as the key.
        INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);

        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = currentRecordHolder.openWriter();

        long index = 0;
        for (Map<String, Object> recordData : recStorage.createReader()) {
            String origin = (String) recordData.get("origin");
            INmeOriginId or = entity.getOriginIdByName(origin);
            String srcId = (String) recordData.get("source_id");

            String changeType = (String) recordData.get("change_type");
            // A null change_type, or any value other than "D" in either case, means active; "d" or
            // "D" means inactive.
            boolean active = changeType == null || !"D".equalsIgnoreCase(changeType);
            INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, index++, or);

            // delete matching rec if deletionStrategy is DELETE and active is false
            if (deletionStrategy == SourceDeletionStrategy.DELETE && !active) {
                // A deletion row with no existing record is skipped, so no record is created only
                // to be deleted.
                if (rec == null) {
                    continue;
                }
                if (!rec.isDeleted()) {
                    rec.delete();
                }

            } else if (rec != null && rec.isDeleted()) {
                // Any row not handled as a deletion revives a previously deleted record before
                // updating it.
                rec.undelete();
            }

            // Under strategies other than DELETE, a "D" row without a match still creates a
            // record, which setActive then marks inactive.
            if (rec == null) {
                rec = acc.createNewRecord(or, srcId);
            }
            rec.setActive(active);

            Date sourceTimestamp = (Date) recordData.get("source_timestamp");
            if (sourceTimestamp == null) {
                sourceTimestamp = batchSourceTimestamp;
            }
            // When the check returns false the row is dropped: no column values are set, nothing
            // is written and changeCount stays the same.
            if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                continue;
            }

            for (INmeInstanceColumn col : deltaCols) {
                String colName = col.getName();
                rec.setValue(colName, recordData.get(colName));
            }
            if (rec.isDirty()) {
                for (INmeInstanceColumn col : nonDeltaCols) {
                    String colName = col.getName();
                    rec.setValue(colName, recordData.get(colName));
                }

                // Only dirty records are written and counted, so the result is the number of
                // records changed, not the number of rows read.
                writer.addRecord(rec);
                changeCount++;
            }
        }
        writer.close();
        return changeCount;
    }

    /**
     * Compares origin ids by reference, so a record matches only when it holds the same instance
     * that getOriginIdByName returned; returns null when none of the found records does.
     */
    private INmeBatchInstanceRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList, long index, INmeOriginId origin) throws NmeException {
        for (INmeBatchInstanceRecord rec : matchedList.getItems(index)) {
            if (rec.getOriginId() == origin) {
                return rec;
            }
        }
        return null;
    }

    private void readRecords(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity entity, List<INmeInstanceColumn> cols, INmeDuplicateDetector<String> dupDet, INmeOrderedInList<INmeBatchInstanceRecord> inList) throws NmeException {
        for (Map<String, Object> map : records.createReader()) {
            String srcId = (String) map.get("source_id");
            String origin = (String) map.get("origin");
            // A row missing either identity field aborts the entity before any record is touched.
            if (srcId == null || origin == null)
                throw new NmeExecutionException("Missing identity information on loaded " + entity.getName() + " record: source_id = '" + srcId + "', origin = '" + origin + "'");
            INmeOriginId or = entity.getOriginIdByName(origin);
            if (or == null)
                throw new NmeExecutionException("'" + origin + "' is not a valid origin for a " + entity.getName() + " record");

            inList.addRequest(srcId);

            // For origin "A" and source id "42" the key is "A:42".
            dupDet.addItem(origin + ":" + srcId);
        }
    }
}
