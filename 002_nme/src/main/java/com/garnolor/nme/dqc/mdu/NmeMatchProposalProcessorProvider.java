/*
 * Reconciles the match proposals that a plan run writes to its proposals output with the proposals
 * already kept for an entity type, in two modes. In the batch mode, one processor per
 * proposal-enabled matching is built and wrapped in a set, which must first receive every input
 * record through addInputRecord, then one processProposals call, then dispose. processProposals
 * reads the plan output, offers each row to each processor, and each processor joins those rows
 * with stored proposals on an order-independent record-pair key and writes the result back through
 * WriterWrapper. In the online mode, plan rows become temporary records through one accessor per
 * matching, with no join against stored data.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.io.data.grouping.MemoryKeyGrouper;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner.Joined;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeMatchingOperation.INmeMatchingColumns;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.serialized.StringMapSerializer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Maintains match proposals.
 *
 */
class NmeMatchProposalProcessorProvider {

    /**
     * Name of the plan output step whose rows are the proposals computed in the current run.
     */
    private static final String OUTPUT_PROPOSALS = "out_proposals";
    /**
     * Column of the plan output that tells which matching a proposal row belongs to; it must be
     * set whenever more than one matching produces proposals.
     */
    private static final String XCOL_MATCHING_NAME = "matching_name";

    /**
     * Call order: addInputRecord for every input record first, then processProposals, then dispose
     * to release the temporary storages.
     */
    static interface INmeMatchProposalProcessor extends IDisposableHandler {
        void addInputRecord(INmeBatchInstanceRecord record) throws NmeException;

        void processProposals(
                IPlanRunner runner,
                NmeBatchPersistenceAccessMode persistenceAccessMode,
                INmeProgressReporter progress) throws NmeException;
    }

    /**
     * Null object returned when no matching of the entity type produces proposals, so callers
     * never need a null check; every method does nothing.
     */
    static final INmeMatchProposalProcessor NO_PROPOSALS = new INmeMatchProposalProcessor() {

        @Override
        public void addInputRecord(INmeBatchInstanceRecord record) {
        }

        @Override
        public void processProposals(IPlanRunner runner, NmeBatchPersistenceAccessMode persistenceAccessMode, INmeProgressReporter progress) {
        }

        @Override
        public void dispose() {
        }
    };

    /**
     * Builds one processor per matching whose isProposals is true, and wraps them in a set even
     * when only one qualifies.
     */
    static INmeMatchProposalProcessor createProcessor(String operationName,
                                                             INmeBatchTransaction trans,
                                                             INmeInstanceEntity type
    ) throws NmeException {
        List<NmeMatchProposalProcessor> processors = new ArrayList<>();

        int index = 0;
        for (INmeMatchingColumns matching : type.getMatchings()) {
            if (matching.isProposals()) {
                processors.add(new NmeMatchProposalProcessor(operationName, trans, type, index, matching));
            }

            // The index advances for every matching, not only proposal ones, so it stays the
            // matching's position in getMatchings and can select the right entry of
            // record.getRematchFlags(); with matchings [A without proposals, B with proposals], B
            // gets index 1.
            ++index;
        }

        if (processors.isEmpty()) {
            return NO_PROPOSALS;
        } else {
            return new NmeMatchProposalProcessorSet(operationName, processors);
        }
    }

    /**
     * Fans input records out to every processor and routes each plan output row to the processors
     * by matching name.
     */
    private static class NmeMatchProposalProcessorSet implements INmeMatchProposalProcessor {
        private final String operationName;
        private final List<NmeMatchProposalProcessor> processors;
        /**
         * With a single processor a row without a matching name is unambiguous; with several, a
         * null name would make every processor accept the row, so it is rejected instead.
         */
        private final boolean requiresMatchingName;

        public NmeMatchProposalProcessorSet(String operationName, List<NmeMatchProposalProcessor> processors) {
            this.operationName = operationName;
            this.processors = processors;
            this.requiresMatchingName = processors.size() > 1;
        }

        @Override
        public void addInputRecord(INmeBatchInstanceRecord record) throws NmeException {
            for (NmeMatchProposalProcessor proc : processors) {
                proc.addInputRecord(record);
            }
        }

