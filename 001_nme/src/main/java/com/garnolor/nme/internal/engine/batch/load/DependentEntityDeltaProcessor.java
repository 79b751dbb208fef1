/*
 * Loads a dependent entity whose records belong to central records through a key column. The
 * upsert phase matches incoming records by source_id, copies the active flag of the central record
 * found by key, and notes each written record id in seenRecords. The delete phase visits every
 * central key registered for this batch. It deactivates stored dependent records with that key
 * that the upsert did not touch, and deletes them under the DELETE strategy. The central entity's
 * info must already be in drivingLookups, which getRequiredEntities declares.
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
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeOrderedInList.INmeMatchedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Delta load entity processor for dependent entities
 *
 */
public class DependentEntityDeltaProcessor extends BaseEntityDeltaProcessor {

	/**
	 * Column in this entity that holds the central entity's key value.
	 */
	private final String keyColumn;
	private final INmeInstanceEntity centralEntityType;

	/**
	 * Create a processor
	 * @param entityType Bound entity
	 * @param keyColumn Central driver key column in the entity
	 * @param centralEntityType Central entity type
	 * @param sourceSystem Source system the load works with
	 * @param ignoredCols Columns to be ignored in the load
	 * @param deletionStrategy Source deletion strategy
	 * @param selectedColumns List of columns to be loaded
	 */
	public DependentEntityDeltaProcessor(INmeInstanceEntity entityType, String keyColumn, INmeInstanceEntity centralEntityType, INmeSourceSystem sourceSystem, NmeColumnSelector ignoredCols, SourceDeletionStrategy deletionStrategy, Collection<INmeInstanceColumn> selectedColumns) {
		super(entityType, sourceSystem, ignoredCols, deletionStrategy, selectedColumns);
		this.keyColumn = keyColumn;
		this.centralEntityType = centralEntityType;
	}

	@Override
	public Collection<INmeInstanceEntity> getRequiredEntities() {
		// Declaring the central entity makes its info available in drivingLookups before execute
		// reads it.
		return Collections.singletonList(centralEntityType);
	}

	@Override
	public void execute(INmeBatchTransaction transaction, NmeGeneralDataReceiver receiver, Map<String, CentralEntityInfo> drivingLookups, Date batchSourceTimestamp, INmeProgressReporter monitor) throws NmeException {
		monitor.taskStarted();
		INmeRecordStorage<Map<String, Object>> records = receiver.getRecords(entity.getName());

		INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);
		// Read by the central entity's name, the same name the central processor used to store it.
		CentralEntityInfo cei = drivingLookups.get(centralEntityType.getName());
		
		// One writer serves both phases and is closed only after the delete phase.
		INmeRecordWriter<INmeBatchInstanceRecord> writer = acc.getRecordHolder().openWriter();
		// Used as a set of record ids; the value stored for each id is an empty map.
		INmeHasher<Long, Map<String, Object>> seenRecords = transaction.createGenericHasher(EntityColumnType.LONG_INT, new HashMap<>());
		try {
			// Order matters: the delete phase skips ids filled in by the upsert, so running it
			// first would deactivate records about to be updated.
			performUpsertPhase(transaction, acc, writer, cei, records, seenRecords, batchSourceTimestamp);
			performDeletePhase(acc, writer, cei, seenRecords, batchSourceTimestamp);
			writer.close();
		} finally {
			seenRecords.dispose();
		}

