/*
 * Coordinates concurrent write transactions with optimistic, record-level conflict detection, then
 * restarts the conflicting part of a transaction instead of the whole batch. Each write
 * transaction records the current commit counter (SCN) when it starts. While it writes, it claims
 * record ids, or string keys for inserts, in maps shared per entity. When a transaction commits,
 * its claims move into committed maps stamped with the new SCN. Any claim that meets another
 * transaction's lock, or a commit newer than the claimer's SCN, is recorded as a conflict.
 * createConflictResolver then checks for deadlocks and returns a resolver that waits for the
 * blocking transactions, advances the SCN, and rewrites the conflicted records from their current
 * stored versions.
 */
package com.garnolor.nme.internal.engine.exec.parallel;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.graph.GraphScc;
import com.garnolor.dqc.commons.util.graph.GraphScc.Node;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor;
import com.garnolor.nme.core.exec.INmeParallelStrategy.NmeConflictException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeOrderedInList.INmeMatchedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.util.functionalinterface.NmeRunnable;
import com.garnolor.nme.core.util.functionalinterface.NmeSupplier;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every inner lock and commit map, lastSCN and activeTransactions are read and changed only inside
 * synchronized(locker). The outer per-entity maps are filled once in the constructor and never
 * change afterwards.
 */
@SuppressWarnings("squid:S2301")
public class NmeTransactionCoordinator implements INmeParallelStrategy.INmeTransactionCoordinator {


    /**
     * Upper bound in milliseconds for each Object.wait in waitForRestart, so a waiting transaction
     * rechecks its blockers at least this often even without a notifyAll.
     */
    private static final int RESTART_WAIT = NmeRuntimeParameters.PARALLEL_RESTART_WAIT;

    /**
     * Single monitor for all shared coordination state; finishTransaction calls notifyAll on it to
     * wake transactions blocked in waitForRestart.
     */
    private final Object locker = new Object();

    /**
     * Transaction id to its TransactionInfo. It is a concurrent map because finishTransaction,
     * getRecordCoordinator and createConflictResolver read it outside locker; it is only written
     * inside locker.
     */
    private final Map<Long, TransactionInfo> activeTransactionsInfo = new ConcurrentHashMap<>();
    /**
     * Start SCNs of all active transactions, one entry per transaction, kept in ascending order so
     * that min() is the oldest snapshot still in use.
     */
    private final PendingSet activeTransactions = new PendingSet();

    /**
     * Per entity: record id mapped to the id of the transaction that currently holds the write or
     * read lock on it.
     */
    private final Map<INmeEntityBase, Map<Long, Long>> allLockedRecords;
    /**
     * Per entity: insert lock key (origin and source id, matching key, or proposal pair) mapped to
     * the id of the holding transaction.
     */
    private final Map<INmeEntityBase, Map<String, Long>> allLockedInserts;
    /**
     * Per entity: record id mapped to the SCN of the commit that last wrote it. An entry conflicts
     * only with transactions whose start SCN is lower than that value.
     */
    private final Map<INmeEntityBase, Map<Long, Long>> allCommittedRecords;
    /**
     * Per entity: insert lock key mapped to the SCN of the commit that inserted it; it is compared
     * the same way as allCommittedRecords.
     */
    private final Map<INmeEntityBase, Map<String, Long>> allCommittedInserts;
    /**
     * Incremented once per committed transaction and never reset. A new or restarted transaction
     * takes the current value as its snapshot.
     */
    private long lastSCN = 0L;

    private final INmeDataModel model;

    /**
     * Creates empty maps for every instance entity, match proposal entity and master entity of
     * every master view. NmeRecordCoordinator fetches its four maps by entity, so it can only
     * coordinate entities from these three groups.
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    public NmeTransactionCoordinator(INmeDataModel model) {
        this.model = model;
        this.allLockedRecords = new HashMap<>();
        this.allLockedInserts = new HashMap<>();
        this.allCommittedRecords = new HashMap<>();
        this.allCommittedInserts = new HashMap<>();

        for (INmeInstanceEntity type : model.getInstanceLayer().getEntities()){
            allLockedRecords.put(type, new HashMap<>());
            allLockedInserts.put(type, new HashMap<>());
            allCommittedRecords.put(type, new HashMap<>());
            allCommittedInserts.put(type, new HashMap<>());
        }

        for (INmeMatchProposalEntity mpType : model.getInstanceLayer().getMatchProposalEntities()){
            allLockedRecords.put(mpType, new HashMap<>());
            allLockedInserts.put(mpType, new HashMap<>());
            allCommittedRecords.put(mpType, new HashMap<>());
            allCommittedInserts.put(mpType, new HashMap<>());
        }

        for (INmeMasterView mv : model.getMasterModel().getMasterViews()) {
            for (INmeMasterEntity type : mv.getEntities()){
                allLockedRecords.put(type, new HashMap<>());
                allLockedInserts.put(type, new HashMap<>());
                allCommittedRecords.put(type, new HashMap<>());
                allCommittedInserts.put(type, new HashMap<>());
            }
        }

    }

    /**
     * Calls the creator and records the SCN snapshot inside locker. Because lastSCN only changes
     * under the same lock, no commit can slip in between creating the transaction and fixing its
     * snapshot. Read-only transactions are rejected with IllegalArgumentException. A transaction
     * id that is already active fails before its SCN is added to the pending set.
     */
    @Override
    public <T extends INmeBatchTransactionBase> T startTransaction(NmeSupplier<T> transactionCreator) throws NmeException {
        T tran;
        synchronized (locker){
            tran = transactionCreator.get();
            if (tran.isReadOnly()){
                throw new IllegalArgumentException("RO transaction should not be coordinated in parallel-write");
            }
            // The snapshot is the current lastSCN. For example, with lastSCN = 5 the transaction
            // conflicts with any record that is committed from now on with SCN 6 or higher.
            TransactionInfo ti = new TransactionInfo(lastSCN, tran);
            TransactionInfo oldTi = activeTransactionsInfo.put(tran.getTransactionId(), ti);
            if (oldTi != null) {
                throw new NmeExecutionException("Duplicate write transaction start in " + this.getClass().getSimpleName());
            }
            activeTransactions.add(lastSCN);
        }
        return tran;
    }