        @Override
        public void processProposals(
                IPlanRunner runner,
                NmeBatchPersistenceAccessMode persistenceAccessMode,
                INmeProgressReporter parentProgress
        ) throws NmeException {
            try {
                INmeProgressReporter progress = parentProgress.createSubtaskDebug("Process match proposals");
                progress.taskStarted();

                // All proposals of this run arrive through one output, shared by all matchings,
                // and are read once here.
                IRecordCacheOutputStep outProposals = runner.getOutput(OUTPUT_PROPOSALS);

                progress.taskStarted();
                long count = 0;
                StepDataRecord sdr;
                while ((sdr = outProposals.getDataRecord()) != null) {
                    String matchingName = (String) sdr.getValue(XCOL_MATCHING_NAME);
                    if (requiresMatchingName && matchingName == null) {
                        throw new NmeExecutionException("{0}: MatchProposal has empty {1}", operationName, XCOL_MATCHING_NAME);
                    }

                    // Each processor keeps only the rows whose name equals its own matching name,
                    // or rows with no name.
                    for (NmeMatchProposalProcessor proc : processors) {
                        proc.addProposal(matchingName, sdr);
                    }

                    ++count;
                }

                // The sum is taken only after all rows are read, because each processor's join
                // must hold every plan row before it can start reading.
                long changeCount = 0;
                for (NmeMatchProposalProcessor proc : processors) {
                    // Each call returns the record count of its accessor's record holder after
                    // writing, and that count is what is reported as changes.
                    changeCount += proc.processProposals(persistenceAccessMode);
                }

                progress.setVolumeMeasure(count);
                progress.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", changeCount, count));
                progress.taskFinished();
            } catch (ProcessingException e) {
                // Errors raised while reading the plan output are rethrown in the engine's own
                // exception type.
                throw new NmeException(e);
            }
        }

        @Override
        public void dispose() {
            for (NmeMatchProposalProcessor proc : processors) {
                proc.dispose();
            }
        }
    }

    /**
     * Handles one matching: collects which input records need new proposals and which are being
     * deleted, joins stored and newly computed proposals per record pair, and writes the outcome
     * to the accessor's record holder.
     */
    private static class NmeMatchProposalProcessor {

        /**
         * Slot of Joined.data that holds proposals read from persistence.
         */
        private static final int SOURCE_PERSISTENCE = 0;
        /**
         * Slot of Joined.data that holds rows from the plan output.
         */
        private static final int SOURCE_PLAN = 1;

        private final String operationName;
        private final int matchingIndex;
        private final INmeMatchingColumns matching;

        private final INmeBatchMatchProposalAccessor accessor;
        /**
         * Ids of input records whose stored proposals may be replaced by this run's proposals.
         */
        private final INmeRecordStorage<Long> proposableIds;
        /**
         * Groups stored proposals and plan rows by pair key, so each pair can be compared once.
         */
        private final INmeRecordJoiner<String> joiner;

        /**
         * Ids of deleted records that keep their master id and are not flagged for rematching;
         * their stored proposals are removed afterwards.
         */
        private final INmeRecordStorage<Long> deletedRecordIds;
        /**
         * Maps each id in deletedRecordIds to FALSE; hasRecordBeingDeleted treats a FALSE entry as
         * a deleted record.
         */
        private final INmeHasher<Long, Boolean> deletedRecordsHash;
        private final INmeRecordJoiner<String> deletedJoiner;

        NmeMatchProposalProcessor(String operationName,
                                         INmeBatchTransaction trans,
                                         INmeInstanceEntity type,
                                         int matchingIndex,
                                         INmeMatchingColumns matching
        ) throws NmeException {
            this.operationName = operationName;
            this.matchingIndex = matchingIndex;
            this.matching = matching;
            this.accessor = trans.getMatchProposalAccessor(type.getMatchProposalEntity(matching));

            this.proposableIds = trans.createGenericStorage(SerializerFactory.getSerializer(Long.class));
            // Serializers are passed for the stored proposal records and for the plan rows as
            // string-keyed maps typed by getPlanOutputProposalTypeMap.
            this.joiner =  trans.createGenericJoiner(
                    String.class, //key type
                    accessor.getSerializer(),
                    new StringMapSerializer(getPlanOutputProposalTypeMap())
                );

            this.deletedRecordIds = trans.createGenericStorage(SerializerFactory.getSerializer(Long.class));
            this.deletedRecordsHash = trans.createGenericHasher(
                    EntityColumnType.LONG_INT, //key
                    EntityColumnType.BOOLEAN // DELETED
            );
            // Needs only the stored-proposal serializer, since only persisted proposals are joined
            // here, to remove duplicates found through both id columns.
            this.deletedJoiner = trans.createGenericJoiner(
                    String.class, //key type
                    accessor.getSerializer()
            );
        }

