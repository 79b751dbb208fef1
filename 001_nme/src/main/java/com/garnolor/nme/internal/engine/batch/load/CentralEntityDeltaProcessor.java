/*
 * Loads the delta records of one central entity and publishes what dependent entities need from
 * them. Incoming source ids are checked for duplicates and matched to stored records through a
 * source_id in-list. Each record is then created, updated or deleted. Along the way each record's
 * key, active flag and source timestamp go into a CentralEntityInfo, stored in the shared
 * drivingLookups map under the entity name. Central key values must be unique, and this is checked
 * only after all records have passed through the writer.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeOrderedInList.INmeMatchedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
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

/**
 * Delta load entity processor for central types
 *
 */
public class CentralEntityDeltaProcessor extends BaseEntityDeltaProcessor {

	/**
	 * Column whose value is each record's central key; dependent entities look records up by this
	 * value.
	 */
	private final String keyColumn;
	/**
	 * Resolved once in the constructor and used to type the CentralEntityInfo hasher and key
	 * storage built in execute.
	 */
	private final EntityColumnType keyColumnType;

	public CentralEntityDeltaProcessor(INmeInstanceEntity entityType, String keyColumn, INmeSourceSystem sourceSystem, NmeColumnSelector ignoredCols, SourceDeletionStrategy deletionStrategy, Collection<INmeInstanceColumn> selectedColumns) {
		super(entityType, sourceSystem, ignoredCols, deletionStrategy, selectedColumns);
		this.keyColumn = keyColumn;
		this.keyColumnType = entityType.getColumnByName(keyColumn).getType();
	}

	/**
	 * A central entity waits on no other entity, so its task has no dependences.
	 */
	@Override
	public Collection<INmeInstanceEntity> getRequiredEntities() {
		return Collections.emptyList();
	}

	@Override
	public void execute(INmeBatchTransaction transaction, NmeGeneralDataReceiver receiver, Map<String, CentralEntityInfo> drivingLookups, Date sourceTimestamp, INmeProgressReporter monitor) throws NmeException {
		monitor.taskStarted();
		INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);

		INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(entity.getName());

		// Two detectors: dupDet collects source ids through prepareInList, and keyDupDet collects
		// central key values in processRecord.
		INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
		INmeDuplicateDetector<String> keyDupDet = transaction.createDuplicateDetector();
		// Stored records are looked up by source_id in every scope, and each incoming record is
		// later matched by its position index.
		INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", createBasicSearchConstraints(), SearchScope.ALL);
		try {
			// A duplicate source id fails the whole entity before any record is written.
			prepareInList(records, dupDet, inList);
			if (dupDet.hasDuplicates()) {
				throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " + dupDet.getDetectedDuplicate());
			}

			// The info is put into the shared map before it is filled. Its disposal is left to the
			// map's owner, not this method's finally.
			CentralEntityInfo cei = new CentralEntityInfo(transaction, keyColumnType);
			drivingLookups.put(entity.getName(), cei);
			
			upsertRecords(acc.getRecordHolder(), acc, records, inList, cei, keyDupDet, sourceTimestamp);
			// Key duplicates are only known once every record has been processed, so this check
			// comes after the upsert.
			if (keyDupDet.hasDuplicates()) {
				throw new NmeExecutionException("Duplicate central key value in entity " + entity.getName() + ": '" + keyDupDet.getDetectedDuplicate() + "'");
			}
		} finally {
			inList.dispose();
			dupDet.dispose();
			keyDupDet.dispose();
		}
		// With 3 records in the holder and 10 received, the detail reads "3 change(s), 10
		// record(s) in".
		monitor.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", acc.getRecordHolder().getRecordCount(), records.getSize()));
		monitor.taskFinished();
	}

	private void upsertRecords(INmeRecordHolder<INmeBatchInstanceRecord> currentRecordHolder, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, INmeOrderedInList<INmeBatchInstanceRecord> inList, CentralEntityInfo entityInfo, INmeDuplicateDetector<String> keyDupDet, 
			Date batchSourceTimestamp) throws NmeException {
		INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
		INmeRecordWriter<INmeBatchInstanceRecord> writer = currentRecordHolder.openWriter();
		// The index is each record's position in reader order, which the base methods use to find
		// its entry in matchedList.
		long index = 0;
		for (Map<String, Object> recordData : recStorage.createReader()) {
			processRecord(acc, entityInfo, keyDupDet, batchSourceTimestamp, matchedList, writer, index, recordData);
			index++;
		}
		writer.close();
	}

	private void processRecord(INmeBatchInstanceAccessor acc, CentralEntityInfo entityInfo, INmeDuplicateDetector<String> keyDupDet,
			Date batchSourceTimestamp, INmeMatchedInList<INmeBatchInstanceRecord> matchedList, INmeRecordWriter<INmeBatchInstanceRecord> writer, long index, Map<String, Object> recordData) throws NmeException {
		INmeOriginId origin = getOrigin(recordData);
		String srcId = getSourceId(recordData);
		// A key is resolved for every record, even one later skipped, so it always counts toward
		// the key duplicate check below.
		Object key = getKey(this.keyColumn, recordData, srcId, origin);
		keyDupDet.addItem(key.toString());
		// The callback lets the base method register the key in the info with the active flag and
		// timestamp it settles on. A null result means nothing more is done with this record.
		INmeBatchInstanceRecord rec = readAndProcessCreateOrDeleteRecord(acc, matchedList, index, recordData, origin, srcId, Optional.of((active, sourceTimestamp) -> entityInfo.add(key, active, sourceTimestamp)));
		if (rec == null) {
			return;
		}
		// This callback takes the active flag from rec itself. A false result skips the column
		// update for this record.
		if (!computeSourceTimestamp(Optional.ofNullable(batchSourceTimestamp), recordData, rec, Optional.of((active, sourceTimestamp) -> entityInfo.add(key, rec.isActive(), sourceTimestamp)))) {
			return;
		}
		updateActiveOrDirtyColumns(writer, recordData, rec);
	}

}