    /**
     * Runs the finisher, bumps the SCN on commit, releases or promotes this transaction's locks,
     * prunes commit history no longer needed, and wakes waiters. All of this happens under one
     * lock. Read-only transactions return null without touching any state. The returned instant is
     * taken while the lock is still held.
     */
    @Override
    public Instant finishTransaction(INmeBatchTransactionBase tran, boolean committed, NmeRunnable finisher) throws NmeException {
        if (tran.isReadOnly()){
            return null;
        }
        long tranId = tran.getTransactionId();
        TransactionInfo ti = activeTransactionsInfo.get(tranId);
        synchronized (locker){
            // The finisher runs before lastSCN is incremented and before the locks are released.
            // Another transaction therefore cannot start, or claim these records, halfway through
            // the commit.
            finisher.run();
            // A rolled-back transaction leaves lastSCN unchanged, so its writes never show up as
            // newer commits to others.
            if (committed){
                lastSCN++;
            }
            // count < 2 means this is the only active transaction. Every remaining lock is then
            // its own, and any later transaction starts at the current lastSCN, which is at least
            // every committed SCN, so no committed entry could ever exceed a snapshot. Both lock
            // and commit maps can therefore be emptied at once instead of being promoted.
            if (activeTransactions.isSingle()){
                for (Map<Long, Long> lr : allLockedRecords.values()){
                    lr.clear();
                }
                for (Map<String, Long> li : allLockedInserts.values()){
                    li.clear();
                }

                activeTransactionsInfo.remove(tranId);
                activeTransactions.remove(ti.getTranSCN());

                for (Map<Long, Long> cr : allCommittedRecords.values()){
                    cr.clear();
                }
                for (Map<String, Long> ci : allCommittedInserts.values()){
                    ci.clear();
                }
            } else {
                // Uses lastSCN after the increment. With T1 and T2 both started at 5, T1's commit
                // moves lastSCN to 6 and stamps its records 6; T2 then conflicts on them because 6
                // > 5.
                moveToCommitted(tranId, lastSCN, committed);
                activeTransactionsInfo.remove(tranId);
                activeTransactions.remove(ti.getTranSCN());

                // PendingSet.min returns Long.MAX_VALUE when the set is empty, but in this branch
                // at least one other transaction is still pending.
                long min = activeTransactions.min();
                if (min > ti.getTranSCN()){
                    //remove commited records when min has risen above this transaction SCN
                    //when there are no more active trans that started before this transaction,
                    //the conflicting records can be safely removed
                    removeFromCommitted(min);
                }
            }
            // Wakes transactions blocked in waitForRestart so they can check again whether their
            // blockers are still active.
            locker.notifyAll();
            return Instant.now();
        }
    }

    /**
     * Scans every entity's lock maps for entries owned by tranId and removes them. When the
     * transaction committed, it first copies each entry into the matching committed map stamped
     * with tranSCN; on rollback the locks are simply dropped.
     */
    private void moveToCommitted(long tranId, long tranSCN, boolean committed){
        for (Entry<INmeEntityBase, Map<Long, Long>> lockedRecordsEntry : allLockedRecords.entrySet()){
            Iterator<Entry<Long, Long>> iterator = lockedRecordsEntry.getValue().entrySet().iterator();
            Map<Long, Long> committedRecords = allCommittedRecords.get(lockedRecordsEntry.getKey());
            while (iterator.hasNext()){
                Entry<Long, Long> rec = iterator.next();
                // The boxed Long value is unboxed for the comparison with the primitive tranId, so
                // this compares numbers, not references.
                if (rec.getValue() == tranId){
                    if (committed){
                        committedRecords.put(rec.getKey(), tranSCN);
                    }
                    iterator.remove();
                }
            }
        }
        for (Entry<INmeEntityBase, Map<String, Long>> lockedInsertsEntry : allLockedInserts.entrySet()){
            Iterator<Entry<String, Long>> iteratorInsert = lockedInsertsEntry.getValue().entrySet().iterator();
            Map<String, Long> committedInserts = allCommittedInserts.get(lockedInsertsEntry.getKey());
            while (iteratorInsert.hasNext()){
                Entry<String, Long> rec = iteratorInsert.next();
                if (rec.getValue() == tranId){
                    if (committed){
                        committedInserts.put(rec.getKey(), tranSCN);
                    }
                    iteratorInsert.remove();
                }

            }
        }
    }

    /**
     * Drops committed entries whose SCN is at most minSCN, the oldest active snapshot. Such an
     * entry can only conflict with a snapshot below its SCN, and none remains. Example: active
     * snapshots {6}, entry stamped 6, so 6 > 6 is false for every active transaction and the entry
     * is removed.
     */
    private void removeFromCommitted(long minSCN){
        for (Map<Long, Long> committedRecords : allCommittedRecords.values()){
            Iterator<Entry<Long, Long>> iterator = committedRecords.entrySet().iterator();
            while (iterator.hasNext()){
                Entry<Long, Long> rec = iterator.next();
                if (rec.getValue() <= minSCN){
                    iterator.remove();
                }
            }
        }
        for (Map<String, Long> committedInserts : allCommittedInserts.values()){
            Iterator<Entry<String, Long>> iteratorInsert = committedInserts.entrySet().iterator();
            while (iteratorInsert.hasNext()){
                Entry<String, Long> rec = iteratorInsert.next();
                if (rec.getValue() <= minSCN){
                    iteratorInsert.remove();
                }
            }
        }
    }

    /**
     * Returns the transaction's coordinator for the entity, creating it on first use, so all
     * record checks for one transaction and entity share the same conflict lists. Read-only
     * transactions get null. The transaction must have been started through startTransaction,
     * otherwise no TransactionInfo exists for it.
     */
    @Override
    public INmeRecordCoordinator getRecordCoordinator(INmeEntityBase entity, INmeBatchTransactionBase tran) {
        if (tran.isReadOnly()){
            return null;
        }
        TransactionInfo ti = activeTransactionsInfo.get(tran.getTransactionId());
        // Synchronizes on the transaction's own info rather than locker, so that creating
        // coordinators for different transactions does not serialize.
        synchronized (ti){
            NmeRecordCoordinator rc = ti.getRecordCoordinator(entity);
            if (rc != null){
                return rc;
            }
            rc = new NmeRecordCoordinator(tran, entity);
            ti.addRecordCoordinator(entity, rc);
            return rc;
        }
    }

