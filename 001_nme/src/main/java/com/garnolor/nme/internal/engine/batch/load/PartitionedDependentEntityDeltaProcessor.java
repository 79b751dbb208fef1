/*
 * Computes changes for a dependent entity whose source records are split into partitions by
 * origin, with each partition tied through a key column to a central entity. execute first runs an
 * upsert phase that matches incoming records to existing instance records by source_id, copies the
 * active flag from the matching central record, writes dirty records and notes each handled record
 * id in seenRecords. It then runs one delete phase per partition. That phase deactivates, or also
 * deletes, existing records of that origin whose key is among the central entity's keys but which
 * the upsert phase did not note, so the upsert must run first.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.engine.batch.load.CentralEntity;
import com.garnolor.nme.engine.batch.load.PartitionedDependentEntity;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class PartitionedDependentEntityDeltaProcessor extends BaseEntityDeltaProcessor {

    /**
     * One partition per origin id, filled by the constructor and only read afterwards.
     */
    private final Map<String, PartitionInfo> originMap = new HashMap<>();

    public PartitionedDependentEntityDeltaProcessor(INmeInstanceEntity entityType, PartitionedDependentEntity bean, INmeInstanceModel model, Map<String, CentralEntity> centralEntities, INmeSourceSystem sourceSystem, INmeConfigContext ctx, NmeColumnSelector ignoredCols, SourceDeletionStrategy deletionStrategy, Collection<INmeInstanceColumn> selectedColumns) throws NmeConfigException {
        super(entityType, sourceSystem, ignoredCols, deletionStrategy, selectedColumns);
        for (PartitionedDependentEntity.Partition part : bean.getPartitions()) {
            PartitionInfo partInfo = new PartitionInfo(part, entityType, model, centralEntities, ctx);
            // put returns the previous mapping, so a non-null result means two partitions share an
            // origin id, which is rejected as a configuration error.
            Object old = originMap.put(part.getOriginId(), partInfo);
            if (old != null) {
                throw new NmeConfigException(ctx,"Duplicate origin "+part.getOriginId()+" in delta definition for entity "+entityType.getName());
            }
        }
    }

    @Override
    public Collection<INmeInstanceEntity> getRequiredEntities() {
        // A set, so partitions that share a central entity list it only once.
        Set<INmeInstanceEntity> types = new HashSet<>();
        for (PartitionInfo pi : originMap.values()) {
            types.add(pi.centralEntity);
        }
        return types;
    }

    @Override
    public void execute(INmeBatchTransaction trans, NmeGeneralDataReceiver receiver, Map<String, CentralEntityInfo> drivingLookups, Date batchSourceTimestamp, INmeProgressReporter monitor) throws NmeException {
        monitor.taskStarted();
        INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(entity.getName());
        INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();

        // Used as a set of instance record ids: keys are the LONG_INT ids and each value is an
        // empty map.
        INmeHasher<Long, Map<String, Object>> seenRecords = trans.createGenericHasher(EntityColumnType.LONG_INT, new HashMap<>());
        try {
            performUpsertPhase(trans, acc, writer, drivingLookups, records, seenRecords, batchSourceTimestamp);
            for (PartitionInfo or : originMap.values()) {
                // drivingLookups is keyed by central entity name, the same name each PartitionInfo
                // stores.
                CentralEntityInfo cei = drivingLookups.get(or.centralEntityName);
                performDeletePhase(trans, acc, writer, cei, or.origin, or.keyColumn, seenRecords, batchSourceTimestamp);
            }
            // The writer is closed only after every phase has succeeded; seenRecords is released
            // in either case.
            writer.close();
        } finally {
            seenRecords.dispose();
        }
        // The detail compares the number of records in the holder, that is the changes, with the
        // number of input records.
        monitor.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", acc.getRecordHolder().getRecordCount(), records.getSize()));
        monitor.taskFinished();
    }

    private void performDeletePhase(INmeBatchTransaction transaction, INmeBatchInstanceAccessor acc, INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, CentralEntityInfo cei, INmeOriginId origin, String keyColumn, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {
        // An in-list on the partition's key column, filled with every key that the central entity
        // info provides.
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList(keyColumn, createBasicSearchConstraints(), SearchScope.ALL);
        try {
            for (Object key : cei.openKeyReader()) {
                ((INmeOrderedInList) inList).addRequest(key);
            }
            INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matched = inList.getMatched(true);
            // pos counts timestamps read in step with the keys added above, so the pos-th
            // timestamp belongs to the matches for the pos-th key.
            long pos = 0;
            for (Date sourceTimestamp : cei.openSourceTimestampReader()) {
                for (INmeBatchInstanceRecord rec : matched.getItems(pos)) {
                    // The only candidates for deactivation are records of this partition's origin
                    // (compared by reference) that the upsert phase did not handle.
                    if (rec.getOriginId() == origin && seenRecords.getFirst(rec.getId()) == null) {
                        // A central record without its own timestamp falls back to the batch
                        // timestamp.
                        if (sourceTimestamp == null) {
                            sourceTimestamp = batchSourceTimestamp;
                        }
                        // A false result leaves the record untouched, in the same way an older
                        // record is skipped during upsert.
                        if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                            continue;
                        }
                        rec.setActive(false);
                        if(deletionStrategy == SourceDeletionStrategy.DELETE) {
                            rec.delete();
                        }
                        // Only records whose state actually changed are written.
                        if (rec.isDirty()) {
                            writer.addRecord(rec);
                        }
                    }
                }
                pos++;
            }
        } finally {
            inList.dispose();
        }
    }

    private void performUpsertPhase(INmeBatchTransaction transaction, INmeBatchInstanceAccessor acc, INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, Map<String, CentralEntityInfo> drivingLookups, INmeRecordStorage<Map<String, Object>> records, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {

        // The duplicate detector and the source_id in-list are both filled by prepareInList, and
        // both are disposed here whatever happens.
        INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", createBasicSearchConstraints(), SearchScope.ALL);
        try {
            prepareInList(records, dupDet, inList);
            // A single repeated source record fails the whole entity before any record is
            // upserted.
            if (dupDet.hasDuplicates()) {
                throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " + dupDet.getDetectedDuplicate());
            }
            upsertRecords(writer, acc, records, inList, drivingLookups, seenRecords, batchSourceTimestamp);
        } finally {
            inList.dispose();
            dupDet.dispose();
        }


    }

    private void upsertRecords(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, INmeOrderedInList<INmeBatchInstanceRecord> inList, Map<String, CentralEntityInfo> drivingLookups, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {
        INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
        long index = 0;
        // index moves forward once per input record, before any skip, so each record stays paired
        // with the matches at the same position in matchedList.
        for (Map<String, Object> recordData : recStorage.createReader()) {
            INmeOriginId origin = getOrigin(recordData);
            String srcId = getSourceId(recordData);

            // Every origin in the input needs a partition. The lookup uses the origin's name,
            // matching the keys that the constructor stored.
            PartitionInfo partInfo = originMap.get(origin.getName());
            if (partInfo == null) {
                throw new NmeExecutionException("Origin '" + origin + "' for entity " + entity.getName() + " does not have the corresponding partition definition.");
            }
            Object key = recordData.get(partInfo.keyColumn);
            if (key == null) {
                throw new NmeExecutionException("Missing " + partInfo.keyColumn + " value on " + entity.getName() + " record: source_id = '" + srcId + "', origin = '" + origin + "'");
            }

            INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, index++, origin);

            CentralEntityInfo cei = drivingLookups.get(partInfo.centralEntityName);
            // Example: for a record with key 42 in a partition whose central entity is A, the info
            // for 42 is looked up among A's records. If there is no info, the central record is
            // missing and the load fails.
            CentralEntityInfo.CentralRecordInfo crInfo = cei.getInfo(key);
            if (crInfo == null) {
                throw new NmeExecutionException("Missing central entity record for key '" + key + "' in " + entity.getName() + " record: source_id = '" + srcId + "', origin = '" + origin + "'");
            }

            // A null result means this record is skipped.
            rec = createRowIfNeeded(acc, origin, srcId, rec, crInfo);
            if (rec == null) {
                continue;
            }

            if (!computeSourceTimestamp(Optional.ofNullable(batchSourceTimestamp), recordData, rec)) {
                continue; // older record
            }
            // The dependent record takes the central record's active flag. Under the DELETE
            // strategy, an inactive central record also causes the dependent record to be deleted.
            rec.setActive(crInfo.getActive());

            if(deletionStrategy == SourceDeletionStrategy.DELETE && !crInfo.getActive()) {
                rec.delete();
            }

            updateActiveOrDirtyColumns(writer, recordData, rec);

            // Only records that reach this point are noted as seen; records skipped above stay
            // eligible for deactivation in the delete phase.
            seenRecords.addTuple(rec.getId(), new HashMap<>());
        }
    }

    /**
     * Validated configuration for one partition; the constructor fails with a config error on the
     * first rule that is broken.
     */
    private class PartitionInfo {
        public final String keyColumn;
        public final INmeInstanceEntity centralEntity;
        public final String centralEntityName;
        public final INmeOriginId origin;

        public PartitionInfo(PartitionedDependentEntity.Partition bean, INmeInstanceEntity entityType, INmeInstanceModel model, Map<String, CentralEntity> centralEntities, INmeConfigContext ctx) throws NmeConfigException {

            String originId = bean.getOriginId();
            NmeConfigUtil.assertNotNull(originId, "Origin Id not specified on " + entityType.getName() + " delta definition", ctx);
            this.origin = entityType.getOriginIdByName(originId);
            NmeConfigUtil.assertNotNull(origin, "Origin Id '" + originId + "' used on " + entityType.getName() + " delta definition does not exist on the entity", ctx);

            keyColumn = bean.getKeyColumn();
            NmeConfigUtil.assertNotNull(keyColumn, "Key column not specified on entity  " + entityType.getName() + " delta definition for " + originId, ctx);
            NmeConfigUtil.assertNotNull(entityType.getColumnByName(keyColumn), "Key column '" + keyColumn + "' does not exist on entity  " + entityType.getName(), ctx);

            NmeConfigUtil.assertNotNull(bean.getCentralEntity(), "Central entity not specified on entity  " + entityType.getName() + " delta definition", ctx);
            centralEntity = model.getEntity(bean.getCentralEntity());
            NmeConfigUtil.assertNotNull(centralEntity, "Central entity '" + bean.getCentralEntity() + "' specified for " + bean.getCentralEntity() + " does not exist in the model", ctx);
            centralEntityName = centralEntity.getName();

            CentralEntity ce = centralEntities.get(centralEntityName);
            // The central entity's own definition has to be processed earlier, because its key
            // column is read from it.
            NmeConfigUtil.assertNotNull(ce, "Definition of central entity " + centralEntityName + " must appear before dependent entity " + entityType.getName(), ctx);

            // The central and dependent key columns must have the same column type, so that keys
            // from one can be matched against the other.
            NmeConfigUtil.assertTrue(centralEntity.getColumnByName(ce.getKeyColumn()).getType() == entityType.getColumnByName(keyColumn).getType(), "Central entity key column " + centralEntity.getName() + "." + ce.getKeyColumn() + " and dependent entity key column " + entityType.getName() + "." + keyColumn + " do not match", ctx);
        }
    }

}