        public void dispose() {
            DisposableHolder.safeDispose(proposableIds, joiner, deletedRecordIds, deletedRecordsHash, deletedJoiner);
        }

        void addInputRecord(INmeBatchInstanceRecord record) throws NmeException {
            // A record goes to proposableIds if its rematch flag for this matching is set or its
            // master id is null or below 1; otherwise a DELETE goes to the deleted storages, and
            // any other record is ignored. With flag false and master id 42, a DELETE is recorded
            // as deleted; with master id 0 the record is proposable even when deleted. The master
            // id value must be a Long for the cast.
            if (record.getRematchFlags()[matchingIndex] || record.getValue(matching.getMasterIdColumn()) == null || (Long)record.getValue(matching.getMasterIdColumn()) < 1) {
                proposableIds.addRecord(record.getId());
            } else if (record.getChangeType() == RecordChangeType.DELETE) {
                deletedRecordIds.addRecord(record.getId());
                deletedRecordsHash.addTuple(record.getId(), Boolean.FALSE);
            }
        }

        void addProposal(String matchingName, StepDataRecord sdr) throws NmeException {
            // A null name is accepted by every processor, which happens only when the set holds a
            // single processor.
            if (matchingName == null || matchingName.equals(matching.getName())) {
                joiner.addRecord(getKey(sdr), SOURCE_PLAN, sdr.asMap());
            }
        }