    /**
     * Per-transaction, per-entity view onto the shared lock and commit maps. It records which of
     * this transaction's records hit a conflict, which transactions it waits for, and which read
     * records still need to be checked. Its conflict state is consumed by createConflictResolver
     * and the restart resolver.
     */
    private class NmeRecordCoordinator implements INmeRecordCoordinator{

        private final TransactionInfo tranInfo;
        private final long tranId;

        /**
         * One entry per failed claim, so the same id can appear several times;
         * getConflictedRecordIds removes the duplicates.
         */
        private final List<Long> conflictedRecordIds = new ArrayList<>();
        /**
         * Ids of transactions whose locks blocked a claim. reset never clears this set, but
         * getWaitForTransactionIds(TransactionInfo) filters it to transactions that are still
         * active.
         */
        private final Set<Long> waitForTransactionIds = new HashSet<>();

        /**
         * Ids read by this transaction and not yet locked. After applyReadLocks it holds only the
         * ids whose lock could not be taken.
         */
        private final Set<Long> readLocks = new HashSet<>();

        /**
         * The entity's shared maps, taken from the outer maps of the enclosing coordinator; they
         * are only accessed under locker.
         */
        private final Map<Long, Long> lockedRecords;
        private final Map<String, Long> lockedInserts;
        private final Map<Long, Long> committedRecords;
        private final Map<String, Long> committedInserts;

        public NmeRecordCoordinator(INmeBatchTransactionBase tran, INmeEntityBase type) {
            this.tranInfo = activeTransactionsInfo.get(tran.getTransactionId());
            this.tranId = tran.getTransactionId();

            this.lockedRecords = allLockedRecords.get(type);
            this.lockedInserts = allLockedInserts.get(type);

            this.committedRecords = allCommittedRecords.get(type);
            this.committedInserts = allCommittedInserts.get(type);
        }

        /**
         * Returns a copy as a set, so callers get each conflicted id once and are unaffected by
         * later changes to the list.
         */
        private Set<Long> getConflictedRecordIds() {
            return new HashSet<>(conflictedRecordIds);
        }

        /**
         * Returns the live set, including ids of transactions that have already finished.
         */
        private Set<Long> getWaitForTransactionIds() {
            return waitForTransactionIds;
        }

        /**
         * True when any write claim failed or any read lock is still pending, which includes read
         * locks that applyReadLocks has not processed yet.
         */
        private boolean hasConflicts() {
            return !(conflictedRecordIds.size() <= 0 && readLocks.size() <= 0);
        }

        /**
         * Clears conflicts and read locks after a restart so that the next conflict check starts
         * from nothing.
         */
        private void reset() {
            conflictedRecordIds.clear();
            readLocks.clear();
        }

        /**
         * Inserts are locked by their natural keys, because they are compared by origin and source
         * id rather than by id. Every other change type is locked by record id.
         */
        @Override
        public boolean recordBeingCommited(INmeBatchInstanceRecord record) {
            if (record.getChangeType() == RecordChangeType.INSERT) {
                return _recordBeingInserted(record, getLockKeys(record));
            }
            return _recordBeingCommited(record.getId());
        }

        @Override
        public boolean recordBeingCommited(INmeBatchMatchProposalRecord record) {
            if (record.getChangeType() == RecordChangeType.INSERT){
                return _recordBeingInserted(record,  getLockKeys(record));
            }
            return _recordBeingCommited(record.getId());
        }

        /**
         * Master records always lock by id; the master restart path does not resolve inserts
         * either.
         */
        @Override
        public boolean recordBeingCommited(INmeBatchMasterRecord record) {
            return _recordBeingCommited(record.getId());
        }

        @Override
        public void addReadLock(long recordId) {
            synchronized (locker){
                readLocks.add(recordId);
            }
        }

        /**
         * Records that pass _recordWasRead stay locked under this transaction in lockedRecords and
         * leave readLocks; only the failed ones remain as read conflicts for the restart.
         */
        @Override
        public void applyReadLocks() {
            //check for all readlocks if tran has not been read yet
            //return not read readlocks
            List<Long> readLocksForRestart = new ArrayList<>();
            for (Long recordId : readLocks){
                if (!_recordWasRead(recordId)){
                    readLocksForRestart.add(recordId);
                }
            }
            // Replacing the contents instead of removing entries while iterating avoids a
            // ConcurrentModificationException on the HashSet.
            readLocks.clear();
            readLocks.addAll(readLocksForRestart);
        }

        /**
         * Read-only live view of readLocks. reset clears it, so the resolver must use it before
         * the coordinators are reset.
         */
        private Collection<Long> getReadConflicts() {
            return Collections.unmodifiableCollection(readLocks);
        }


        /**
         * Claims every lock key of an insert in order and backs out on the first clash. It returns
         * false and records a conflict when another active transaction holds a key, or when any
         * key was committed after this transaction's snapshot. On success all keys stay locked
         * under this transaction until it finishes.
         */
        @SuppressWarnings("squid:S3776")
        private boolean _recordBeingInserted(INmeBatchRecordBase record, List<String> lockKeys) {
            synchronized (locker){
                // A record that is now being written is handled as a write claim, so any pending
                // read lock for the same id is dropped.
                readLocks.remove(record.getId());

                for (int i = 0; i < lockKeys.size(); i++) {
                    // put claims the key and returns the previous holder in one step. A foreign
                    // holder is put back on the next line.
                    Long firstTranId = lockedInserts.put(lockKeys.get(i), tranId);
                    if (firstTranId != null && firstTranId != tranId){
                        lockedInserts.put(lockKeys.get(i), firstTranId);
                        // Releases only the keys claimed earlier in this loop. For example, with
                        // keys [k0, k1, k2] and a clash on k2, keys k0 and k1 are removed.
                        for (int j = 0; j < i; j++){
                            lockedInserts.remove(lockKeys.get(j));
                        }
                        conflictedRecordIds.add(record.getId());
                        waitForTransactionIds.add(firstTranId);
                        return false;
                    }
                }

                // This check runs only once every key is locked. A key inserted by a commit newer
                // than the snapshot fails the whole insert without adding a wait target, because
                // the inserting transaction has already finished.
                for (String lockKey : lockKeys) {
                    Long keySCN = committedInserts.get(lockKey);
                    // Example: snapshot 5 and key committed at 6 gives a conflict; a key committed
                    // at 5 or earlier was already visible to this transaction.
                    if (keySCN != null && keySCN > tranInfo.getTranSCN()){
                        for (String removeLockKey : lockKeys) {
                            lockedInserts.remove(removeLockKey);
                        }
                        conflictedRecordIds.add(record.getId());
                        return false;
                    }
                }

                return true;
            }
        }

