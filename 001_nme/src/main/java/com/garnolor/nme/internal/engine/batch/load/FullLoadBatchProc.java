/*
 * Applies a full snapshot of one source system's rows to each selected entity: rows present in the
 * load become active records, and existing records of that system missing from the load are
 * deleted or deactivated. The constructor fixes the entity set, either every entity with an origin
 * id on sourceSystem or the explicitly listed entities. processResult runs one task per selected
 * entity. Each task's processEntity looks up the system's existing records by source_id, validates
 * rows in readRecords, upserts them in upsertRecords and then passes the unmatched records to
 * deactivateNotFound, all through one writer. readRecords and upsertRecords must read the rows in
 * the same order, because the row index pairs each row with its lookup result.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.EntityEntry;
import com.garnolor.nme.engine.batch.FullLoadBatchOperation;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullLoadBatchProc extends StandardBatchProcBase {

    /**
     * LinkedHashSet keeps the configured entity order and drops an entity listed twice.
     */
    private final Set<INmeInstanceEntity> instanceEntities = new LinkedHashSet<INmeInstanceEntity>();

    public FullLoadBatchProc(FullLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        super(bean, model, bean.getSourceSystem(), ctx);
        // sourceSystem is required because both entity selection and the record lookup filter by
        // it.
        NmeConfigUtil.assertNotNull(bean.getSourceSystem(), "Attribute sourceSystem is not present on batch operation " + name, ctx);
        INmeInstanceModel instanceLayer = model.getInstanceLayer();

        if (bean.isImportAllEntities()) {
            // The two selection modes exclude each other: import-all combined with any listed
            // entity is a configuration error.
            if (bean.getImportedEntities().length > 0) {
                throw new NmeConfigException(ctx, "Imported entities cannot be specified if import all entities is set.");
            }

            for (INmeInstanceEntity instanceEntity : instanceLayer.getEntities()) {
                for (INmeOriginId originId : instanceEntity.getOriginIds()) {
                    // One origin id on sourceSystem is enough to select the entity, so the scan of
                    // its origin ids stops there.
                    if (originId.getSystem().equals(sourceSystem)) {
                        instanceEntities.add(instanceEntity);
                        break;
                    }
                }
            }

        } else {
            for (EntityEntry ent : bean.getImportedEntities()) {
                // Each listed entity must have a name and must exist in the instance layer,
                // otherwise construction fails.
                NmeConfigUtil.assertNotNull(ent.getName(), "Entity name must be present on entity definition in " + name, ctx);
                INmeInstanceEntity entity = instanceLayer.getEntity(ent.getName());
                NmeConfigUtil.assertNotNull(entity, "Entity '" + ent.getName() + "' used on load definition in " + name + " does not exist.", ctx);
                instanceEntities.add(entity);
            }
        }
    }

    @Override
    protected void processResult(Map<String, String> parameters, NmeGeneralDataReceiver rec, INmeBatchTransaction transaction, final INmeProgressReporter progressReporter) throws NmeException {
        List<IDeltaTask> tasks = new ArrayList<ParallelBatchProcBase.IDeltaTask>();
        // Unlike the delta load, every selected entity gets a task even with no rows, since an
        // empty snapshot still has to delete or deactivate all existing records of the source
        // system.
        for (final INmeInstanceEntity entity : instanceEntities) {
            tasks.add(new AbstractDeltaReceiverTask(entity, progressReporter, rec, parameters) {
                @Override
                public void runTask(final INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException {
                    long count = processEntity(records, entity, tran, parameters);
                    setProgressDetail(count);
                }
            });
        }
        runDeltaTasks(transaction, tasks, progressReporter);
    }

    private long processEntity(INmeRecordStorage<Map<String, Object>> records, INmeInstanceEntity entity, INmeBatchTransaction transaction, Map<String, String> parameters) throws NmeException {
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);
        List<INmeInstanceColumn> cols = entity.getSourceColumns();

        INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        Map<String, Object> search = new HashMap<String, Object>();
        // Limiting the lookup to records whose eng_source_system equals sourceSystem keeps other
        // systems' records out of the unmatched set, so they are never deactivated here.
        search.put("eng_source_system", sourceSystem);
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", search, SearchScope.ALL);
        try {
            readRecords(records, entity, cols, dupDet, inList);
            if (dupDet.hasDuplicates())
                throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " + dupDet.getDetectedDuplicate());

            // One writer collects both the upserts and the deactivations, and it is closed before
            // the count is read.
            INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();
            Date batchSourceTimestamp = getSourceTimestamp(parameters);
            upsertRecords(writer, entity, acc, records, cols, inList, batchSourceTimestamp);
            deactivateNotFound(writer, inList, batchSourceTimestamp);
            writer.close();
            // Returns the record holder's count after closing, not a count of changed rows as
            // DirectLoadBatchProc does.
            return acc.getRecordHolder().getRecordCount();
        } finally {
            inList.dispose();
            dupDet.dispose();
        }
    }

    private void deactivateNotFound(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeOrderedInList<INmeBatchInstanceRecord> inList, Date sourceTimestamp) throws NmeException {
        // Unmatched records are this system's existing records whose source id never appeared in
        // the load; they are checked against the batch timestamp, since they have no row of their
        // own.
        if (deletionStrategy == SourceDeletionStrategy.DELETE) {
            for (INmeBatchInstanceRecord rec : inList.getUnmatched()) {
                // Records failing the timestamp check are left unchanged.
                if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                    continue;
                }
                // Records that are already deleted are skipped, so they are not written again.
                if (rec.isDeleted()) {
                    continue;
                }
                rec.delete();
                writer.addRecord(rec);
            }
        } else if (deletionStrategy == SourceDeletionStrategy.DEACTIVATE) {
            for (INmeBatchInstanceRecord rec : inList.getUnmatched()) {
                if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                    continue;
                }
                // Records that are already inactive are skipped, so they are not written again.
                if (!rec.isActive())
                    continue;
                rec.setActive(false);

                writer.addRecord(rec);
            }
        } else {
            // A strategy other than DELETE or DEACTIVATE fails here, after upsertRecords has
            // already added records to the writer.
            throw new IllegalStateException("Unknown sourceDeletionStrategy: " + deletionStrategy);
        }
    }

    private void upsertRecords(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeInstanceEntity entity, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, List<INmeInstanceColumn> cols, INmeOrderedInList<INmeBatchInstanceRecord> inList, Date batchSourceTimestamp) throws NmeException {

        // Matches follow the order of the addRequest calls in readRecords, so the row counter
        // below selects the results for the current row.
        INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
        List<INmeInstanceColumn> deltaCols = new ArrayList<INmeInstanceColumn>();
        List<INmeInstanceColumn> nonDeltaCols = new ArrayList<INmeInstanceColumn>();
        for (INmeInstanceColumn column : cols) {
            // Columns selected by ignoredCols are copied only once a delta column has made the
            // record dirty, so a difference in them alone causes no write.
            if (ignoredCols.isSelected(column)) {
                nonDeltaCols.add(column);
            } else {
                deltaCols.add(column);
            }
        }

        long index = 0;
        for (Map<String, Object> recordData : recStorage.createReader()) {
            String origin = (String) recordData.get("origin");
            INmeOriginId or = entity.getOriginIdByName(origin);
            String srcId = (String) recordData.get("source_id");

            INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, index++, or);

            // Every row in a full load counts as present: a missing record is created, a deleted
            // one is undeleted, and each is marked active; change_type is never read.
            if (rec == null) {
                rec = acc.createNewRecord(or, srcId);
            } else if (rec.isDeleted()) {
                rec.undelete();
            }
            rec.setActive(true);

            Date sourceTimestamp = (Date) recordData.get("source_timestamp");
            if (sourceTimestamp == null) {
                sourceTimestamp = batchSourceTimestamp;
            }
            // When the check returns false the row is skipped, with no column update and no write.
            if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                continue;
            }

            for (INmeInstanceColumn col : deltaCols) {
                String colName = col.getName();
                rec.setValue(colName, recordData.get(colName));
            }
            // Only records reported dirty reach the writer.
            if (rec.isDirty()) {
                for (INmeInstanceColumn col : nonDeltaCols) {
                    String colName = col.getName();
                    rec.setValue(colName, recordData.get(colName));
                }

                writer.addRecord(rec);
            }
        }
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
            // A row missing source_id or origin, or naming an origin the entity lacks, aborts the
            // entity before anything is written.
            if (srcId == null || origin == null)
                throw new NmeExecutionException("Missing identity information on loaded " + entity.getName() + " record: source_id = '" + srcId + "', origin = '" + origin + "'");
            INmeOriginId or = entity.getOriginIdByName(origin);
            if (or == null)
                throw new NmeExecutionException("'" + origin + "' is not a valid origin for a " + entity.getName() + " record");

            inList.addRequest(srcId);

            // For origin "A" and source id "42" the key is "A:42"; the same source id under
            // another origin is not a duplicate.
            dupDet.addItem(origin + ":" + srcId);
        }
    }
}
