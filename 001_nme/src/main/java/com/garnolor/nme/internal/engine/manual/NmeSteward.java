/*
 * Collects manual stewardship operations on the instance, master and match-proposal records of one
 * batch transaction and applies them together in a single run. The add* methods only queue a
 * deferred supplier and return this steward. execute() runs the queue in order; each operation
 * loads its records, preferring copies already changed earlier in the run, changes values or
 * overrides, and registers the records and their changed-column keys in a shared
 * ManualStewardOutput. execute() then builds result infos, rewrites negative foreign keys of
 * created master records to real ids and nests child infos under their parents. Last, it hands
 * every registered record to per-entity writers, checks that no record column was changed by two
 * operations, and writes the proposals; the queue is cleared whether or not this succeeds.
 */
package com.garnolor.nme.internal.engine.manual;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.op.INmeMatchingOperation.INmeMatchingColumns;
import com.garnolor.nme.core.model.op.INmeMatchingOperation.INmeMatchingDefinition;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.util.functionalinterface.NmeSupplier;
import com.garnolor.nme.internal.engine.services.handlers.rw.ProcessedRecordInfo;
import com.garnolor.nme.io.DisposableHolder;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class NmeSteward implements INmeSteward {

	/**
	 * Single changed-column key used by every operation that moves a record between match groups,
	 * so merge, split and rematch on the same instance record all produce the same key and are
	 * caught by the duplicate check in update.
	 */
	private static final Collection<String> MATCH_COLUMNS = Collections.singletonList("MATCHING");

	private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeSteward.class);

	/**
	 * Source of every accessor, id sequence, duplicate detector and writer used here; fixed for
	 * the steward's lifetime.
	 */
	private final INmeBatchTransaction transaction;

	/**
	 * Deferred operations queued by the add* methods, run in insertion order by executeOperations
	 * and cleared at the end of each execute.
	 */
	private final List<NmeSupplier<Collection<? extends INmeBatchRecordBase>>> operations = new ArrayList<>();

	/**
	 * Per-run state: the records and proposals touched so far, keyed by entity and id, plus one
	 * duplicate detector per entity for changed-column keys; replaced at the start of each
	 * execute.
	 */
	private ManualStewardOutput output = new ManualStewardOutput();

	/**
	 * Maps the id a caller passed to addCreateMasterRecord or addTouchRecord to the record it
	 * produced; negative foreign keys on other records are resolved through this map after all
	 * operations ran.
	 */
	private Map<Long, INmeBatchMasterRecord> negativeMasterRecIds = new HashMap<>();

	/**
	 * One open writer per entity, filled lazily in update and closed in closeAndDispose; the three
	 * maps are cleared at the start of each update.
	 */
	private final Map<INmeMatchProposalEntity, INmeRecordWriter<INmeBatchMatchProposalRecord>> mpWriters = new HashMap<>();
	private final Map<INmeMasterEntity, INmeRecordWriter<INmeBatchMasterRecord>> masterWriters = new HashMap<>();
	private final Map<INmeInstanceEntity, INmeRecordWriter<INmeBatchInstanceRecord>> instanceWriters = new HashMap<>();

	/**
	 * Private so instances are only made through create.
	 */
	private NmeSteward(INmeBatchTransaction transaction) {
		this.transaction = transaction;
	}

	public static INmeSteward create(INmeBatchTransaction transaction) {
		return new NmeSteward(transaction);
	}

	/**
	 * Resets the per-run state first so records from an earlier execute do not leak into this one;
	 * the finally block clears the queue and closes writers even when an operation or the
	 * duplicate check throws.
	 */
	@Override
	public Map<Long, IProcessedRecordInfo> execute() throws NmeException {
		this.output = new ManualStewardOutput();
		this.negativeMasterRecIds = new HashMap<>();
		final Map<Long, IProcessedRecordInfo> result;

		try {
			// executeOperations
			final Collection<INmeBatchRecordBase> records = executeOperations();
			// Must come before addAndUpdateRelatedRecords, which reads and prunes this map by
			// record id.
			result = mapRecordsToInfos(records);
			// Runs before update so the rewritten foreign keys are what the writers receive.
			addAndUpdateRelatedRecords(records, result, this.negativeMasterRecIds);

			// update databases
			update(this.transaction);
		} finally {
			// Clearing here means a failed run does not replay its operations on the next execute.
			this.operations.clear();
			closeAndDispose();
		}

		return result;
	}

	/**
	 * Executes all steward's operations and all resulting changes.
	 */
	private Collection<INmeBatchRecordBase> executeOperations() throws NmeException {
		// Records from all operations go into one list in queue order; a record touched by two
		// operations appears twice and mapRecordsToInfos keeps the later info.
		final Collection<INmeBatchRecordBase> records = new ArrayList<>();
		// executeOperations
		for (NmeSupplier<Collection<? extends INmeBatchRecordBase>> s : this.operations) {
			// An exception from any supplier stops the run here; later operations are not
			// executed.
			records.addAll(s.get());
		}
		return records;
	}

	/**
	 * Keys infos by record id in a TreeMap, so the result iterates in ascending id order; for
	 * equal ids the merge function keeps the second info.
	 */
	private Map<Long, IProcessedRecordInfo> mapRecordsToInfos(Collection<INmeBatchRecordBase> records) {
		return records.stream()
				.map(this::getProcessedRecordInfo)
				.collect(
						Collectors.toMap(ProcessedRecordInfo::getId, recordInfo -> recordInfo,
								(recordInfo, recordInfo2) -> recordInfo2, TreeMap::new));
	}

	/**
	 * Adds instance records to result and updates newly-added related records to master record.
	 *
	 * @param result result instance records
	 * @param negativeMasterRecIds records created or touched, keyed by the id given to the operation
	 */
	private void addAndUpdateRelatedRecords(Collection<INmeBatchRecordBase> records, Map<Long, IProcessedRecordInfo> result,
			Map<Long, INmeBatchMasterRecord> negativeMasterRecIds) {
		// Child ids are collected and removed after the loop so that a child that is also a parent
		// can still receive its own related infos while the traversal runs.
		final Set<Long> idsToRemove = new HashSet<>();

		// Walks every known master record of every entity in ascending id order and inspects each
		// foreign-key column of its entity.
		this.output.getKnownMasterRecords().values().stream()
				.flatMap(knownMasterRecords -> knownMasterRecords.values().stream())
				.sorted(Comparator.comparingLong(INmeBatchRecordBase::getId))
				.forEach(record -> record.getEntity().getForeignKeyColumnsToIds().forEach(column -> {
					// A null foreign key means the record has no parent through this column and is
					// skipped.
					final Long foreignKey = (Long) record.getValue(column);
					if (foreignKey == null) {
						return;
					}
					final INmeBatchMasterRecord parentRecord;
					long parentId;
					// A negative key is the id a caller gave to a create or touch operation.
					// Example: a record created with id -1 receives real id 1001; a child whose
					// column holds -1 is rewritten to 1001, and 1001 is then used to find the
					// parent info.
					if (foreignKey < 0) {
						parentRecord = negativeMasterRecIds.get(foreignKey);
						parentId = parentRecord.getId();
						record.setValue(column, parentId);
					} else {
						// A non-negative key already names a real record, which is looked up among
						// the master records returned by the operations; null is passed on when it
						// is not there.
						parentRecord = getRecordById(records, foreignKey);
						parentId = foreignKey;
					}
					// When the parent or child has no info, or no relationship links their
					// entities, the child keeps its own top-level entry.
					if (!addRelatedInfos(result, record, parentRecord, parentId)) {
						return;
					}
					idsToRemove.add(record.getId());
				}));

		// Children that were attached under a parent leave the top level, so each appears only
		// once in the result.
		idsToRemove.forEach(result::remove);
	}

	/**
	 * Adds related processedRecordInfo to parent info.
	 * @return <code>true</code> if related info was added successfully
	 */
	private boolean addRelatedInfos(Map<Long, IProcessedRecordInfo> result, final INmeBatchMasterRecord record,
			final INmeBatchMasterRecord parentRecord, long parentId) {
		// Both infos must already be in the result; records that no operation returned cannot be
		// linked.
		final IProcessedRecordInfo parentInfo = result.get(parentId);
		final IProcessedRecordInfo childInfo = result.get(record.getId());
		if (parentInfo == null || childInfo == null) {
			return false;
		}
		// The relationship name becomes the key under which the child info is stored on the parent
		// info.
		String relName = getRelationshipName(parentRecord, record);
		if (relName == null) {
			/* Warning's logged in getRelationshipName. */
			return false;
		}
		parentInfo.addRelatedRecord(relName, childInfo);
		return true;
	}

	private INmeBatchMasterRecord getRecordById(Collection<INmeBatchRecordBase> records, Long id) {
		// Only master records qualify; the first match in list order wins when the same id was
		// returned more than once.
		final Optional<INmeBatchMasterRecord> res = records.stream()
				.filter(r -> r instanceof INmeBatchMasterRecord && r.getId() == id)
				.map(r -> (INmeBatchMasterRecord)r)
				.findFirst();
		// A missing parent is logged and null is returned, which getRelationshipName then treats
		// as no relationship.
		if (!res.isPresent()) {
			logger.messageId(String.format("A record with ID %d wasn't found among result records", id)).warn();
		}
		return res.orElse(null);
	}

	/**
	 * Looks for relationship name between given parent and child.
	 */
	private String getRelationshipName(INmeBatchMasterRecord parentRecord, INmeBatchMasterRecord childRecord) {
		// Either record may be null when lookups above failed; that yields null without logging
		// here.
		if (parentRecord == null || childRecord == null) {
			return null;
		}
		// Entities are compared by identity; the first relationship of the parent entity whose
		// child is the child record's entity provides the name.
		Optional<String> relName = parentRecord.getEntity().getRelationships().stream()
				.filter(rel -> rel.getChild() == childRecord.getEntity())
				.map(INmeRelationshipBase::getName)
				.findFirst();
		if (!relName.isPresent()) {
			logger.messageId(String.format("No relationships found between the parent %s and the child %s",
					parentRecord.getEntity().getName(), childRecord.getEntity().getName())).warn();
		}
		return relName.orElse(null);
	}

	/**
	 * Instance records use the dedicated constructor; master and any other record kinds use the
	 * general one.
	 */
	public ProcessedRecordInfo getProcessedRecordInfo(INmeBatchRecordBase record) {
		if (record instanceof INmeBatchInstanceRecord) {
			return new ProcessedRecordInfo((INmeBatchInstanceRecord) record);
		}
		return new ProcessedRecordInfo(record);
	}

	/**
	 * Keys each matching of the instance entity by its name; Collectors.toMap throws
	 * IllegalStateException if two matchings share a name.
	 */
	private Map<String, INmeMatchingColumns> getMatchingColumns(final INmeInstanceEntity instanceEntity) {
		return Arrays.stream(instanceEntity.getMatchings()).collect(Collectors.toMap(INmeMatchingDefinition::getName, mc -> mc));
	}

	/**
	 * Keys each matching by its master id column, which is how callers name a matching in merge
	 * requests; duplicate columns make toMap throw.
	 */
	private Map<String, INmeMatchingColumns> getMid2matchingColumnsMap(final INmeInstanceEntity instanceEntity) {
		return Arrays.stream(instanceEntity.getMatchings()).collect(Collectors.toMap(INmeMatchingDefinition::getMasterIdColumn, mc -> mc));
	}

	/**
	 * Returns a new list, so callers iterate a copy of the entity's master entities.
	 */
	private Collection<INmeMasterEntity> getMasterEntitiesFromInstanceEntity(final INmeInstanceEntity instanceEntity) {
		return new ArrayList<>(instanceEntity.getMasterEntities());
	}

	/**
	 * Queues a merge of one instance record into existing groups; keys of targetMasterIds are
	 * master id column names and values the target master ids, one per matching to change.
	 */
	@Override
	public INmeSteward addManualMergeInstance(long id, Map<String, Long> targetMasterIds, INmeInstanceEntity instanceEntity) {
		this.operations.add(() -> Collections.singletonList(manualMergeInstance(id, targetMasterIds, instanceEntity)));
		return this;
	}

	/**
	 * Each entry is applied in map iteration order; an unknown column or a missing target id
	 * throws and aborts the whole run.
	 */
	private INmeBatchInstanceRecord manualMergeInstance(long id, Map<String, Long> targetMasterIds, INmeInstanceEntity instanceEntity) throws NmeException {
		// Fails fast with IllegalArgumentException when the entity has no match action.
		checkMatching(instanceEntity);
		INmeBatchInstanceRecord record = findInstanceRecord(id, instanceEntity);
		// For each matching the record's master id is overridden and the proposals that reference
		// the record are rewritten to the new group.
		for (Entry<String, Long> mid : targetMasterIds.entrySet()) {
			INmeMatchingColumns matching = findMatching(mid.getKey(), instanceEntity);
			overrideMatchId(record, matching, mid.getValue(), "mergeInstance", instanceEntity);
			updateMatchProposalsByMerge(record, matching, mid.getValue(), instanceEntity);
		}
		// Registered once under the shared MATCHING key, whichever matchings changed.
		addRecord(record, MATCH_COLUMNS);
		return record;
	}

	/**
	 * A null match action is the only case rejected; any entity with one passes.
	 */
	private void checkMatching(INmeInstanceEntity instanceEntity) {
		if (instanceEntity.getMatchAction() == null) {
			throw new IllegalArgumentException("InstanceEntity " + instanceEntity.getName() +
					" does not have any matching -> does not support manual match.");
		}
	}

	/**
	 * Internal method for adding {@link INmeBatchMasterRecord} to the output with checks if it's known etc.
	 */
	private void addMasterRecord(INmeBatchMasterRecord record, Collection<String> changedColumns) throws NmeException {
		// The detector for an entity is created on first use and reused for later records of the
		// same entity in this run.
		if (this.output.getKnownRecordColumns(record.getEntity()) == null) {
			this.output.addKnownRecordColumnsDuplicator(this.transaction.createDuplicateDetector(), record.getEntity());
		}

		// Keys look like "party:12:eng_active" for entity party, id 12 and column eng_active; the
		// detector of that entity receives one key per changed column.
		final String recordKey = record.getEntity().getName() + ":" + record.getId();
		for (String colName : changedColumns) {
			final String changedKey = recordKey + ":" + colName;
			this.output.addKnownRecordColumns(changedKey, record.getEntity());
		}

		// Unlike the addRecord overloads this registers the record even when it is not dirty.
		this.output.addKnownMasterRecord(record);
	}

	/**
	 * Internal method for adding {@link INmeBatchMasterRecord} to the output with checks if it's known etc.
	 */
	private void addRecord(INmeBatchMasterRecord record, Collection<String> changedColumns) throws NmeException {
		// Records that report no change are neither registered nor given column keys, so they are
		// not written in update.
		if (!record.isDirty()) {
			return;
		}

		if (this.output.getKnownRecordColumns(record.getEntity()) == null) {
			this.output.addKnownRecordColumnsDuplicator(this.transaction.createDuplicateDetector(), record.getEntity());
		}

		// Keys here are "id:column", e.g. "12:MATCHING", without the entity name, which differs
		// from addMasterRecord's format.
		for (String colName : changedColumns) {
			final String changedKey = record.getId() + ":" + colName;
			this.output.addKnownRecordColumns(changedKey, record.getEntity());
		}

		this.output.addKnownMasterRecord(record);
	}

	/**
	 * Internal method for adding {@link INmeBatchInstanceRecord} to the output with checks if it's known etc.
	 */
	private void addRecord(INmeBatchInstanceRecord record, Collection<String> changedColumns) throws NmeException {
		// A clean instance record is skipped entirely.
		if (!record.isDirty()) {
			return;
		}

		if (this.output.getKnownRecordColumns(record.getEntity()) == null) {
			this.output.addKnownRecordColumnsDuplicator(this.transaction.createDuplicateDetector(), record.getEntity());
		}

		for (String colName : changedColumns) {
			final String changedKey = record.getId() + ":" + colName;
			this.output.addKnownRecordColumns(changedKey, record.getEntity());
		}

		// Stored by entity and id, so a later lookup in this run returns this same object with its
		// changes.
		this.output.addKnownInstanceRecord(record);
	}

	/**
	 * Prefers the copy changed earlier in this run so consecutive operations build on each other;
	 * otherwise loads the existing record and throws IllegalArgumentException if none exists.
	 */
	private INmeBatchInstanceRecord findInstanceRecord(long id, INmeInstanceEntity entity) throws NmeException {
		// Both the entity map and the id entry must be present before the known copy is used.
		if (this.output.getKnownInstanceRecords(entity) != null && this.output.getKnownInstanceRecords(entity).get(id) != null) {
			INmeBatchInstanceRecord rec = this.output.getKnownInstanceRecords(entity).get(id);
			if (rec != null) {
				return rec;
			}
		}
		// Only existing records are searched; the exception message names the entity and the id.
		return transaction.getInstanceAccessor(entity).findRecord(id, SearchScope.EXISTING)
				.orElseThrow(() -> new IllegalArgumentException(MessageFormat.format(
						"Record of type {0} with id {1} does not exist", entity.getName(), id)));
	}

	/**
	 * Throws IllegalArgumentException when the entity has no matching with this master id column.
	 */
	private INmeMatchingColumns findMatching(String masterIdColumn, final INmeInstanceEntity instanceEntity) {
		INmeMatchingColumns mc = getMid2matchingColumnsMap(instanceEntity).get(masterIdColumn);
		if (mc == null) {
			throw new IllegalArgumentException(MessageFormat.format("InstanceType {0} has no masterIdColumn {1}",
					instanceEntity.getName(), masterIdColumn));
		}
		return mc;
	}

	/**
	 * Moves the record into the group with the given master id for one matching, keeping the
	 * target group's isolation flag and rewriting the match info columns.
	 */
	private void overrideMatchId(INmeBatchInstanceRecord record, INmeMatchingColumns matching, long masterId, String operatioName, INmeInstanceEntity instanceEntity) throws NmeException {
		Map<String, Object> search = new HashMap<>();
		search.put(matching.getMasterIdColumn(), masterId);
		// Looks for instance records already in the target group; their presence is what proves
		// the target id exists.
		INmeDisposableIterable<INmeBatchInstanceRecord> targetRecs = transaction.getInstanceAccessor(instanceEntity)
				.findRecords(search, SearchScope.EXISTING);
		try {
			Iterator<INmeBatchInstanceRecord> iterator = targetRecs.iterator();
			// Only the first member is read; the code takes all members of a group to share one
			// isolation flag value.
			if (iterator.hasNext()) {
				INmeBatchInstanceRecord firstTargetRec = iterator.next();
				// take over the isolation flag of the target group
				record.setValue(matching.getIsolateFlagColumn(), firstTargetRec.getValue(matching.getIsolateFlagColumn()));
			} else {
				// An empty group is accepted only when an authored master record with that id
				// exists, in this run's output or in storage.
				INmeBatchMasterRecord targetAuthoredMasterRec = findAuthoredMaster(masterId, instanceEntity);
				if (targetAuthoredMasterRec == null) {
					throw new IllegalArgumentException(MessageFormat.format(
							"Given master id {0} does not exist", masterId));
				}
			}
			// The override is set after the existence checks, so a missing target leaves the
			// record's master id untouched.
			record.setOverride(matching.getMasterIdColumn(), masterId);
			overrideMatchInfo(record, matching, operatioName);
		} finally {
			targetRecs.dispose();
		}
	}

	/**
	 * Checks each master entity of the instance entity in turn; the first hit wins.
	 */
	private INmeBatchMasterRecord findAuthoredMaster(long masterId, final INmeInstanceEntity instanceEntity) throws NmeException {
		// An output copy is returned without the authored check applied to stored records below.
		for (INmeMasterEntity masterEntity : getMasterEntitiesFromInstanceEntity(instanceEntity)){
			Map<Long, INmeBatchMasterRecord> knownMasterRecords = this.output.getKnownMasterRecords(masterEntity);
			if (knownMasterRecords != null && knownMasterRecords.get(masterId) != null) {
				return knownMasterRecords.get(masterId);
			}
			INmeBatchMasterAccessor masterAccessor = this.transaction.getMasterAccessor(masterEntity);
			Optional<INmeBatchMasterRecord> rec = masterAccessor.findRecord(masterId, SearchScope.EXISTING);
			// A stored record counts only if getNature() is true, which the other methods here
			// treat as authored.
			if (rec.isPresent() && rec.get().getNature())
				return rec.get();
		}
		return null;
	}

	/**
	 * Rewrites the match info columns of one matching to mark the group change as manual.
	 */
	private void overrideMatchInfo(INmeBatchInstanceRecord record, INmeMatchingColumns mc, String operatioName) {
		Object oldMid = record.getOldValue(mc.getMasterIdColumn());
		Object mid = record.getValue(mc.getMasterIdColumn());
		// message in the format "manual <operation> <old master id>><new master id>"
		String message = MessageFormat.format("manual {0} {1}>{2}", operatioName, String.valueOf(oldMid), String.valueOf(mid));
		record.setOverride(mc.getMatchRuleNameColumn(), message);
		// Quality zero marks the assignment as not produced by a matching rule.
		record.setOverride(mc.getMatchQualityColumn(), BigDecimal.ZERO);
		// reset related master id
		record.setOverride(mc.getMatchRelatedIdColumn(), null);
	}

	/**
	 * Updates proposals on both sides of each pair: those where the record is the proposing side,
	 * then those where it is the proposed side.
	 */
	private void updateMatchProposalsByMerge(INmeBatchInstanceRecord record, INmeMatchingColumns matching, long masterId, final INmeInstanceEntity instanceEntity) throws NmeException {
		// If the related group is the new group, the pair now sits in one group and the proposal
		// is deleted; otherwise its master_id follows the record to the new group.
		processMatchProposals(matching, ImmutableMap.of("record_id", record.getId()), proposal -> {
			if ((Long) proposal.getValue("related_master_id") == masterId) {
				// the two records got into the same group -> delete that proposal
				proposal.delete();
			} else {
				proposal.setValue("master_id", masterId);
			}
		}, instanceEntity);
		// Mirror case: compares the proposal's master_id with the new group and rewrites
		// related_master_id when they differ.
		processMatchProposals(matching, ImmutableMap.of("related_record_id", record.getId()), proposal -> {
			if ((Long) proposal.getValue("master_id") == masterId) {
				// the two records got into the same group -> delete that proposal
				proposal.delete();
			} else {
				proposal.setValue("related_master_id", masterId);
			}
		}, instanceEntity);
	}

	/**
	 * Finds proposals matching the search, swaps in any copy already changed this run, applies the
	 * processor and registers the result for writing.
	 */
	private void processMatchProposals(INmeMatchingColumns matching, Map<String, Object> search, Consumer<INmeBatchMatchProposalRecord> processor, final INmeInstanceEntity instanceEntity) throws NmeException {
		// Entities without a proposal entity for this matching make the method a no-op.
		INmeMatchProposalEntity mpType = instanceEntity.getMatchProposalEntity(matching);

		if (mpType == null) {
			// no match proposal entity for this matching
			return;
		}

		INmeBatchMatchProposalAccessor mpAcc = transaction.getMatchProposalAccessor(mpType);
		// Only existing proposals are searched; proposals created in this run are not found here.
		INmeDisposableIterable<INmeBatchMatchProposalRecord> mpRecords = mpAcc.findRecords(search, SearchScope.EXISTING);
		try {
			for (INmeBatchMatchProposalRecord loadedRec : mpRecords) {
				// Using the known copy keeps edits from an earlier operation, e.g. a merge
				// followed by another merge touching the same proposal.
				INmeBatchMatchProposalRecord mpRec = findKnownProposal(loadedRec);
				processor.accept(mpRec);
				// Registered even when the processor deleted it, so the deletion reaches the
				// writer in update.
				this.output.addKnownProposal(mpRec, instanceEntity);
			}
		} finally {
			// Disposed in finally so the iterable is released even when the processor throws.
			DisposableHolder.safeDispose(mpRecords);
		}
	}

	/**
	 * Returns the copy of the proposal already changed in this batch, or the given one.
	 */
	private INmeBatchMatchProposalRecord findKnownProposal(INmeBatchMatchProposalRecord mpRec) {
		// Scans the known proposals of every instance entity; a hit needs both the same id and the
		// same proposal entity object.
		for (Map<Long, INmeBatchMatchProposalRecord> known : this.output.getKnownProposalRecords().values()) {
			INmeBatchMatchProposalRecord rec = known.get(mpRec.getId());
			// Ids are only unique within an entity, hence the entity identity check.
			if (rec != null && rec.getEntity() == mpRec.getEntity()) {
				return rec;
			}
		}
		return mpRec;
	}

	/**
	 * Queues a merge of the master groups in ids into the group targetMasterId of the same master
	 * entity.
	 */
	@Override
	public INmeSteward addManualMergeMaster(Collection<Long> ids, long targetMasterId, INmeMasterEntity entity) {
		this.operations.add(() -> manualMergeMaster(ids, targetMasterId, entity));
		return this;
	}

	/**
	 * Returns every instance record moved and every authored master record deleted, in processing
	 * order.
	 */
	private Collection<? extends INmeBatchRecordBase> manualMergeMaster(Collection<Long> ids, long targetMasterId, INmeMasterEntity entity) throws NmeException {
		// The target must exist in storage; otherwise NmeException is thrown before any merge
		// starts.
		INmeBatchMasterRecord targetRecord = getRecord(targetMasterId, entity);
		Collection<INmeBatchRecordBase> result = new ArrayList<>();
		// With consolidation, groups are formed by instance records and merging moves them;
		// without it, only authored records can be merged and they are deleted.
		boolean consolidation = entity.getMasterType().hasConsolidation();
		INmeInstanceEntity instanceEntity = consolidation ? entity.getConsolidation().getCorrespondingInstanceEntity() : null;
		String masterIdColumn = consolidation ? entity.getConsolidation().getMatching().getMasterIdColumn() : null;
		INmeMatchingColumns matching = consolidation ? findMatching(masterIdColumn, instanceEntity) : null;

		// Each source id is checked and merged on its own; a failure on a later id leaves earlier
		// merges in this run's output, but the exception still aborts execute.
		for (Long id : ids) {
			INmeBatchMasterRecord recordToMove = getRecord(id, entity);
			// Rejects moving an authored record into a non-authored target.
			checkAuthoredMergeToAuthored(targetRecord, recordToMove);

			// move the instance records of the merged group to the target group
			if (consolidation) {
				// Members of the source group, using run-local copies where known.
				final List<INmeBatchInstanceRecord> records = findInstanceRecords(masterIdColumn, id, instanceEntity);

				// A group without instance records exists only as a master record, so that record
				// is deleted instead.
				if (records.isEmpty()) {
					// no instance records -> merge the authored record
					mergeAuthoredRecords(targetRecord, result, recordToMove);
				}

				// Each member gets the target id, its proposals are rewritten and it is registered
				// under the MATCHING key.
				for (INmeBatchInstanceRecord record : records) {
					overrideMatchId(record, matching, targetMasterId, "mergeMaster", instanceEntity);
					updateMatchProposalsByMerge(record, matching, targetMasterId, instanceEntity);
					addRecord(record, MATCH_COLUMNS);
					result.add(record);
				}
			} else {
				mergeAuthoredRecords(targetRecord, result, recordToMove);
			}
		}
		return result;
	}

	private void checkAuthoredMergeToAuthored(INmeBatchMasterRecord targetRecord, INmeBatchMasterRecord recordToMove) {
		// Only authored into non-authored is refused; the three other combinations pass.
		if (recordToMove.getNature() && !targetRecord.getNature()) {
			/* authored records cannot be merged to not authored ones. */
			throw new IllegalArgumentException(MessageFormat.format(
					"Authored master record {0} cannot be merged to not authored master record {1}",
					recordToMove, targetRecord));

		}
	}

	/**
	 * Deletes an authored source record, adds it to the result collection and moves its eligible
	 * children to the target.
	 */
	private void mergeAuthoredRecords(INmeBatchMasterRecord targetRecord, Collection<INmeBatchRecordBase> output, INmeBatchMasterRecord recordToMove) throws NmeException {
		// A non-authored record with no instance records cannot be removed this way, so it throws.
		if (recordToMove.getNature()) {
			recordToMove.delete();
			addRecord(recordToMove, Collections.emptyList());
			// Children follow the target only if the target is authored; otherwise 0 is passed as
			// their new parent id.
			updateRelatedAuthoredRecordForMerge(recordToMove, targetRecord.getNature() ? targetRecord.getId() : 0L);
			output.add(recordToMove);
		} else {
			throw new IllegalArgumentException(MessageFormat.format(
					"Record with id {0} cannot be delete during master matching operation.", recordToMove.getId()));
		}
	}

	/**
	 * Reads storage directly, ignoring run-local copies, and throws NmeException when the record
	 * is missing.
	 */
	private INmeBatchMasterRecord getRecord(long targetMasterId, INmeMasterEntity entity) throws NmeException {
		INmeBatchMasterAccessor masterAccessor = transaction.getMasterAccessor(entity);
		Optional<INmeBatchMasterRecord> rec = masterAccessor.findRecord(targetMasterId, SearchScope.EXISTING);
		if (rec.isEmpty()) {
			throw new NmeException(MessageFormat
					.format("Target master record with id {0} does not exist on entity {1}.",
							targetMasterId, entity.getName()));
		}
		return rec.get();
	}

	/**
	 * Moves related authored records, whose relationship behavior on authored parent delete allows following
	 * the survivor, to the target master record.
	 *
	 * @param record parent record being deleted
	 * @param targetMasterId ID of target master record survived mergeMaster operation (0 if it is not authored)
	 */
	private void updateRelatedAuthoredRecordForMerge(INmeBatchMasterRecord record, long targetMasterId) throws NmeException {
		// Only relationships where this record's entity is the parent and the behaviour on
		// authored parent delete allows following the survivor are processed.
		for (INmeMasterRelationship relationship : record.getEntity().getRelatedRecordResolver().getParentRelationship()) {
			if (relationship.getRelatedRecordBehavior().onAuthoredParentDelete().canFollowSurvivor()) {
				for (INmeBatchMasterRecord relatedRecord : getRelatedRecords(record, relationship)) {
					// Only authored children that are not combined are re-parented; combined ones
					// keep their key.
					if (relatedRecord.getNature() && !relatedRecord.isCombine()) {
						String childKeyColumn = relationship.getChildKeyColumn();
						// Example: merging authored 5 into authored 9 changes a child's key column
						// from 5 to 9, registered as a change of that one column.
						relatedRecord.setValue(childKeyColumn, targetMasterId);
						addMasterRecord(relatedRecord, Collections.singleton(childKeyColumn));
					}
				}
			}
		}
	}

	/**
	 * Queues splitting the listed instance records into new groups, one new group per given
	 * matching.
	 */
	@Override
	public INmeSteward addManualSplit(Collection<Long> idList, List<INmeMatchingColumns> matchings, INmeInstanceEntity entity) {
		this.operations.add(() -> manualSplit(idList, matchings, entity));
		return this;
	}

	/**
	 * Validation runs before any id is drawn, so an invalid matching consumes no ids.
	 */
	private Collection<? extends INmeBatchRecordBase> manualSplit(Collection<Long> idList, List<INmeMatchingColumns> matchings, final INmeInstanceEntity instanceEntity) throws NmeException {
		checkMatching(instanceEntity);
		List<INmeBatchInstanceRecord> records = new ArrayList<>();
		validateMatchings(matchings, instanceEntity);
		// One id per matching is drawn once for the whole call, so all records in idList land
		// together in the same new group per matching.
		long[] masterIds = createMasterIds(matchings, instanceEntity);
		// Example: ids [7, 8] with matchings [m] and new id 500 give both records master id 500
		// for m.
		for (Number id : idList) {
			INmeBatchInstanceRecord record = splitRecord(id.longValue(), masterIds, matchings, instanceEntity);
			records.add(record);
		}
		return records;
	}

	/**
	 * The first argument is passed to findInstanceRecord as the record id; masterIds[i] belongs to
	 * matchings.get(i).
	 */
	private INmeBatchInstanceRecord splitRecord(long masterId, long[] masterIds, List<INmeMatchingColumns> matchings, final INmeInstanceEntity instanceEntity) throws NmeException {
		INmeBatchInstanceRecord record = findInstanceRecord(masterId, instanceEntity);

		// Unlike a merge, no target check is needed since the ids are fresh.
		for (int i = 0; i < masterIds.length; i++) {
			INmeMatchingColumns matching = matchings.get(i);
			record.setOverride(matching.getMasterIdColumn(), masterIds[i]);
			overrideMatchInfo(record, matching, "split");
			updateMatchProposalsBySplit(record, matching, masterIds[i], instanceEntity);
		}
		addRecord(record, MATCH_COLUMNS);
		return record;
	}

	/**
	 * Every proposal of the record is repointed; none is deleted because a fresh group cannot
	 * already contain the related record.
	 */
	private void updateMatchProposalsBySplit(INmeBatchInstanceRecord record, INmeMatchingColumns matching, long newMasterId, final INmeInstanceEntity instanceEntity) throws NmeException {
		// Proposals where the record proposes get the new master_id; the next line handles those
		// where it is the related side.
		processMatchProposals(matching, ImmutableMap.of("record_id", record.getId()), t -> t.setValue("master_id", newMasterId), instanceEntity);
		processMatchProposals(matching, ImmutableMap.of("related_record_id", record.getId()), t -> t.setValue("related_master_id", newMasterId), instanceEntity);
	}

	/**
	 * Uses the next id of the master entity grouped by the matching's master id column, or the next id
	 * of the transaction if there is no such master entity.
	 */
	private long[] createMasterIds(List<INmeMatchingColumns> matchings, final INmeInstanceEntity instanceEntity) throws NmeException {
		// Maps each consolidation grouping column to its master entity so a matching's master id
		// column can be tied to one.
		final Map<String, INmeMasterEntity> masterEntities = new HashMap<>();
		for (INmeMasterEntity masterEntity : instanceEntity.getMasterEntities()) {
			if (masterEntity.getConsolidation() != null) {
				masterEntities.put(masterEntity.getConsolidation().getGroupingColumn(), masterEntity);
			}
		}
		long[] masterIds = new long[matchings.size()];
		// A matching whose master id column is a grouping column draws from that master entity's
		// sequence; any other draws from the transaction-wide sequence.
		for (int i = 0; i < matchings.size(); i++) {
			final INmeMasterEntity masterEntity = masterEntities.get(matchings.get(i).getMasterIdColumn());
			if (masterEntity != null) {
				masterIds[i] = this.transaction.getMasterAccessor(masterEntity).nextId();
			} else {
				masterIds[i] = this.transaction.nextId();
			}
		}
		return masterIds;
	}

	/**
	 * Queues flagging the listed instance records for rematching on the given matchings.
	 */
	@Override
	public INmeSteward addManualRematchInstance(Collection<Long> idList, Collection<INmeMatchingColumns> matchingNames, INmeInstanceEntity entity) {
		this.operations.add(() -> manualRematchInstance(idList, matchingNames, entity));
		return this;
	}

	/**
	 * Queues rematching every instance record of one consolidated master group.
	 */
	@Override
	public INmeSteward addManualRematchMaster(long masterId, INmeMasterEntity entity) {
		this.operations.add(() -> manualRematchMaster(masterId, entity));
		return this;
	}

	/**
	 * A given matching must exist on the entity under its name and be equal to the entity's own
	 * definition, otherwise IllegalArgumentException is thrown.
	 */
	private void validateMatchings(Collection<INmeMatchingColumns> matchings, INmeInstanceEntity entity) {
		Map<String, INmeMatchingColumns> matchingColumns = getMatchingColumns(entity);
		for (INmeMatchingColumns m: matchings) {
			INmeMatchingColumns mm = matchingColumns.get(m.getName());
			if (mm == null || !mm.equals(m)) {
				throw new IllegalArgumentException("Unknown (or wrong) matching " + m.getName() + " for type " + entity);
			}
		}
	}

	/**
	 * Rematches the group on the consolidation matching only, one record at a time through
	 * manualRematchInstance.
	 */
	private Collection<INmeBatchInstanceRecord> manualRematchMaster(long masterId, INmeMasterEntity entity) throws NmeException {
		// Master entities without consolidation have no instance group to rematch and throw
		// NmeException.
		if (!entity.getMasterType().hasConsolidation()) {
			throw new NmeException("There is no consolidation on master entity " + masterId + " - unable to rematch.");
		}
		INmeInstanceEntity instanceEntity = entity.getConsolidation().getCorrespondingInstanceEntity();
		String masterIdColumn = entity.getConsolidation().getMatching().getMasterIdColumn();
		INmeMatchingColumns matching = findMatching(masterIdColumn, instanceEntity);

		// Group members with run-local copies preferred; an empty group yields an empty result.
		List<INmeBatchInstanceRecord> recs = findInstanceRecords(masterIdColumn, masterId, instanceEntity);
		List<INmeBatchInstanceRecord> result = new LinkedList<>();
		for (INmeBatchInstanceRecord record : recs) {
			Collection<INmeBatchInstanceRecord> instanceRecords = manualRematchInstance(
					Arrays.asList(record.getId()), Arrays.asList(matching), instanceEntity);
			result.addAll(instanceRecords);
		}

		return result;
	}

	/**
	 * Marks each listed record for rematch on the chosen matchings and registers it under the
	 * MATCHING key.
	 */
	private Collection<INmeBatchInstanceRecord> manualRematchInstance(Collection<Long> idList, Collection<INmeMatchingColumns> matchings, INmeInstanceEntity entity) throws NmeException {
		checkMatching(entity);
		validateMatchings(matchings, entity);
		// The flag array is aligned with the order of entity.getMatchings().
		final int matchingCount = entity.getMatchings().length;
		boolean[] rematchFlags = new boolean[matchingCount];
		int index = 0;
		// Example: entity matchings [a, b, c] and requested [c] give flags [false, false, true];
		// membership uses equals.
		for (INmeMatchingColumns matching : entity.getMatchings()) {
			if (matchings.contains(matching)) {
				rematchFlags[index] = true;
			}
			index++;
		}
		List<INmeBatchInstanceRecord> allRecords = new ArrayList<>();
		// Each id is resolved separately; a missing id throws IllegalArgumentException and stops
		// the run.
		for (Long id : idList) {
			INmeBatchInstanceRecord record = findInstanceRecord(id, entity);
			// The flags are only recorded on the record here; no proposals or master ids change.
			record.markForRematch(rematchFlags);
			addRecord(record, MATCH_COLUMNS);
			allRecords.add(record);
		}
		return allRecords;
	}

	/**
	 * Queues isolating every group that contains one of the listed records, for each given
	 * matching.
	 */
	@Override
	public INmeSteward addManualIsolateGroup(Collection<Long> idList, Collection<INmeMatchingColumns> matchings, INmeInstanceEntity entity) {
		this.operations.add(() -> isolateUnisolate(idList, matchings, true, entity));
		return this;
	}

	/**
	 * @param isolateFlag <code>true</code> == isolate, <code>false</code> == unisolate
	 */
	private Collection<INmeBatchInstanceRecord> isolateUnisolate(Collection<Long> idList, Collection<INmeMatchingColumns> matchings,
			boolean isolateFlag, final INmeInstanceEntity instanceEntity) throws NmeException {
		// Loads all requested records into a list first, disposing the iterable before any record
		// is changed.
		checkMatching(instanceEntity);
		Collection<INmeBatchInstanceRecord> instanceRecords = new ArrayList<>();
		// To avoid weird behaviour of editing records in iterator
		final INmeDisposableIterable<INmeBatchInstanceRecord> iterable = transaction.getInstanceAccessor(instanceEntity).findInstanceRecordsByIds(
				idList, SearchScope.EXISTING, null, null);
		try {
			for (INmeBatchInstanceRecord record : iterable) {
				instanceRecords.add(record);
			}
		} finally {
			DisposableHolder.safeDispose(iterable);
		}
		HashMap<Long, INmeBatchInstanceRecord> allRecords = new HashMap<>();
		// Isolation acts on whole groups: for each matching the distinct master ids of the listed
		// records are collected and every member of those groups is flagged.
		for (INmeMatchingColumns matching : matchings) {
			String masterIdColumn = matching.getMasterIdColumn();
			HashSet<Long> masterIds = new HashSet<>();

			// The set removes duplicates when several listed records share a group.
			for (INmeBatchInstanceRecord instanceRecord : instanceRecords) {
				masterIds.add((Long) instanceRecord.getValue(masterIdColumn));
			}

			// Example: records 1 and 2 in group 40, record 3 in group 41 give groups {40, 41}; all
			// members of both are flagged.
			for (Long masterId : masterIds) {
				List<INmeBatchInstanceRecord> records = findInstanceRecords(masterIdColumn, masterId, instanceEntity);
				for (INmeBatchInstanceRecord record : records) {
					long id = record.getId();
					// A record already flagged for an earlier matching is reused so that both flag
					// changes accumulate on one object.
					if (allRecords.containsKey(id)) {
						allRecords.get(id).setValue(matching.getIsolateFlagColumn(), isolateFlag);
						addRecord(allRecords.get(id), Collections.singleton(matching.getIsolateFlagColumn()));
					} else {
						record.setValue(matching.getIsolateFlagColumn(), isolateFlag);
						addRecord(record, Collections.singleton(matching.getIsolateFlagColumn()));
						allRecords.put(id, record);
					}
				}
			}
		}
		// Each record appears once, however many matchings flagged it.
		return allRecords.values();
	}

	/**
	 * Returns all existing records whose master id column equals masterId, substituting copies
	 * already changed in this run.
	 */
	private List<INmeBatchInstanceRecord> findInstanceRecords(String masterIdColumn, long masterId, final INmeInstanceEntity instanceEntity)
			throws NmeException {
		Map<String, Object> search = new HashMap<>();
		search.put(masterIdColumn, masterId);
		List<INmeBatchInstanceRecord> records = new ArrayList<>();
		// SMALL is a size hint for the search; the results are still read fully into the list.
		INmeDisposableIterable<INmeBatchInstanceRecord> recs = transaction.getInstanceAccessor(
				instanceEntity).findRecords(search, SearchScope.EXISTING, ExpectedDataSize.SMALL);
		try {
			for (INmeBatchInstanceRecord rec : recs) {
				// Swapping in the known copy keeps earlier changes and makes the same object be
				// registered again.
				if (this.output.getKnownInstanceRecords(instanceEntity) != null
						&& this.output.getKnownInstanceRecords(instanceEntity).get(rec.getId()) != null) {
					rec = this.output.getKnownInstanceRecords(instanceEntity).get(rec.getId());
				}
				records.add(rec);
			}
		} finally {
			recs.dispose();
		}
		return records;
	}

	/**
	 * Queues clearing the isolation flag on whole groups, with the same group expansion as
	 * isolating.
	 */
	@Override
	public INmeSteward addManualUnIsolateGroup(Collection<Long> idList, Collection<INmeMatchingColumns> matchings, INmeInstanceEntity entity) {
		this.operations.add(() -> isolateUnisolate(idList, matchings, false, entity));
		return this;
	}

	/**
	 * Queues setting override values on one instance or master record; the entity type is checked
	 * only when the operation runs.
	 */
	@Override
	public INmeSteward addSetOverride(long id, Collection<NmeOverrideColumnValue> overrides, INmeEntityBase entity) {
		this.operations.add(() -> Collections.singletonList(setOverride(id, overrides, entity)));
		return this;
	}

	private INmeBatchRecordBase setOverride(long id, Collection<NmeOverrideColumnValue> overrides, INmeEntityBase entity) throws NmeException {
		// Instance records accept overrides on any directly overridable column.
		if (entity instanceof INmeInstanceEntity) {
			INmeBatchInstanceRecord record = findInstanceRecord(id, (INmeInstanceEntity) entity);
			final Collection<String> changedColumns = new ArrayList<>(overrides.size());
			for (NmeOverrideColumnValue override : overrides) {
				final String columnName = override.getColumn().getName();
				// The check runs per column; the record is registered in the output only after
				// every column passed.
				checkIfColumnsIsDirectlyOverridable(record.getEntity(), columnName);
				record.setOverride(columnName, override.getOverrideValue());
				changedColumns.add(columnName);
			}
			addRecord(record, changedColumns);
			return record;
		} else if (entity instanceof INmeMasterEntity) {
			// Master records must not be authored, since authored records are edited through
			// editMasterRecord instead.
			INmeBatchMasterRecord record = findMasterRecord(id, (INmeMasterEntity) entity);
			checkRecordNotAuthored(record);
			final Collection<String> changedColumns = new ArrayList<>(overrides.size());
			for (NmeOverrideColumnValue override : overrides) {
				final String columnName = override.getColumn().getName();
				checkIfColumnsIsDirectlyOverridable(record.getEntity(), columnName);
				record.setOverride(columnName, override.getOverrideValue());
				changedColumns.add(columnName);
			}
			// Master records are registered through addMasterRecord, which keys changes with the
			// entity name and skips the dirty check.
			addMasterRecord(record, changedColumns);
			return record;
		} else {
			// Entities that are neither instance nor master entities are rejected.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Throws NmeException when getNature() reports the record as authored.
	 */
	private void checkRecordNotAuthored(INmeBatchMasterRecord record)
			throws NmeException {
		if (record.getNature()) {
			throw new NmeException("Cannot override record with id " + record.getId() + ". Record is authored.");
		}
	}

	/**
	 * Returns the run-local copy when known; otherwise searches storage by the "id" column and
	 * takes the first hit.
	 */
	private INmeBatchMasterRecord findMasterRecord(long masterId, final INmeMasterEntity masterEntity) throws NmeException {
		INmeBatchMasterRecord rec;
		// No known records for this entity yet, so storage is searched.
		if (this.output.getKnownMasterRecords(masterEntity) == null) {
			rec = null;
		} else {
			rec = this.output.getKnownMasterRecords(masterEntity).get(masterId);
			if (rec != null) {
				return rec;
			}
		}
		// Only existing records are searched.
		Map<String, Object> search = new HashMap<>();
		search.put("id", masterId);
		INmeDisposableIterable<INmeBatchMasterRecord> recs = transaction.getMasterAccessor(masterEntity).findRecords(search, SearchScope.EXISTING);
		try {
			Iterator<INmeBatchMasterRecord> iterator = recs.iterator();
			if (iterator.hasNext()) {
				rec = iterator.next();
			}
		} finally {
			recs.dispose();
		}
		// A missing record throws IllegalArgumentException with entity name and id.
		if (rec == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Record of type {0} with id {1} does not exist", masterEntity.getName(), masterId));
		}
		return rec;
	}

	/**
	 * Instance variant: throws NmeException naming the column and entity when the column cannot be
	 * overridden directly.
	 */
	private void checkIfColumnsIsDirectlyOverridable(INmeInstanceEntity type, String columnName) throws NmeException {
		if (!type.isColumnDirectlyOverrideable(columnName)) {
			throw new NmeException("This column is not directly overridable: " + columnName + ", type: " + type.getName());
		}
	}

	/**
	 * Master variant: the message also names the entity's view.
	 */
	private void checkIfColumnsIsDirectlyOverridable(INmeMasterEntity type, String columnName) throws NmeException {
		if (!type.isColumnDirectlyOverrideable(columnName)) {
			throw new NmeException("This column is not directly overridable: " + columnName +
					", type: " + type.getName() + ", layer " + type.getView().getName());
		}
	}

	/**
	 * The entity type is checked when queuing, so an unsupported entity throws here; the record
	 * lookup is deferred until execute.
	 */
	@Override
	public INmeSteward addRemoveOverride(long id, Collection<INmeColumnBase> columns, INmeEntityBase entity) {
		// false means every listed column must have an override, or the operation throws.
		if (entity instanceof INmeInstanceEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeOverride(findInstanceRecord(id, (INmeInstanceEntity) entity), columns, false)));
			return this;
		} else if (entity instanceof INmeMasterEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeOverride(findMasterRecord(id, (INmeMasterEntity)entity), columns, false)));
			return this;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Removes overrides from listed columns of a non-authored master record; only columns that
	 * actually had an override are reported as changed.
	 */
	private INmeBatchMasterRecord removeOverride(INmeBatchMasterRecord record, Collection<INmeColumnBase> columns,
			boolean skipWhenNotExist) throws NmeException {
		// Authored records carry no overrides to remove and are rejected.
		checkRecordNotAuthored(record);
		final Collection<String> changedColumns = new ArrayList<>(columns.size());
		for (INmeColumnBase column : columns) {
			final String columnName = column.getName();
			checkIfColumnsIsDirectlyOverridable(record.getEntity(), columnName);
			// With skipWhenNotExist false a missing override throws NmeException; with true the
			// column is silently skipped.
			if (record.getOverride(columnName) != null) {
				record.removeOverride(columnName);
				changedColumns.add(columnName);
			} else if (!skipWhenNotExist) {
				throw new NmeException("Unable to delete override. Override does not exist: " + record.getEntity().getName() + "->" + columnName);
			}
		}
		// Registered even when no column changed, because addMasterRecord does not check
		// dirtiness.
		addMasterRecord(record, changedColumns);
		return record;
	}

	/**
	 * Instance variant; it has no authored check and registers through addRecord, which ignores a
	 * record that ended up unchanged.
	 */
	private INmeBatchInstanceRecord removeOverride(INmeBatchInstanceRecord record,
			Collection<? extends INmeColumnBase> columns, boolean skipWhenNotExist) throws NmeException {
		final Collection<String> changedColumns = new ArrayList<>(columns.size());
		for (INmeColumnBase column : columns) {
			final String columnName = column.getName();
			checkIfColumnsIsDirectlyOverridable(record.getEntity(), columnName);
			if (record.getOverride(columnName) != null) {
				record.removeOverride(columnName);
				changedColumns.add(columnName);
			} else if (!skipWhenNotExist) {
				throw new NmeException("Unable to delete override. Override does not exist: " + record.getEntity().getName() + "->" + columnName);
			}
		}
		addRecord(record, changedColumns);
		return record;
	}

	/**
	 * Queues clearing every directly overridable column of one record; entity type checked when
	 * queuing.
	 */
	@Override
	public INmeSteward addRemoveAllOverrides(long masterId, INmeEntityBase entity) {
		if (entity instanceof INmeInstanceEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeAllOverrides(masterId, (INmeInstanceEntity) entity)));
			return this;
		} else if (entity instanceof INmeMasterEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeAllOverrides(masterId, (INmeMasterEntity)entity)));
			return this;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Uses the entity's override columns filtered to those directly overridable, skipping columns
	 * without an override.
	 */
	private INmeBatchInstanceRecord removeAllOverrides(long id, INmeInstanceEntity instanceEntity) throws NmeException {
		INmeBatchInstanceRecord record = findInstanceRecord(id, instanceEntity);
		final List<NmeOverrideColumn> overrideColumns =
				instanceEntity.getOverrideColumns().stream()
						.filter(column -> instanceEntity.isColumnDirectlyOverrideable(column.getName()))
						.collect(Collectors.toList());

		// TODO(do we want to reset active/delete/combine flags?
		return removeOverride(record, overrideColumns, true);
	}

	/**
	 * Uses all of the master entity's columns filtered to those directly overridable; missing
	 * overrides are skipped, not errors.
	 */
	private INmeBatchMasterRecord removeAllOverrides(long masterId, INmeMasterEntity masterEntity) throws NmeException {
		INmeBatchMasterRecord record = findMasterRecord(masterId, masterEntity);

		// TODO(do we want to reset active/delete/combine flags?
		return removeOverride(record, record.getEntity().getColumns().stream()
				.filter(column -> masterEntity.isColumnDirectlyOverrideable(column.getName()))
				.collect(Collectors.toList()), true);
	}

	/**
	 * Queues forcing the active state of one record; entity type checked when queuing.
	 */
	@Override
	public INmeSteward addSetActiveOverride(long id, boolean overrideValue, INmeEntityBase entity) {
		if (entity instanceof INmeInstanceEntity) {
			this.operations.add(() -> Collections.singletonList(
					setActiveOverride(id, overrideValue, (INmeInstanceEntity) entity)));
			return this;
		} else if (entity instanceof INmeMasterEntity) {
			this.operations.add(() -> Collections.singletonList(
					setActiveOverride(id, overrideValue, (INmeMasterEntity) entity)));
			return this;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Instance variant with no authored check.
	 */
	private INmeBatchInstanceRecord setActiveOverride(long id, boolean overrideValue, INmeInstanceEntity instanceEntity)
			throws NmeException {
		INmeBatchInstanceRecord record = findInstanceRecord(id, instanceEntity);
		record.setActiveOverride(overrideValue);
		// The active flag change is tracked under the key eng_active for duplicate detection.
		addRecord(record, Collections.singletonList("eng_active"));
		return record;
	}

	/**
	 * Master variant; authored records are rejected first.
	 */
	private INmeBatchMasterRecord setActiveOverride(long id, boolean overrideValue, INmeMasterEntity masterEntity)
			throws NmeException {
		INmeBatchMasterRecord record = findMasterRecord(id, masterEntity);
		checkRecordNotAuthored(record);
		record.setActiveOverride(overrideValue);
		addMasterRecord(record, Collections.singletonList("eng_active"));
		return record;
	}

	/**
	 * Queues dropping the active override of one record; entity type checked when queuing.
	 */
	@Override
	public INmeSteward addRemoveActiveOverride(long id, INmeEntityBase entity) {
		if (entity instanceof INmeInstanceEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeActiveOverride(id, (INmeInstanceEntity) entity)));
			return this;
		} else if (entity instanceof INmeMasterEntity) {
			this.operations.add(() -> Collections.singletonList(
					removeActiveOverride(id, (INmeMasterEntity) entity)));
			return this;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Instance variant, registered under eng_active.
	 */
	private INmeBatchInstanceRecord removeActiveOverride(long id, INmeInstanceEntity instanceEntity) throws NmeException {
		INmeBatchInstanceRecord record = findInstanceRecord(id, instanceEntity);
		record.removeActiveOverride();
		addRecord(record, Collections.singletonList("eng_active"));
		return record;
	}

	/**
	 * Master variant; authored records are rejected.
	 */
	private INmeBatchMasterRecord removeActiveOverride(long id, INmeMasterEntity masterEntity) throws NmeException {
		INmeBatchMasterRecord record = findMasterRecord(id, masterEntity);
		checkRecordNotAuthored(record);
		record.removeActiveOverride();
		addMasterRecord(record, Collections.singletonList("eng_active"));
		return record;
	}

	/**
	 * See {@link INmeSteward#addCreateMasterRecord(long, Map, INmeMasterEntity)} for details.
	 *
	 * @param id negative ID of record which will be created on this group tree.
	 * @param values on master entity editable columns
	 * @param entity supported only on master entities with authoring
	 */
	@Override
	public INmeSteward addCreateMasterRecord(long id, Map<INmeColumnBase, Object> values, INmeMasterEntity entity) {
		// The caller's negative id is kept so that other records referring to it can be linked
		// once the real id is known.
		this.operations.add(() -> Collections.singletonList(createMasterRecord(id, values, entity)));
		return this;
	}

	/**
	 * Creates an authored record with a fresh id on a master entity that supports authoring.
	 */
	private INmeBatchMasterRecord createMasterRecord(long id, Map<INmeColumnBase, Object> values, INmeMasterEntity entity) throws NmeException {
		// Entities without authoring are rejected before an id is drawn.
		checkMixedWithErrorDescription(entity, "you cannot create new record of this type.");

		INmeBatchMasterAccessor masterAccessor = this.transaction.getMasterAccessor(entity);
		// The real id comes from the master entity's sequence; the caller's id is never stored on
		// the record.
		long masterId = masterAccessor.nextId();
		// The true argument creates the record as authored.
		INmeBatchMasterRecord record = masterAccessor.createNewRecord(masterId, true);
		Collection<String> changedColumns = new ArrayList<>(values.size());
		// Only master-origin output columns are copied from values; keys for other columns are
		// ignored and not reported as changed.
		List<INmeMasterColumn> nmeMergeColumns = NmeModelUtil.locateOutputColumns(entity, MasterColumnOrigin.MASTER);
		for (INmeMasterColumn column : nmeMergeColumns) {
			if (values.containsKey(column)) {
				record.setValue(column.getName(), values.get(column));
				changedColumns.add(column.getName());
			}
		}
		addMasterRecord(record, changedColumns);
		// Example: create with id -1 gets real id 1001 and is mapped -1 -> 1001; a child holding
		// -1 in a foreign key column is rewritten to 1001 in addAndUpdateRelatedRecords.
		this.negativeMasterRecIds.put(id, record);
		return record;
	}

	/**
	 * Throws NmeException appending errorDescription when the master type has no authoring.
	 */
	private void checkMixedWithErrorDescription(INmeMasterEntity entity, String errorDescription) throws NmeException {
		if (!entity.getMasterType().hasAuthoring()) {
			throw new NmeException("Master entity " + entity.getName() + " is not mixed, " + errorDescription);
		}
	}

	/**
	 * Queues editing master-origin columns of one authored master record.
	 */
	@Override
	public INmeSteward addEditMasterRecord(long id, Map<INmeColumnBase, Object> columns, INmeMasterEntity entity) {
		this.operations.add(() -> Collections.singletonList(editMasterRecord(id, columns, entity)));
		return this;
	}

	/**
	 * Requires authoring on the entity and an authored record.
	 */
	private INmeBatchMasterRecord editMasterRecord(long id, Map<INmeColumnBase, Object> columns, INmeMasterEntity masterEntity) throws NmeException {
		checkMixedWithErrorDescription(masterEntity, "you cannot edit record of this type.");

		INmeBatchMasterRecord record = findMasterRecord(id, masterEntity);
		if (!record.getNature()) {
			throw new NmeException("Cannot edit record with id " + record.getId() + ". Record is not authored.");
		}
		final Collection<String> changedColumns = new ArrayList<>(columns.size());
		List<INmeMasterColumn> nmeMergeColumns = NmeModelUtil.locateOutputColumns(masterEntity, MasterColumnOrigin.MASTER);
		// Only master-origin output columns can be set; others in the map are ignored.
		for (INmeMasterColumn column : nmeMergeColumns) {
			// columns missing in the given map stay untouched
			if (columns.containsKey(column)) {
				record.setValue(column.getName(), columns.get(column));
				changedColumns.add(column.getName());
			}
		}
		// Registers exactly the columns that were set.
		addMasterRecord(record, changedColumns);
		return record;
	}

	/**
	 * Queues deleting one authored master record together with its dependent records.
	 */
	@Override
	public INmeSteward addDeleteMasterRecord(long id, INmeMasterEntity entity) {
		this.operations.add(() -> Collections.singletonList(deleteMasterRecord(id, entity)));
		return this;
	}

	/**
	 * Deletes an authored record, cascades to authored children and releases ownership of combined
	 * ones.
	 */
	private INmeBatchMasterRecord deleteMasterRecord(long id, INmeMasterEntity entity) throws NmeException {
		checkMixedWithErrorDescription(entity, "you cannot delete record of this type.");

		INmeBatchMasterRecord record = findMasterRecord(id, entity);
		if (!record.getNature()) {
			throw new NmeException("Cannot delete record with id " + record.getId() + ". Record is not authored.");
		}
		// For consolidated entities a record still grouping an instance record cannot be deleted.
		if (entity.getMasterType().hasConsolidation()) {
			INmeBatchInstanceRecord instance = findInstanceRecord(record.getId(), entity);
			if (instance != null) {
				throw new NmeException(MessageFormat.format(
						"Record of type {0} with id {1} has instance record with id {2}, so it cannot be deleted",
						entity.getName(), id, instance.getId()));
			}
		}
		// The deletion is tracked under eng_nature so conflicting ownership changes on this record
		// are detected.
		record.delete();
		addMasterRecord(record, Collections.singleton("eng_nature"));
		// Deletes first, then releases ownership; the two methods act on disjoint children, split
		// by isCombine.
		deleteRelated(record);
		loseOwnershipRelated(record);

		return record;
	}

	/**
	 * Recursively turns authored, combined children into non-authored records where the
	 * relationship allows losing ownership.
	 */
	private void loseOwnershipRelated(INmeBatchMasterRecord record) throws NmeException {
		for (INmeMasterRelationship relationship : record.getEntity().getRelatedRecordResolver().getParentRelationship()) {
			// Only parent relationships whose behaviour on authored parent delete allows losing
			// ownership are followed.
			if (relationship.getRelatedRecordBehavior().onAuthoredParentDelete().canLoseRecordOwnership()) {
				for (INmeBatchMasterRecord relatedRecord : getRelatedRecords(record, relationship)) {
					// The recursion descends through each released record's own parent
					// relationships.
					if (relatedRecord.getNature() && relatedRecord.isCombine()) {
						relatedRecord.setNature(false);
						addMasterRecord(relatedRecord, Collections.singleton("eng_nature"));
						loseOwnershipRelated(relatedRecord);
					}
				}
			}
		}
	}

	/**
	 * Recursively deletes authored, non-combined children where the relationship allows deleting
	 * authored records.
	 */
	private void deleteRelated(INmeBatchMasterRecord record) throws NmeException {
		for (INmeMasterRelationship relationship : record.getEntity().getRelatedRecordResolver().getParentRelationship()) {
			if (relationship.getRelatedRecordBehavior().onAuthoredParentDelete().canDeleteAuthoredRecord()) {
				for (INmeBatchMasterRecord relatedRecord : getRelatedRecords(record, relationship)) {
					// Each deleted child is registered with no changed columns, then its own
					// children are handled.
					if (relatedRecord.getNature() && !relatedRecord.isCombine()) {
						relatedRecord.delete();
						addMasterRecord(relatedRecord, Collections.emptyList());
						deleteRelated(relatedRecord);
					}
				}
			}

		}
	}

	/**
	 * Finds authored children whose child key column holds this record's id, replacing each with
	 * its run-local copy when known.
	 */
	private Collection<INmeBatchMasterRecord> getRelatedRecords(INmeBatchMasterRecord record, INmeMasterRelationship relationship) throws NmeException {
		String childColumnName = relationship.getChildKeyColumn();
		INmeMasterEntity childType = relationship.getChild();
		Map<String, Object> search = new HashMap<>();
		search.put(childColumnName, record.getId());
		// Only authored children are searched for.
		search.put("eng_nature", true);
		Collection<INmeBatchMasterRecord> records = new ArrayList<>();
		final INmeDisposableIterable<INmeBatchMasterRecord> masterRecords =
				this.transaction.getMasterAccessor(childType).findMasterRecords(search, SearchScope.EXISTING, null);
		// Known records of the child entity are looked up once; null means none were touched in
		// this run.
		final Map<Long, INmeBatchMasterRecord> knownChildRecords = this.output.getKnownMasterRecords().get(childType);
		for (INmeBatchMasterRecord masterRecord : masterRecords) {
			final INmeBatchMasterRecord knownChildRecord;
			if (knownChildRecords != null && (knownChildRecord = knownChildRecords.get(masterRecord.getId())) != null) {
				records.add(knownChildRecord);
			} else {
				records.add(masterRecord);
			}
		}
		// Disposed after the loop; the known copies go into the returned list in place of loaded
		// records.
		masterRecords.dispose();
		return records;
	}

	/**
	 * Returns the first existing instance record whose grouping column equals the given id, or
	 * null when the group has none.
	 */
	private INmeBatchInstanceRecord findInstanceRecord(long id, INmeMasterEntity entity) throws NmeException {
		Map<String, Object> search = new HashMap<>();
		// Requires a consolidation on the entity; the grouping column links instance records to
		// this master id.
		search.put(entity.getConsolidation().getGroupingColumn(), id);
		INmeBatchInstanceAccessor instanceType = transaction.getInstanceAccessor(entity.getConsolidation().getCorrespondingInstanceEntity());
		INmeDisposableIterable<INmeBatchInstanceRecord> recs =  instanceType.findInstanceRecords(search, SearchScope.EXISTING, null);

		try {
			Iterator<INmeBatchInstanceRecord> iterator = recs.iterator();
			// Only existence matters to callers, so only the first record is read.
			if (iterator.hasNext()) {
				return iterator.next();
			} else {
				return null;
			}
		} finally {
			recs.dispose();
		}

	}

	/**
	 * Queues switching one master record between authored and non-authored.
	 */
	@Override
	public INmeSteward addSetOwnershipMaster(long id, boolean ownValue, INmeMasterEntity entity) {
		this.operations.add(() -> Collections.singletonList(setOwnershipMaster(id, ownValue, entity)));
		return this;
	}

	/**
	 * Sets the authored state and drops any override record, tracking the change under eng_nature.
	 */
	private INmeBatchMasterRecord setOwnershipMaster(long id, boolean authoredValue, INmeMasterEntity masterEntity) throws NmeException {
		checkMixedWithErrorDescription(masterEntity, "you cannot edit ownership of record of this type.");

		INmeBatchMasterRecord record = findMasterRecord(id, masterEntity);
		// A record may only give up ownership when an instance record still backs it.
		if (!authoredValue && (findInstanceRecord(record.getId(), masterEntity) == null)) {
			throw new NmeException(MessageFormat.format(
					"Record of type {0} with id {1} does not have instance record, so it cannot lose ownership.",
					masterEntity.getName(), id));
		}
		// Applied whether or not the value changes.
		record.setNature(authoredValue);
		final Collection<String> changedColumns = new ArrayList<>();
		// Overrides are removed in both directions.
		if (record.hasOverride()) {
			record.removeOverrideRecord();
		}
		changedColumns.add("eng_nature");
		addMasterRecord(record, changedColumns);
		return record;
	}

	/**
	 * Queues registering an existing master record without changing it, so it can be written and
	 * referenced by its id.
	 */
	@Override
	public INmeSteward addTouchRecord(long id, INmeMasterEntity type) {
		this.operations.add(() -> Collections.singletonList(touchRecord(id, type)));
		return this;
	}

	/**
	 * Reads storage directly, ignoring run-local copies, and throws NmeException when the record
	 * does not exist.
	 */
	private INmeBatchMasterRecord touchRecord(final long id, final INmeMasterEntity type) throws NmeException {
		final INmeBatchMasterRecord rec = this.transaction.getMasterAccessor(type).findRecord(id, SearchScope.EXISTING)
				.orElseThrow(() -> new NmeException(String.format("Input record with id %d for %s does not exist", id, type.getName())));

		// Registered only when dirty; a clean record stays out of the output but still enters the
		// result.
		addRecord(rec, Collections.emptyList());
		// Recorded under the caller's id in the same map as created records; only negative keys
		// are resolved through it.
		this.negativeMasterRecIds.put(id, rec);
		return rec;
	}

	/**
	 * Updates databases according to changes in steward output object.
	 */
	private void update(final INmeBatchTransaction transaction) throws NmeException {
		// Writers from a previous run are forgotten; each entity gets one writer opened on first
		// use.
		this.mpWriters.clear();
		this.masterWriters.clear();
		this.instanceWriters.clear();
		// Every known master record of every entity is handed to its entity's writer.
		for (Map<Long, INmeBatchMasterRecord> knownRecords: this.output.getKnownMasterRecords().values()) {
			for (INmeBatchMasterRecord record : knownRecords.values()) {
				// Writers are keyed by entity object, so records of one entity share a writer.
				INmeRecordWriter<INmeBatchMasterRecord> writer = this.masterWriters.get(record.getEntity());
				if (writer == null) {
					writer = transaction.getMasterAccessor(record.getEntity()).getRecordHolder().openWriter();
					this.masterWriters.put(record.getEntity(), writer);
				}
				writer.addRecord(record);
			}
		}

		// Same pattern for known instance records.
		for (Map<Long, INmeBatchInstanceRecord> knownRecords: this.output.getKnownInstanceRecords().values()) {
			for (INmeBatchInstanceRecord record : knownRecords.values()) {
				INmeRecordWriter<INmeBatchInstanceRecord> writer = this.instanceWriters.get(record.getEntity());
				if (writer == null) {
					writer = transaction.getInstanceAccessor(record.getEntity()).getRecordHolder().openWriter();
					this.instanceWriters.put(record.getEntity(), writer);
				}
				writer.addRecord(record);
			}
		}

		// Runs after records reach the writers; if it throws, execute's finally still closes them.
		checkDuplicity(this.output.getKnownRecordColumns().values());

		// Proposals are written last, through their own per-entity writers.
		processMatchProposals(this.output.getKnownProposalRecords().values(), transaction);
	}

	/**
	 * Throws on the first detector that reports a duplicate changed-column key; detectors checked
	 * before it are disposed.
	 */
	private void checkDuplicity(Collection<INmeDuplicateDetector<String>> detectors) throws NmeException {
		for (INmeDuplicateDetector<String> detector : detectors) {
			// Example: merging instance record 5 and then splitting it registers "5:MATCHING"
			// twice in the same detector, which fails here.
			if (detector.hasDuplicates()) {
				throw new NmeExecutionException("Record with id {0} is affected by more than one manual matching operation.", new Object[]{detector.getDetectedDuplicate()});
			}
			// Disposed right after a passing check; closeAndDispose disposes all detectors again.
			detector.dispose();
		}
	}

	/**
	 * Hands every known proposal, including deleted ones, to a per-entity writer opened on first
	 * use.
	 */
	private void processMatchProposals(Collection<Map<Long, INmeBatchMatchProposalRecord>> proposals, INmeBatchTransaction transaction) throws NmeException {
		for (Map<Long, INmeBatchMatchProposalRecord> mprecs : proposals) {
			for (INmeBatchMatchProposalRecord mpRec : mprecs.values()) {
				// Writers are looked up by the proposal's entity object.
				INmeRecordWriter<INmeBatchMatchProposalRecord> mpWriter = this.mpWriters.get(mpRec.getEntity());
				if (mpWriter == null) {
					INmeBatchMatchProposalAccessor acc = transaction.getMatchProposalAccessor(mpRec.getEntity());
					mpWriter = acc.getRecordHolder().openWriter();
					this.mpWriters.put(mpRec.getEntity(), mpWriter);
				}
				mpWriter.addRecord(mpRec);
			}
		}
	}

	/**
	 * Closes writers and dispose duplicate detectors.
	 */
	private void closeAndDispose() throws NmeException {
		// Closes instance, then master, then proposal writers; runs from execute's finally, so it
		// also runs after a failure.
		for (INmeRecordWriter<INmeBatchInstanceRecord> writer : this.instanceWriters.values()) {
			writer.close();
		}

		for (INmeRecordWriter<INmeBatchMasterRecord> writer : this.masterWriters.values()) {
			writer.close();
		}

		for (INmeRecordWriter<INmeBatchMatchProposalRecord> mpWriter : this.mpWriters.values()) {
			mpWriter.close();
		}

		// Copies the detectors into a list first and disposes every one, including those already
		// disposed in checkDuplicity.
		final List<INmeDuplicateDetector<String>> duplicateDetectors = new ArrayList<>(this.output.getKnownRecordColumns().values());
		for (INmeDuplicateDetector<String> detector : duplicateDetectors) {
			detector.dispose();
		}
	}

}