        /**
         * Claims the record id for this transaction. It fails with a wait target if another active
         * transaction holds the id, and fails without one if the id was committed after this
         * transaction's snapshot. Otherwise the id stays locked until finishTransaction.
         */
        private boolean _recordBeingCommited(long recordId) {
            synchronized (locker){
                readLocks.remove(recordId);
                Long firstTranId = lockedRecords.put(recordId, tranId);
                if (firstTranId != null && firstTranId != tranId){
                    lockedRecords.put(recordId, firstTranId);
                    conflictedRecordIds.add(recordId);
                    waitForTransactionIds.add(firstTranId);
                    return false;
                }
                Long keySCN = committedRecords.get(recordId);
                // Releases the lock taken by the put above, so a record that will be restarted
                // does not keep blocking other transactions.
                if (keySCN != null && keySCN > tranInfo.getTranSCN()){
                    lockedRecords.remove(recordId);
                    conflictedRecordIds.add(recordId);
                    return false;
                }
                return true;
            }
        }

        /**
         * Same claim as _recordBeingCommited, except that a failure is not added to
         * conflictedRecordIds. The caller keeps the id in readLocks instead, and the restart marks
         * it for reprocessing.
         */
        private boolean _recordWasRead(long recordId) {
            synchronized (locker){
                Long firstTranId = lockedRecords.put(recordId, tranId);
                if (firstTranId != null && firstTranId != tranId){
                    lockedRecords.put(recordId, firstTranId);
                    waitForTransactionIds.add(firstTranId);
                    return false;
                }
                Long keySCN = committedRecords.get(recordId);
                if (keySCN != null && keySCN > tranInfo.getTranSCN()){
                    lockedRecords.remove(recordId);
                    return false;
                }
                return true;
            }
        }

        /**
         * Lock keys for an instance insert: origin name and source_id joined by a colon, followed
         * by every matching key string. For example, origin "src" with source_id 42 and matching
         * keys [a, b] gives ["src:42", "a", "b"]. Equal matching keys in two inserts therefore
         * make them conflict.
         */
        private List<String> getLockKeys(INmeBatchInstanceRecord record) {
            List<String> lockKeys = new ArrayList<>();
            lockKeys.add(record.getOriginId().getName() + ":" + record.getValue("source_id"));
            INmeBatchInstanceRecord.INmeMatchingKeyEntries[] matchingKeysArr = record.getMatchingKeys();
            if (matchingKeysArr != null){
                for (INmeBatchInstanceRecord.INmeMatchingKeyEntries mks : matchingKeysArr){
                    for (String mk : mks.getKeys()){
                        lockKeys.add(mk);
                    }
                }
            }
            return lockKeys;
        }

        /**
         * A match proposal insert is locked by its record id and related id pair, so two proposals
         * for the same pair conflict.
         */
        private  List<String> getLockKeys(INmeBatchMatchProposalRecord record) {
            return Collections.singletonList(record.getRecordId() + ":" + record.getRelatedId());
        }

    }

    /**
     * Returns null when none of the transaction's coordinators reports a conflict. Otherwise it
     * throws NmeConflictException if the wait-for graph has a cycle, and returns a restart
     * resolver if it does not.
     */
    @Override
    public INmeTransactionConflictResolver createConflictResolver(INmeBatchTransaction tran) throws NmeException {
        TransactionInfo ti = activeTransactionsInfo.get(tran.getTransactionId());
        AssertUtil.assertNotNull(ti, "Unknown batch transaction");
        if (!hasConflicts(ti)){
            //there are no conflicts
            return null;
        }
        // The deadlock check must come before the resolver, because resolveConflicts blocks until
        // every awaited transaction has finished.
        checkForDeadlock(ti);
        return new NmeTransactionConflictRestartResolver(this, model, tran, ti);
    }