        /**
         * Loads the stored proposals that touch any proposable record, joins them with this run's
         * plan rows, and applies create, update or delete per pair. It must run after all
         * addInputRecord and addProposal calls.
         */
        long processProposals(
                NmeBatchPersistenceAccessMode persistenceAccessMode
        ) throws NmeException {
            // Two lookups are needed because a proposable id can appear in either end of a stored
            // proposal.
            INmeUnorderedInList<INmeBatchMatchProposalRecord> inList = accessor.createUnorderedDbInList(
                    "record_id",
                    SearchScope.ALL
            );
            INmeUnorderedInList<INmeBatchMatchProposalRecord> inList2 = accessor.createUnorderedDbInList(
                    "related_record_id",
                    SearchScope.ALL
            );

            try {
                // In no-access mode no ids are requested, so plan rows are joined without stored
                // proposals and each surviving one is created as a new record.
                if (!persistenceAccessMode.isNoAccess()) {
                    for (Long id : proposableIds.createReader()) {
                        inList.addRequest(id);
                        inList2.addRequest(id);
                    }
                }

                // A proposal linking two proposable records is found by both lookups and lands
                // twice under the same key; getStoredProposal uses only the first copy.
                for (INmeBatchMatchProposalRecord proposal : inList.getMatched()) {
                    joiner.addRecord(getKey(proposal), SOURCE_PERSISTENCE, proposal);
                }

                for (INmeBatchMatchProposalRecord proposal : inList2.getMatched()) {
                    joiner.addRecord(getKey(proposal), SOURCE_PERSISTENCE, proposal);
                }
            } finally {
                DisposableHolder.safeDispose(inList, inList2);
            }

            // Switches the joiner from collecting to reading; rows added after this point would
            // not be joined.
            joiner.rewind();

            // Snapshots the current holder contents before rewriting it, so proposals not touched
            // below are kept by close.
            WriterWrapper wrappedWriter = new WriterWrapper(accessor.getRecordHolder());

            Joined<String> joined;
            while ((joined = joiner.getNext()) != null) {
                INmeBatchMatchProposalRecord storedProposal = getStoredProposal(joined);
                Map<String, Object> newProposal = getNewProposal(joined);

                // A key always has at least one side; with no plan row the stored proposal exists
                // and is no longer proposed, so it is deleted.
                if (newProposal == null) {
                    storedProposal.delete();
                } else {
                    // Pairs where either record is being deleted are skipped without writing, so
                    // no new proposal is made for them.
                    if (hasRecordBeingDeleted(
                            getRequiredLongInt(newProposal, "record_id"),
                            getRequiredLongInt(newProposal, "related_record_id")
                    )) {
                        continue;
                    }

                    if (storedProposal == null) {
                        storedProposal = accessor.createNewRecord(
                                getRequiredLongInt(newProposal, "record_id"),
                                getRequiredLongInt(newProposal, "related_record_id")
                        );
                    } else {
                        // A stored proposal that is proposed again is revived and activated even
                        // if it had been deleted or deactivated earlier.
                        storedProposal.undelete();
                        storedProposal.setActive(true);
                    }

                    // Every column is overwritten from the plan row, converted to the entity's
                    // column types, so the record ends dirty only if some value differs.
                    storedProposal.setValue("record_id", EntityColumnType.LONG_INT.fromObject(newProposal.get("record_id")));
                    storedProposal.setValue("related_record_id", EntityColumnType.LONG_INT.fromObject(newProposal.get("related_record_id")));
                    storedProposal.setValue("master_id", EntityColumnType.LONG_INT.fromObject(newProposal.get("master_id")));
                    storedProposal.setValue("related_master_id", EntityColumnType.LONG_INT.fromObject(newProposal.get("related_master_id")));
                    storedProposal.setValue("match_quality", EntityColumnType.FLOAT.fromObject(newProposal.get("match_quality")));
                    storedProposal.setValue("match_rule_name", EntityColumnType.STRING.fromObject(newProposal.get("match_rule_name")));
                    storedProposal.setValue("from_proposal_rule", EntityColumnType.BOOLEAN.fromObject(newProposal.get("from_proposal_rule")));
                    storedProposal.setValue("from_constraint_issue", EntityColumnType.BOOLEAN.fromObject(newProposal.get("from_constraint_issue")));
                }

                // Only changed proposals are passed to the writer; the rest come back unchanged
                // from the snapshot in WriterWrapper.close.
                if (storedProposal.isDirty()) {
                    wrappedWriter.addRecord(storedProposal);
                }
            }

            // Deleting proposals of deleted records needs stored proposals, so it is skipped when
            // persistence cannot be read.
            if (!persistenceAccessMode.isNoAccess()) {
                processDeletedRecords(wrappedWriter);
            }

            // close must come after all addRecord calls, because it writes the remaining snapshot
            // records and then closes the writer.
            wrappedWriter.close();

            return accessor.getRecordHolder().getRecordCount();
        }

        /**
         * Deletes the stored proposals in which either end is a record being deleted, using the
         * same two-column lookup as processProposals and a join that merges proposals found
         * through both columns.
         */
        private void processDeletedRecords(WriterWrapper wrappedWriter) throws NmeException {
            // With no deleted records there is nothing to look up, so no database lists are
            // created.
            if (deletedRecordIds.getSize() < 1) {
                return;
            }

            INmeUnorderedInList<INmeBatchMatchProposalRecord> inList = accessor.createUnorderedDbInList(
                    "record_id",
                    SearchScope.ALL
            );
            INmeUnorderedInList<INmeBatchMatchProposalRecord> inList2 = accessor.createUnorderedDbInList(
                    "related_record_id",
                    SearchScope.ALL
            );
            try {
                for (Long id : deletedRecordIds.createReader()) {
                    inList.addRequest(id);
                    inList2.addRequest(id);
                }

                for (INmeBatchMatchProposalRecord proposal : inList.getMatched()) {
                    deletedJoiner.addRecord(getKey(proposal), SOURCE_PERSISTENCE, proposal);
                }

                for (INmeBatchMatchProposalRecord proposal : inList2.getMatched()) {
                    deletedJoiner.addRecord(getKey(proposal), SOURCE_PERSISTENCE, proposal);
                }
            } finally {
                DisposableHolder.safeDispose(inList, inList2);
            }

            deletedJoiner.rewind();

            Joined<String> joined;
            while ((joined = deletedJoiner.getNext()) != null) {
                INmeBatchMatchProposalRecord storedProposal = getStoredProposal(joined);
                // deletedJoiner receives only persisted rows, so this guards keys that carry none.
                if (storedProposal == null) {
                    continue;
                }

                // Proposals already deleted, for instance by the main join loop, are not deleted
                // again.
                if (!storedProposal.isDeleted() && hasRecordBeingDeleted(storedProposal)) {
                    storedProposal.delete();
                }

                if (storedProposal.isDirty()) {
                    wrappedWriter.addRecord(storedProposal);
                }
            }
        }

