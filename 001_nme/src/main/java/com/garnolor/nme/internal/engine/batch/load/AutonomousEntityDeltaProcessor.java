/*
 * Loads one entity's input records as a delta against its instance records, optionally limited to
 * one source system. execute first runs prepareInList over the stored input to check identities,
 * queue each source_id into an ordered database in-list and feed origin:source_id keys to a
 * duplicate detector, and it aborts on any duplicate. It then reads the same storage a second
 * time, and each record's running index selects its matched database rows, so both passes must see
 * the records in one order. Each record is created, reactivated, deactivated or deleted by its
 * change type, dropped if its source timestamp fails the record's check, and written only when
 * dirty.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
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
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

public class AutonomousEntityDeltaProcessor extends BaseEntityDeltaProcessor {

    /**
     * loadableColumns becomes the base class's selectedColumns and is split there by ignoredCols
     * into delta and non-delta columns.
     */
    public AutonomousEntityDeltaProcessor(INmeInstanceEntity entity,
                                          INmeInstanceModel model,
                                          INmeSourceSystem sourceSystem,
                                          NmeColumnSelector ignoredCols,
                                          SourceDeletionStrategy deletionStrategy,
                                          Collection<INmeInstanceColumn> loadableColumns) {
        super(entity, sourceSystem, ignoredCols, deletionStrategy, loadableColumns);
    }

    @Override
    public Collection<INmeInstanceEntity> getRequiredEntities() {
        return Collections.emptyList();
    }

    @Override
    public void execute(INmeBatchTransaction transaction,
                        NmeGeneralDataReceiver receiver,
                        Map<String, CentralEntityInfo> centralEntities,
                        Date batchSourceTimestamp, INmeProgressReporter monitor) throws NmeException {
        monitor.taskStarted();
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);
        INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(entity.getName());
        INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
        // The in-list is keyed on source_id alone and, through createBasicSearchConstraints,
        // limited to this source system when one is set; origins are told apart later in
        // readMatchingRecord.
        INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList(
                "source_id",
                createBasicSearchConstraints(),
                SearchScope.ALL);
        // The in-list and the duplicate detector are disposed in finally, so they are released
        // even when validation or the duplicate check throws.
        try {
            prepareInList(records, dupDet, inList);
            // Duplicates are checked only after the whole input has been read, so one repeated
            // origin:source_id pair stops the entity before any record is written.
            if (dupDet.hasDuplicates()) {
                throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " +
                        dupDet.getDetectedDuplicate());
            }
            upsertRecords(acc.getRecordHolder(), acc, records, inList, batchSourceTimestamp);
        } finally {
            inList.dispose();
            dupDet.dispose();
        }
        // The first figure is the record holder's count after writing, the second the number of
        // input records, giving for example "3 change(s), 10 record(s) in".
        monitor.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", acc.getRecordHolder().getRecordCount(), records.getSize()));
        monitor.taskFinished();
    }

    private void upsertRecords(
            INmeRecordHolder<INmeBatchInstanceRecord> currentRecordHolder,
            INmeBatchInstanceAccessor acc,
            INmeRecordStorage<Map<String, Object>> recStorage,
            INmeOrderedInList<INmeBatchInstanceRecord> inList,
            Date batchSourceTimestamp) throws NmeException {
        INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer = currentRecordHolder.openWriter();
        long index = 0;
        // index must advance in step with the addRequest calls in prepareInList: the n-th record
        // read here gets the rows matched for the n-th requested source_id.
        for (Map<String, Object> recordData : recStorage.createReader()) {
            processRecord(acc, batchSourceTimestamp, matchedList, writer, index, recordData);

            index++;
        }
        // The writer is closed after every record has been processed.
        writer.close();
    }

    private void processRecord(INmeBatchInstanceAccessor acc, Date batchSourceTimestamp,
                               INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList,
                               INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, long index, Map<String, Object> recordData) throws NmeException {
        INmeOriginId origin = getOrigin(recordData);
        String srcId = getSourceId(recordData);

        // process insert, update and delete
        INmeBatchInstanceRecord rec = readAndProcessCreateOrDeleteRecord(
                acc,
                matchedList,
                index,
                recordData,
                origin,
                srcId,
                Optional.empty());
        // Null means a delete for a record that does not exist, so nothing is written.
        if (rec == null) {
            return;
        }

        // A null batch timestamp becomes an empty Optional; a false result drops the record
        // without writing it, even though its active or deleted state may already have been
        // changed above.
        if (!computeSourceTimestamp(Optional.ofNullable(batchSourceTimestamp), recordData, rec)) {
            return;
        }

        // Active records get their delta columns, and the record goes to the writer only if it is
        // dirty.
        updateActiveOrDirtyColumns(writer, recordData, rec);
    }

}