    /**
     * Stops at the first coordinator with a failed claim or a pending read lock.
     */
    private boolean hasConflicts(TransactionInfo ti) {
        for (NmeRecordCoordinator rc : ti.getRecordCoordinators().values()){
            if (rc.hasConflicts()){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a wait-for graph over all active transactions under locker and fails when findCycles
     * reports any cycle. The cycle does not need to involve ti. When ti waits for no active
     * transaction it returns at once, because ti cannot be waiting in a cycle.
     */
    private void checkForDeadlock(TransactionInfo ti) throws NmeConflictException {
        synchronized (locker){
            Set<Long> waitForTransactionIds = getWaitForTransactionIds(ti);
            if (waitForTransactionIds.isEmpty()){
                return;
            }

            GraphScc<TransactionInfo> waitForGraph = new GraphScc<>();

            Map<Long, GraphScc.Node<TransactionInfo>> waitForGraphNodes = new HashMap<>();

            // One node per active transaction. Every id from getWaitForTransactionIds is an active
            // one, so the lookup in the next loop finds a node.
            for (TransactionInfo activeTranInfo : activeTransactionsInfo.values()){
                Node<TransactionInfo> node = waitForGraph.createNode(activeTranInfo);
                waitForGraphNodes.put(activeTranInfo.getTranId(), node);
            }

            for (TransactionInfo activeTranInfo : activeTransactionsInfo.values()){
                Node<TransactionInfo> waitingNode = waitForGraphNodes.get(activeTranInfo.getTranId());
                for (long waitForTranId : getWaitForTransactionIds(activeTranInfo)){
                    Node<TransactionInfo> node2waitFor = waitForGraphNodes.get(waitForTranId);
                    // Reversing every edge keeps the same cycles, so the direction of the edges
                    // does not change the deadlock result.
                    node2waitFor.addKid(waitingNode); // connect nodes in opposite direction
                }
            }

            // Only the first reported cycle goes into the message.
            Collection<Set<TransactionInfo>> cycles = waitForGraph.findCycles();
            if (!cycles.isEmpty()){
                throw new NmeConflictException(MessageFormat.format("Transaction {0} leads to deadlock, rollbacking. WaitForTransactions: {1}.\nDetails: {2}",
                        ti.getTranId(),
                        waitForTransactionIds,
                        getDeadlockMessage(cycles.iterator().next())));
            }
        }
    }

    /**
     * Lists the cycle's transaction ids joined by arrows, closed by repeating the first one, then
     * each transaction's conflicts. The order follows the set's iteration and not necessarily the
     * order of the waits. Example: members 7 and 9 give "7 -> 9 -> 7".
     */
    private String getDeadlockMessage(Set<TransactionInfo> cycle) {
        StringBuilder sb = new StringBuilder();
        for (TransactionInfo ti : cycle){
            sb.append(ti.tranId).append(" -> ");
        }
        sb.append(cycle.iterator().next().tranId).append("\n");
        for (TransactionInfo ti : cycle){
            sb.append(ti.tranId).append("\n");
            appendConflictedRecords(sb, ti);
        }
        return sb.toString();
    }

    /**
     * Appends one line per coordinator with conflicts: entity, conflicted ids, then pending read
     * locks.
     */
    private void appendConflictedRecords(StringBuilder sb, TransactionInfo ti) {
        for (Entry<INmeEntityBase, NmeRecordCoordinator> entry : ti.getRecordCoordinators().entrySet()){
            if (entry.getValue().hasConflicts()){
                sb.append("\n").append(entry.getKey().toString()).append(" : ").append(entry.getValue().getConflictedRecordIds())
                        .append(" : ").append(entry.getValue().getReadConflicts());
            }
        }
    }

    /**
     * Blocks until none of the transactions this one waited for is still active, then moves the
     * transaction to a fresh snapshot. Commits made by those transactions stop counting as
     * conflicts, and the transaction can then see their data. Fails if the persistence cannot
     * restart part of a transaction.
     */
    public void waitForRestart(INmeBatchTransactionBase tran) throws NmeException {
        TransactionInfo ti = activeTransactionsInfo.get(tran.getTransactionId());
        AssertUtil.assertNotNull(ti, "Unknown batch transaction");
        Set<Long> waitForTransactionIds;
        synchronized (locker){
            waitForTransactionIds = getWaitForTransactionIds(ti);
            // The set is recomputed after every wake-up, because finishTransaction removes
            // finished transactions from activeTransactionsInfo before it notifies.
            while (!waitForTransactionIds.isEmpty()){
                try {
                    // Releases locker while waiting, so the awaited transactions can enter
                    // finishTransaction.
                    locker.wait(RESTART_WAIT);
                } catch (InterruptedException ie){
                    throw new NmeExecutionException("Interrupted while waiting for restart of transaction {0}", ti.getTranId());
                }
                waitForTransactionIds = getWaitForTransactionIds(ti);
            }
        }
        // This check comes after the wait, so the conflicting transactions have finished before
        // the restart is refused.
        if (!tran.supportsParallelExecution()){
            throw new NmeConflictException("Underlying persistence does not support partial transaction restart");
        }
        synchronized (locker){
            // Removing the old SCN and adding lastSCN keeps PendingSet ascending, because lastSCN
            // is the largest SCN any transaction can hold. Example: snapshot 5 and lastSCN 8 give
            // pending {…, 8}, and commits stamped 6 to 8 no longer conflict.
            activeTransactions.remove(ti.getTranSCN());
            ti.updateTranSCN(lastSCN);
            activeTransactions.add(lastSCN);
            tran.getTransaction().updateVisibility();
        }
    }

    /**
     * Collects the wait targets of every coordinator of the transaction, keeping only transactions
     * still present in activeTransactionsInfo.
     */
    private Set<Long> getWaitForTransactionIds(TransactionInfo ti) {
        Set<Long> waitForTranIds = new HashSet<>();
        for (NmeRecordCoordinator rc : ti.getRecordCoordinators().values()){
            for (Long id : rc.getWaitForTransactionIds()){
                if (activeTransactionsInfo.containsKey(id)) {
                    waitForTranIds.add(id);
                }
            }
        }
        return waitForTranIds;
    }

    /**
     * Single-use restart resolver for one conflicted transaction. It re-reads the transaction's
     * own records, selects the conflicted and dependent ones, and writes them again using the
     * current stored versions.
     */
    private static class NmeTransactionConflictRestartResolver implements INmeTransactionConflictResolver{

        private final NmeTransactionCoordinator coordinator;
        private final INmeDataModel model;
        private final INmeBatchTransaction tran;
        private final TransactionInfo tranInfo;


        public NmeTransactionConflictRestartResolver(NmeTransactionCoordinator coordinator, INmeDataModel model, INmeBatchTransaction tran, TransactionInfo tranInfo) {
            this.coordinator = coordinator;
            this.model = model;
            this.tran = tran;
            this.tranInfo = tranInfo;
        }

        /**
         * Waits for the blockers and refreshes the snapshot first. It then collects the instance
         * ids referenced by conflicted match proposals, and for every instance and master entity
         * rewrites the conflicted, referenced and read-locked records through a fresh writer.
         * Finally it resets all conflict state. Entities with nothing to redo only get their
         * writer closed.
         */
        @SuppressWarnings({"squid:S3776", "squid:S134", "squid:MethodCyclomaticComplexity", "squid:CallToDeprecatedMethod"})
        @Override
        public void resolveConflicts(INmeProgressReporter progressReporterRestart, INmeRestartRecordProcessorProvider rpProvider) throws NmeException {
            // Must run first; it may block, and it fails when partial restart is unsupported,
            // before any record is touched.
            coordinator.waitForRestart(tran);

            // Per instance entity: column name to the ids to restart. The code here fills only the
            // "id" column.
            Map<INmeInstanceEntity, Map<String, Set<Long>>> requiredInstanceRecords = new HashMap<>();
            for (INmeInstanceEntity type : model.getInstanceLayer().getEntities()){
                requiredInstanceRecords.put(type, new HashMap<>());
            }

            // Conflicted proposals are not rewritten here. They only add their two referenced
            // instance ids, so that both instance records are restarted with them.
            for (INmeMatchProposalEntity mpType : model.getInstanceLayer().getMatchProposalEntities()){
                if (tranInfo.getRecordCoordinator(mpType) != null){
                    Set<Long> instanceRequests = requiredInstanceRecords.get(mpType.getInstanceEntity()).get("id");
                    if (instanceRequests == null){
                        instanceRequests = new HashSet<>();
                        requiredInstanceRecords.get(mpType.getInstanceEntity()).put("id", instanceRequests);
                    }
                    INmeBatchMatchProposalAccessor acc = tran.getMatchProposalAccessor(mpType);
                    Set<Long> conflictedProposalIds = tranInfo.getRecordCoordinator(mpType).getConflictedRecordIds();
                    // The full proposal holder is scanned and filtered by the conflicted ids.
                    Iterable<INmeBatchMatchProposalRecord> mpRecords = acc.getRecordHolder().openReader();
                    for (INmeBatchMatchProposalRecord mpRecord : mpRecords){
                        if (conflictedProposalIds.contains(mpRecord.getId())){
                            instanceRequests.add(mpRecord.getRecordId());
                            instanceRequests.add(mpRecord.getRelatedId());
                        }
                    }
                    //close writer to release locks
                    acc.getRecordHolder().openWriter().close();
                }
            }

            INmeProgressReporter recSelProgress = progressReporterRestart.createSubtask("Record selection");
            recSelProgress.taskStarted();

            long restartedTotalCount = 0L;

            // Instance requests collected for an entity this transaction never coordinated are
            // skipped together with that entity.
            for (INmeInstanceEntity instType : model.getInstanceLayer().getEntities()){
                NmeRecordCoordinator instRecordCoordinator = tranInfo.getRecordCoordinator(instType);
                Map<String, Set<Long>> instanceRequests = requiredInstanceRecords.get(instType);
                if (instRecordCoordinator == null){
                    //nothing to do
                    continue;
                }
                // instanceRequests is never null here, because every instance entity was given a
                // map above.
                if (!instRecordCoordinator.hasConflicts() && (instanceRequests == null || instanceRequests.isEmpty())){
                    //close writer to release locks - nothing will change
                    tran.getInstanceAccessor(instType).getRecordHolder().openWriter().close();
                    continue;
                }

                INmeProgressReporter instProgress = recSelProgress.createSubtask(instType.getName());
                instProgress.taskStarted();

                INmeBatchInstanceAccessor instAcc = tran.getInstanceAccessor(instType);
                INmeRestartRecordProcessor<INmeBatchInstanceRecord> recordProcessor = rpProvider.createRestartRecordProcessor(tran, instType);

                // The conflicted ids are snapshotted before the records are rewritten, and both
                // temporary storages are disposed in the finally block even when resolving throws.
                Set<Long> conflictedIds = instRecordCoordinator.getConflictedRecordIds();
                INmeRecordStorage<INmeBatchInstanceRecord> recordStorage = tran.createGenericStorage(instAcc.getSerializer());
                INmeRecordStorage<INmeBatchInstanceRecord> recordStorageInserts = tran.createGenericStorage(instAcc.getSerializer());

                long count = 0;

                try {
                    // Selects every record with a conflicted id or a referenced id, splitting
                    // inserts from other changes because they are matched in the database by
                    // different keys.
                    for (INmeBatchInstanceRecord rec : instAcc.getRecordHolder().openReader()) {
                        boolean isInstanceReq = isInstanceRequest(rec, instanceRequests);
                        if (!conflictedIds.contains(rec.getId()) && !isInstanceReq){
                            continue;
                        }
                        if (rec.getChangeType() == RecordChangeType.INSERT){
                            recordStorageInserts.addRecord(rec);
                        } else {
                            recordStorage.addRecord(rec);
                        }
                    }

                    //close writer to release locks
                    instAcc.getRecordHolder().openWriter().close();

                    // A new writer is opened only after the records are copied out and the
                    // previous writer is closed, so the rewritten records replace the holder's
                    // contents.
                    INmeRecordWriter<INmeBatchInstanceRecord>  writer = instAcc.getRecordHolder().openWriter();

                    // Updates, then inserts, then read locks all go through the same writer; count
                    // is their total number of written records.
                    count = resolveUpdates(recordStorage, instAcc, recordProcessor, writer);
                    count += resolveInserts(recordStorageInserts, instAcc, recordProcessor, writer);
                    count += resolveReadLocks(instRecordCoordinator.getReadConflicts(), instAcc, writer);

                    writer.close();

                } finally {
                    DisposableHolder.safeDispose(recordStorage);
                    DisposableHolder.safeDispose(recordStorageInserts);
                }

                instProgress.setDetail(MessageFormat.format("{0} record(s)", count));
                instProgress.taskFinished();
                restartedTotalCount += count;
            }

            // Same flow as for instance entities, but without referenced ids and without resolving
            // inserts.
            for (INmeMasterView mv : model.getMasterModel().getMasterViews()){
                for (INmeMasterEntity mt : mv.getEntities()) {
                    NmeRecordCoordinator recordCoordinator = tranInfo.getRecordCoordinator(mt);
                    if (recordCoordinator == null) {
                        continue;
                    }
                    if (!recordCoordinator.hasConflicts()) {
                        //close writer to release locks - nothing will change
                        tran.getMasterAccessor(mt).getRecordHolder().openWriter().close();
                        continue;
                    }

                    INmeProgressReporter instProgress = recSelProgress.createSubtask(mv.getName() + "." + mt.getName());
                    instProgress.taskStarted();

                    INmeBatchMasterAccessor masterAccessor = tran.getMasterAccessor(mt);
                    INmeRestartRecordProcessor<INmeBatchMasterRecord> recordProcessor = rpProvider.createRestartRecordProcessor(tran, mt);

                    Set<Long> conflictedIds = recordCoordinator.getConflictedRecordIds();
                    INmeRecordStorage<INmeBatchMasterRecord> recordStorage = tran.createGenericStorage(masterAccessor.getSerializer());
                    // Created and disposed like the instance one; the master path never reads it.
                    INmeRecordStorage<INmeBatchMasterRecord> recordStorageInserts = tran.createGenericStorage(masterAccessor.getSerializer());
                    long count = 0;

                    try {
                        for (INmeBatchMasterRecord rec : masterAccessor.getRecordHolder().openReader()) {
                            if (conflictedIds.contains(rec.getId())) {
                                if (rec.getChangeType() == RecordChangeType.INSERT){
                                    recordStorageInserts.addRecord(rec);
                                } else {
                                    recordStorage.addRecord(rec);
                                }
                            }
                        }

                        //close writer to release locks
                        masterAccessor.getRecordHolder().openWriter().close();

                        INmeRecordWriter<INmeBatchMasterRecord>  writer = masterAccessor.getRecordHolder().openWriter();

                        count = resolveUpdates(recordStorage, masterAccessor, recordProcessor, writer);
                        //no inserts in master
                        count += resolveReadLocks(recordCoordinator.getReadConflicts(), masterAccessor, writer);

                        writer.close();

                    } finally {
                        DisposableHolder.safeDispose(recordStorage);
                        DisposableHolder.safeDispose(recordStorageInserts);
                    }


                    instProgress.setDetail(MessageFormat.format("{0} record(s)", count));
                    instProgress.taskFinished();
                    restartedTotalCount += count;
                }
            }

            // Runs after every entity is rewritten, because resolveReadLocks reads the live
            // read-lock views that reset clears.
            for (NmeRecordCoordinator rc : tranInfo.getRecordCoordinators().values()){
                rc.reset();
            }

            recSelProgress.setDetail(MessageFormat.format("total {0} record(s) restarted", restartedTotalCount));
            recSelProgress.taskFinished();
        }

        /**
         * True when the record matches any request. The key "id" compares the record id; any other
         * key reads that column and expects a Long value.
         */
        @SuppressWarnings("squid:CallToDeprecatedMethod")
        private boolean isInstanceRequest(INmeBatchInstanceRecord record, Map<String, Set<Long>> instanceRequests){
            for (Entry<String, Set<Long>> irEntry : instanceRequests.entrySet()){
                Long fkValue;
                if ("id".equals(irEntry.getKey())){
                    fkValue = record.getId();
                } else {
                    // A column that does not hold a Long value fails this cast.
                    fkValue = (Long)record.getValue(irEntry.getKey());
                }
                if (irEntry.getValue().contains(fkValue)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Looks up the current stored version of each restarted record by id and lets the
         * processor merge the two. A null merge falls back to the stored record marked for
         * reprocessing. With neither a merge result nor a stored record the restart fails. Returns
         * the number of records written.
         */
        @SuppressWarnings("squid:S3776")
        private long resolveUpdates(INmeRecordStorage<INmeBatchInstanceRecord> recordStorage,
                                    INmeBatchInstanceAccessor instAcc,
                                    INmeRestartRecordProcessor<INmeBatchInstanceRecord> recordProcessor,
                                    INmeRecordWriter<INmeBatchInstanceRecord>  writer) throws NmeException{
            long count = 0;
            // Ordered lookup: the result at position i belongs to the i-th request, which is what
            // the index below depends on.
            INmeOrderedInList<INmeBatchInstanceRecord> inList = instAcc.createOrderedDbInList("id", null, SearchScope.ALL);
            try {
                for (INmeBatchInstanceRecord rec : recordStorage.createReader()) {
                    inList.addRequest(rec.getId());
                }
                // The storage is read a second time in the same order as when the requests were
                // added, so index pairs each restarted record with its own lookup result.
                INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
                long index = 0;

                for (INmeBatchInstanceRecord restartedRecord : recordStorage.createReader()) {
                    // getFirstItem may return null when no stored record has this id.
                    INmeBatchInstanceRecord storedRecord = matchedList.getFirstItem(index++);
                    INmeBatchInstanceRecord updatedRecord = recordProcessor.updateRecord(restartedRecord, storedRecord);
                    if (updatedRecord != null){
                        updatedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(updatedRecord);
                        count++;
                    } else if (storedRecord == null){
                        throw new NmeConflictException("Unable to correctly restart conflicted record " + restartedRecord);
                    } else {
                        //no result from the processor: the stored version is written again, marked for reprocessing
                        storedRecord.markForReprocessing();
                        storedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(storedRecord);
                        count++;
                    }
                }
            } finally {
                inList.dispose();
            }
            return count;
        }

        /**
         * Like resolveUpdates, but inserts are looked up by source_id. Several stored records can
         * share a source_id, so the one from the same origin is picked. Example: source_id 42
         * present for origins A and B; a restarted insert from B is paired with B's stored record.
         */
        @SuppressWarnings({"squid:S3776", "squid:CallToDeprecatedMethod"})
        private long resolveInserts(INmeRecordStorage<INmeBatchInstanceRecord> recordStorageInserts,
                                    INmeBatchInstanceAccessor instAcc,
                                    INmeRestartRecordProcessor<INmeBatchInstanceRecord> recordProcessor,
                                    INmeRecordWriter<INmeBatchInstanceRecord>  writer) throws NmeException{
            long count = 0;
            long index = 0;
            // Each request can match several records, so getItems is used below instead of
            // getFirstItem.
            INmeOrderedInList<INmeBatchInstanceRecord> inList = instAcc.createOrderedDbInList("source_id", null, SearchScope.ALL);
            try {
                for (INmeBatchInstanceRecord rec : recordStorageInserts.createReader()) {
                    inList.addRequest(rec.getValue("source_id"));
                }

                INmeMatchedInList<INmeBatchInstanceRecord> matchedList = inList.getMatched(true);
                for (INmeBatchInstanceRecord restartedRecord : recordStorageInserts.createReader()) {
                    INmeBatchInstanceRecord storedRecord = null;
                    for (INmeBatchInstanceRecord rec : matchedList.getItems(index)){
                        // Origins are compared by reference, not with equals.
                        if (rec.getOriginId() == restartedRecord.getOriginId()){
                            storedRecord = rec;
                            break;
                        }
                    }
                    // Advanced once per restarted record, whether a match was found or not, to
                    // stay aligned with the request order.
                    index++;
                    INmeBatchInstanceRecord updatedRecord = recordProcessor.updateRecord(restartedRecord, storedRecord);
                    if (updatedRecord != null){
                        updatedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(updatedRecord);
                        count++;
                    } else if (storedRecord == null){
                        throw new NmeConflictException("Unable to correctly restart conflicted record " + restartedRecord);
                    } else {
                        //no result from the processor: the stored version is written again, marked for reprocessing
                        storedRecord.markForReprocessing();
                        storedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(storedRecord);
                        count++;
                    }
                }
            } finally {
                inList.dispose();
            }
            return count;
        }

        /**
         * Reloads each read-locked record that still exists, marks it for reprocessing and writes
         * it again. Read-lock ids with no stored record are skipped. Returns the number of records
         * written.
         */
        private long resolveReadLocks(Collection<Long> readLocks, INmeBatchInstanceAccessor instAcc, INmeRecordWriter<INmeBatchInstanceRecord>  writer) throws NmeException{
            long count = 0;
            INmeUnorderedInList<INmeBatchInstanceRecord> inList = instAcc.createUnorderedDbInList("id", SearchScope.EXISTING);
            try {
                for (Long readLock: readLocks) {
                    inList.addRequest(readLock);
                }
                for (INmeBatchInstanceRecord rec : inList.getMatched()) {
                    rec.markForReprocessing();
                    writer.addRecord(rec);
                    count++;
                }
            } finally {
                inList.dispose();
            }
            return count;
        }

        /**
         * Master counterpart of the instance resolveUpdates, with the same pairing by position and
         * the same fallback and failure rules.
         */
        @SuppressWarnings("squid:S3776")
        private long resolveUpdates(INmeRecordStorage<INmeBatchMasterRecord> recordStorage,
                                    INmeBatchMasterAccessor mastAcc,
                                    INmeRestartRecordProcessor<INmeBatchMasterRecord> recordProcessor,
                                    INmeRecordWriter<INmeBatchMasterRecord>  writer) throws NmeException{
            long count = 0;
            INmeOrderedInList<INmeBatchMasterRecord> inList = mastAcc.createOrderedDbInList("id", SearchScope.ALL);
            try {
                for (INmeBatchMasterRecord rec : recordStorage.createReader()) {
                    inList.addRequest(rec.getId());
                }
                INmeMatchedInList<INmeBatchMasterRecord> matchedList = inList.getMatched(true);
                long index = 0;
                for (INmeBatchMasterRecord restartedRecord : recordStorage.createReader()) {
                    INmeBatchMasterRecord storedRecord = matchedList.getFirstItem(index++);
                    INmeBatchMasterRecord updatedRecord = recordProcessor.updateRecord(restartedRecord, storedRecord);
                    if (updatedRecord != null){
                        updatedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(updatedRecord);
                        count++;
                    } else if (storedRecord == null){
                        throw new NmeConflictException("Unable to correctly restart conflicted record " + restartedRecord);
                    } else {
                        storedRecord.markForReprocessing();
                        storedRecord.fillRestartColumns(restartedRecord);
                        writer.addRecord(storedRecord);
                        count++;
                    }
                }
            } finally {
                inList.dispose();
            }
            return count;
        }

        /**
         * Master counterpart of the instance resolveReadLocks.
         */
        private long resolveReadLocks(Collection<Long> readLocks, INmeBatchMasterAccessor mastAcc, INmeRecordWriter<INmeBatchMasterRecord>  writer) throws NmeException{
            long count = 0;
            INmeUnorderedInList<INmeBatchMasterRecord> inList = mastAcc.createUnorderedDbInList("id", SearchScope.EXISTING);
            try {
                for (Long readLock: readLocks) {
                    inList.addRequest(readLock);
                }
                for (INmeBatchMasterRecord rec : inList.getMatched()) {
                    rec.markForReprocessing();
                    writer.addRecord(rec);
                    count++;
                }
            } finally {
                inList.dispose();
            }
            return count;
        }
    }

    /**
     * Per-transaction bookkeeping: its id, its current snapshot SCN and its coordinators, one per
     * entity.
     */
    static class TransactionInfo {

        private final long tranId;
        /**
         * Not final, because waitForRestart moves it forward to lastSCN on restart.
         */
        private long tranSCN;
        /**
         * Plain HashMap; getRecordCoordinator in the coordinator synchronizes on this
         * TransactionInfo when it adds entries.
         */
        private final Map<INmeEntityBase, NmeRecordCoordinator> recordCoordinators = new HashMap<>();

        TransactionInfo(long tranSCN, INmeBatchTransactionBase tran) {
            this.tranId = tran.getTransactionId();
            this.tranSCN = tranSCN;
        }

        long getTranId() {
            return tranId;
        }

        long getTranSCN() {
            return tranSCN;
        }

        /**
         * Must be paired with the PendingSet update under locker, otherwise min() and this value
         * disagree.
         */
        void updateTranSCN(long tranSCN) {
            this.tranSCN = tranSCN;
        }

        NmeRecordCoordinator getRecordCoordinator(INmeEntityBase type){
            return recordCoordinators.get(type);
        }
        Map<INmeEntityBase, NmeRecordCoordinator> getRecordCoordinators(){
            return recordCoordinators;
        }

        void addRecordCoordinator(INmeEntityBase type, NmeRecordCoordinator rc){
            recordCoordinators.put(type, rc);
        }
    }

    /**
     * Growable array of the active start SCNs. Values are always appended in non-decreasing order
     * and removal shifts the tail down, so the array stays sorted and its first element is the
     * minimum. Duplicate SCNs are allowed, one per transaction.
     */
    @SuppressWarnings("squid:S1699")
    private static class PendingSet {

        /**
         * Starts with room for 100 SCNs.
         */
        private long data[] = new long[100];
        private int count = 0;

        private void add(long batch){
            if (count >= data.length){
                // Grows by a third: a full array of 100 becomes 133.
                long[] nd = new long[count * 4 / 3];
                System.arraycopy(data, 0, nd, 0, count);
                data = nd;
            }
            data[count++] = batch;
        }
        private void remove(long val){
            int i;
            // Linear search for the first equal value; with duplicates, which copy is removed does
            // not matter.
            for (i = 0; i < count && data[i] != val; i++) { }
            if (i >= count){
                throw new IllegalStateException("#" + val + " not in pending state");
            }
            count--;
            // Shifts the tail one slot to the left, which keeps the order needed by min().
            System.arraycopy(data, i + 1, data, i, count - i);
        }
        private boolean isSingle(){
            // True for zero or one active transaction; finishTransaction calls it while the
            // finishing transaction is still counted.
            return count < 2;
        }
        private long min(){
            // An empty set gives Long.MAX_VALUE, which is larger than any real SCN.
            return count < 1 ? Long.MAX_VALUE : data[0];
        }
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < count; i++){
                if (i > 0){
                    sb.append(',');
                }
                sb.append(data[i]);
            }
            sb.append('}');
            return sb.toString();
        }

    }

}