        private boolean hasRecordBeingDeleted(INmeBatchMatchProposalRecord proposal) throws NmeException {
            return hasRecordBeingDeleted(proposal.getRecordId(), proposal.getRelatedId());
        }

        /**
         * Returns true if either end id has a FALSE entry in deletedRecordsHash; ids never added
         * return null and count as not being deleted.
         */
        private boolean hasRecordBeingDeleted(long recordId, long relatedId) throws NmeException {
            Boolean b = deletedRecordsHash.getFirst(recordId);
            if (b != null && !b) {
                return true;
            }

            b = deletedRecordsHash.getFirst(relatedId);
            return b != null && !b;
        }

        /**
         * Returns the first persisted proposal for the pair, or null when the pair is new in this
         * run.
         */
        private INmeBatchMatchProposalRecord getStoredProposal(Joined<String> joined) {
            Object[] storedRecords = joined.data[SOURCE_PERSISTENCE];
            if (storedRecords.length == 0) {
                return null;
            } else {
                return (INmeBatchMatchProposalRecord)storedRecords[0];
            }
        }

        @SuppressWarnings("unchecked")
        private Map<String,Object> getNewProposal(Joined<String> joined) {
            Object[] newRecords = joined.data[SOURCE_PLAN];
            if (newRecords.length == 0) {
                return null;
            } else if (newRecords.length == 1) {
                return (Map<String,Object>)newRecords[0];
            }

            float bestMatchQuality = Float.MAX_VALUE;
            long lowestRecordId = Long.MAX_VALUE;
            Map<String,Object> bestRecord = null;

            for (Object newRecord : newRecords) {
                Map<String, Object> nr = (Map<String, Object>)newRecord;
                // Plan rows here must hold match_quality as BigDecimal and record_id as
                // BigInteger, or getRequiredColumnValue throws.
                float q = getRequiredColumnValue(nr, "match_quality", BigDecimal.class).floatValue();
                long id = getRequiredColumnValue(nr, "record_id", BigInteger.class).longValue();

                if (q < bestMatchQuality || (q == bestMatchQuality && id < lowestRecordId)) {
                    bestMatchQuality = q;
                    lowestRecordId = id;
                    bestRecord = nr;
                }
            }

            return bestRecord;
        }

        @SuppressWarnings("unchecked")
        private <T> T getRequiredColumnValue(Map<String,Object> rec, String name, Class<T> clazz) {
            Object value = rec.get(name);
            if (value == null) {
                throw new IllegalStateException("Output record in " + operationName + " does not contain value for column " + name);
            }

            if (!clazz.isAssignableFrom(value.getClass())) {
                throw new IllegalStateException("Output record in " + operationName + "'s column " + name +
                        " value should be " + clazz.getName() + ", not " + value.getClass());
            }

            return (T)value;
        }

        /**
         * Reads a required BigInteger column and narrows it to long, dropping higher bits of
         * values outside the long range.
         */
        private long getRequiredLongInt(Map<String,Object> rec, String name) {
            BigInteger value = getRequiredColumnValue(rec, name, BigInteger.class);
            return value.longValue();
        }

        private String getKey(INmeBatchMatchProposalRecord proposal) {
            return getKey(proposal.getRecordId(), proposal.getRelatedId());
        }

        private String getKey(StepDataRecord sdr) {
            return getKey(
                    PlanColumnHelper.getRequiredLong(sdr, "record_id"),
                    PlanColumnHelper.getRequiredLong(sdr, "related_record_id")
            );
        }

        /**
         * Builds an order-independent pair key with the smaller id first, so (9, 4) and (4, 9)
         * both give "4-9" and join together; equal ids raise IllegalArgumentException.
         */
        private String getKey(long id, long relatedId) {
            if (id < relatedId) {
                return id + "-" + relatedId;
            } else if (id > relatedId) {
                return relatedId + "-" + id;
            } else {
                throw new IllegalArgumentException("Proposal cannot link record to itself, id=" + id);
            }
        }