		monitor.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", acc.getRecordHolder().getRecordCount(), records.getSize()));
		monitor.taskFinished();
	
	}

	private void performDeletePhase(INmeBatchInstanceAccessor acc, INmeRecordWriter<INmeBatchInstanceRecord> writer, CentralEntityInfo cei, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {
		// Stored dependent records are looked up by keyColumn, using the central keys as requests.
		INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList(this.keyColumn, createBasicSearchConstraints(), SearchScope.ALL);
		try {
			// Keys are read in storage order. CentralEntityInfo.add appends each key and its
			// timestamp together, so position pos below pairs a key with its timestamp.
			for (Object key : cei.openKeyReader()) {
				inList.addRequest(key);
			}
			INmeMatchedInList<INmeBatchInstanceRecord> matched = inList.getMatched(true);
			long pos = 0L;
			for (Date sourceTimestamp : cei.openSourceTimestampReader()) {
				// All stored dependent records carrying the key at position pos.
				for (INmeBatchInstanceRecord rec : matched.getItems(pos)) {
					// A record written by the upsert phase is kept as it is.
					if (seenRecords.getFirst(rec.getId()) != null) {
						continue;
					}
					// A missing central timestamp falls back to the batch timestamp, and this
					// value stays for the rest of the key's records.
					if (sourceTimestamp == null) {
						sourceTimestamp = batchSourceTimestamp;
					}
					// A false result leaves the record unchanged.
					if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) { //NOSONAR
						continue;
					}
					// For example, stored rows D1 and D2 both carry key K, but only D1 arrived. D1
					// is in seenRecords, so D2 alone becomes inactive here.
					rec.setActive(false);
					if (deletionStrategy == SourceDeletionStrategy.DELETE) {
						rec.delete();
					}
					// Only records whose state actually changed are written.
					if (rec.isDirty()) {
						writer.addRecord(rec);
					}
				}
				pos++;
			}
		} finally {
			inList.dispose();
		}
	}
	
	private void performUpsertPhase(INmeBatchTransaction transaction, INmeBatchInstanceAccessor acc, INmeRecordWriter<INmeBatchInstanceRecord> writer, CentralEntityInfo cei, INmeRecordStorage<Map<String, Object>> records, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {
		INmeDuplicateDetector<String> dupDet = transaction.createDuplicateDetector();
		INmeOrderedInList<INmeBatchInstanceRecord> inList = acc.createOrderedDbInList("source_id", createBasicSearchConstraints(), SearchScope.ALL);
		try {
			// Duplicate source ids fail the entity before any record is processed.
			prepareInList(records, dupDet, inList);
			if (dupDet.hasDuplicates()) {
				throw new NmeExecutionException("Duplicate source record in entity " + entity.getName() + ": " + dupDet.getDetectedDuplicate());
			}
			upsertRecords(writer, acc, records, inList, cei, seenRecords, batchSourceTimestamp);
		} finally {
			inList.dispose();
			dupDet.dispose();
		}
	}

	private void upsertRecords(INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeBatchInstanceAccessor acc, INmeRecordStorage<Map<String, Object>> recStorage, INmeOrderedInList<INmeBatchInstanceRecord> inList, CentralEntityInfo cei, INmeHasher<Long, Map<String, Object>> seenRecords, Date batchSourceTimestamp) throws NmeException {
		INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
		long index = 0;
		for (Map<String, Object> recordData : recStorage.createReader()) {
			// Post-increment gives the first record index 0, matching its position in reader
			// order.
			processRecord(writer, acc, cei, seenRecords, batchSourceTimestamp, matchedList, index++, recordData);
		}
	}

	private void processRecord(INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeBatchInstanceAccessor acc, CentralEntityInfo cei, INmeHasher<Long, Map<String, Object>> seenRecords,
			Date batchSourceTimestamp, INmeMatchedInList<INmeBatchInstanceRecord> matchedList, long index, Map<String, Object> recordData) throws NmeException {
		INmeOriginId origin = getOrigin(recordData);
		String srcId = getSourceId(recordData);
		Object key = getKey(this.keyColumn, recordData, srcId, origin);
		INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, index, origin);
		// Every dependent record must reference a central key processed in this batch, or the
		// whole entity fails.
		CentralEntityInfo.CentralRecordInfo crInfo = cei.getInfo(key);
		if (crInfo == null) {
			throw new NmeExecutionException("Missing central entity record for key '" + key + "' in " + entity.getName()
					+ " record: source_id = '" + srcId + "', origin = '" + origin + "'");
		}
		// A null result means no row is kept for this record.
		rec = createRowIfNeeded(acc, origin, srcId, rec, crInfo);
		if (rec == null) {
			return;
		}
		// A false result skips the record, and it is not added to seenRecords. The delete phase
		// can therefore still deactivate it.
		if (!computeSourceTimestamp(Optional.ofNullable(batchSourceTimestamp), recordData, rec)) {
			return;
		}
		// The active flag always follows the central record's flag.
		rec.setActive(crInfo.getActive());
		if (this.deletionStrategy == SourceDeletionStrategy.DELETE) {
			if (!crInfo.getActive()) {
				rec.delete();
			}
		}
		updateActiveOrDirtyColumns(writer, recordData, rec);
		// Marked only after the update, so the delete phase leaves this record alone.
		seenRecords.addTuple(rec.getId(), Collections.emptyMap());
	}

}