        /**
         * Column types of the plan rows as stored in the joiner; it covers the proposal columns
         * plus matching_name.
         */
        private Map<String, EntityColumnType> getPlanOutputProposalTypeMap() {

            Map<String, EntityColumnType> typeMap = new HashMap<>();

            typeMap.put("matching_name", EntityColumnType.STRING);
            typeMap.put("record_id", EntityColumnType.LONG);
            typeMap.put("related_record_id", EntityColumnType.LONG);
            typeMap.put("master_id", EntityColumnType.LONG);
            typeMap.put("related_master_id", EntityColumnType.LONG);
            typeMap.put("match_quality", EntityColumnType.FLOAT);
            typeMap.put("match_rule_name", EntityColumnType.STRING);
            typeMap.put("from_proposal_rule", EntityColumnType.BOOLEAN);
            typeMap.put("from_constraint_issue", EntityColumnType.BOOLEAN);

            return typeMap;
        }
    }

    /**
     * Rewrites a record holder completely: the constructor reads all existing records into a map
     * by id before opening the writer, addRecord writes a changed record and drops its old copy,
     * and close writes every record left untouched. Records sharing an id in the holder keep only
     * the last one read.
     */
    private static class WriterWrapper {
        private final INmeRecordWriter<INmeBatchMatchProposalRecord> writer;
        private final Map<Long, INmeBatchMatchProposalRecord> proposals = new HashMap<>();

        WriterWrapper(INmeRecordHolder<INmeBatchMatchProposalRecord> recordHolder) throws NmeException {
            for (INmeBatchMatchProposalRecord record : recordHolder.openReader()) {
                proposals.put(record.getId(), record);
            }

            this.writer = recordHolder.openWriter();
        }

        void addRecord(INmeBatchMatchProposalRecord record) throws NmeException {
            // Removing the old copy first stops close from writing the record a second time.
            proposals.remove(record.getId());
            writer.addRecord(record);
        }

        void close() throws NmeException {
            // Unchanged records follow the changed ones, in hash map order.
            for (INmeBatchMatchProposalRecord record : proposals.values()) {
                writer.addRecord(record);
            }

            writer.close();
        }
    }

    /**
     * Maintains read-only match proposals.
     *
     */
    static interface INmeMatchProposalReadOnlyProcessor {
        /**
         * Turns this run's plan output into temporary proposal records; it has no input-record
         * phase and writes nothing back to stored proposals.
         */
        void processProposals(IPlanRunner runner) throws NmeException;
    }

    /**
     * Maps each proposal-enabled matching by name to its online accessor; a repeated name keeps
     * the last accessor. No matching gives a no-op, one gives a processor that ignores the
     * matching name column, and several give a processor that routes rows by name.
     */
    static INmeMatchProposalReadOnlyProcessor createProcessor(String operationName,
                                                              INmeOnlineTransaction trans,
                                                              INmeInstanceEntity type
    ) throws NmeException {
        Map<String, INmeMatchProposalAccessor> accessors = new HashMap<>();

        for (INmeMatchingColumns matching : type.getMatchings()) {
            if (matching.isProposals()) {
                INmeMatchProposalAccessor accessor = trans.getMatchProposalAccessor(type.getMatchProposalEntity(matching));
                accessors.put(matching.getName(), accessor);
            }
        }

        if (accessors.isEmpty()) {
            return runner -> {};
        } else if (accessors.size() == 1) {
            return new NmeMatchProposalReadOnlyProcessorSingle(accessors.values().iterator().next());
        } else {
            return new NmeMatchProposalReadOnlyProcessor(operationName, accessors);
        }
    }

    /**
     * Keeps one proposal per related master: rows are grouped by related_master_id and ordered by
     * match_quality, both in natural order, and only the first row read for each key becomes a
     * temporary record.
     */
    private static class NmeMatchProposalReadOnlyProcessorSingle implements INmeMatchProposalReadOnlyProcessor {
        private final INmeMatchProposalAccessor accessor;

        NmeMatchProposalReadOnlyProcessorSingle(INmeMatchProposalAccessor accessor) {
            this.accessor = accessor;
        }

        @Override
        public void processProposals(IPlanRunner runner) throws NmeException {
            try {
                MemoryKeyGrouper<Long,BigDecimal,Map<String,Object>> grouper = new MemoryKeyGrouper<>(Comparator.naturalOrder(), Comparator.naturalOrder());

                IRecordCacheOutputStep outProposals = runner.getOutput(OUTPUT_PROPOSALS);

                StepDataRecord sdr;

                while ((sdr = outProposals.getDataRecord()) != null) {
                    Map<String,Object> proposal = convertRecord(sdr.asMap());
                    grouper.write(
                            (Long)proposal.get("related_master_id"),
                            (BigDecimal)proposal.get("match_quality"),
                            proposal
                    );
                }

                grouper.rewind();

                Long lastKey = null;
                // Single-element arrays receive the group key and order key of each row returned
                // by read.
                Long[] groupKeyA = new Long[1];
                BigDecimal[] orderKeyA = new BigDecimal[1];
                Map<String,Object> proposal;

                while ((proposal = grouper.read(groupKeyA, orderKeyA)) != null) {
                    // Later rows of a key already handled are skipped; with two rows for related
                    // master 10, only the first read is created.
                    if (lastKey != null && lastKey.equals(groupKeyA[0])) {
                        continue;
                    }

                    accessor.createTemporaryRecord(proposal);
                    lastKey = groupKeyA[0];
                }
            } catch (ProcessingException e) {
                throw new NmeException(e);
            }
        }

    }

    /**
     * Sends each plan row to the accessor of the matching it names, creating one temporary record
     * per row with no deduplication.
     */
    private static class NmeMatchProposalReadOnlyProcessor implements INmeMatchProposalReadOnlyProcessor {
        private final String operationName;
        private final Map<String, INmeMatchProposalAccessor> accessors;

        NmeMatchProposalReadOnlyProcessor(String operationName, Map<String, INmeMatchProposalAccessor> accessors) {
            this.operationName = operationName;
            this.accessors = accessors;
        }

        @Override
        public void processProposals(IPlanRunner runner) throws NmeException {
            try {
                IRecordCacheOutputStep outProposals = runner.getOutput(OUTPUT_PROPOSALS);
                StepDataRecord sdr;

                while ((sdr = outProposals.getDataRecord()) != null) {
                    String matchingName = (String)sdr.getValue(XCOL_MATCHING_NAME);
                    // With several matchings a row must name its matching, and the name must be
                    // one of the mapped ones, otherwise the run fails.
                    if (matchingName == null) {
                        throw new NmeExecutionException("{0}: MatchProposal has empty {1}", operationName, XCOL_MATCHING_NAME);
                    }

                    INmeMatchProposalAccessor accessor = accessors.get(matchingName);
                    if (accessor == null) {
                        throw new NmeExecutionException("{0}: MatchProposal has unknown {1} = {2}", operationName, XCOL_MATCHING_NAME, matchingName);
                    }

                    accessor.createTemporaryRecord(convertRecord(sdr.asMap()));
                }
            } catch (ProcessingException e) {
                throw new NmeException(e);
            }
        }
    }

    /**
     * Builds a new map with the eight proposal columns converted to entity column types; other
     * columns, such as matching_name, are left out.
     */
    private static Map<String,Object> convertRecord(Map<String, Object> sdrMap) {
        Map<String,Object> rec = new HashMap<>();

        rec.put("record_id", EntityColumnType.LONG_INT.fromObject(sdrMap.get("record_id")));
        rec.put("related_record_id", EntityColumnType.LONG_INT.fromObject(sdrMap.get("related_record_id")));
        rec.put("master_id", EntityColumnType.LONG_INT.fromObject(sdrMap.get("master_id")));
        rec.put("related_master_id", EntityColumnType.LONG_INT.fromObject(sdrMap.get("related_master_id")));
        rec.put("match_quality", EntityColumnType.FLOAT.fromObject(sdrMap.get("match_quality")));
        rec.put("match_rule_name", EntityColumnType.STRING.fromObject(sdrMap.get("match_rule_name")));
        rec.put("from_proposal_rule", EntityColumnType.BOOLEAN.fromObject(sdrMap.get("from_proposal_rule")));
        rec.put("from_constraint_issue", EntityColumnType.BOOLEAN.fromObject(sdrMap.get("from_constraint_issue")));

        return rec;
    }
}
