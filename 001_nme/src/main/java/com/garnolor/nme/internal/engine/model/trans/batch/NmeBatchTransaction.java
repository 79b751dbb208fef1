/*
 * Runs one batch transaction on top of a persistent transaction. It hands out cached per-entity
 * accessors for instances, masters and match proposals, and runs a consolidation plan against
 * itself, either in sequence or as parallel tasks on private sub-transactions. It then commits or
 * rolls back. A writing commit creates an event session, commits all accessors and loops through
 * conflict resolution and re-consolidation until the coordinator returns no resolver. Only then
 * does the transaction coordinator commit the persistent transaction. Helper structures such as
 * hashers, storages and uniquers are registered in a shared disposable holder, which both commit
 * paths and rollback empty as their last step.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;
import com.garnolor.nme.internal.engine.model.NmeMatchProposalEntity;
import com.garnolor.nme.internal.engine.model.NmeModelImpl;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.memory.NmeInMemoryDuplicateDetector;
import com.garnolor.nme.io.memory.NmeInMemoryUniquer;
import com.garnolor.nme.io.serialized.NmeExternalRecordJoiner;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.io.serialized.NmeHybridHasher;
import com.garnolor.nme.io.serialized.StringMapSerializer;
import com.garnolor.nme.util.NmeLog;
import com.garnolor.nme.util.parallel.IParallelRunContext;
import com.garnolor.nme.util.parallel.ParallelExecutor;
import com.garnolor.nme.util.parallel.ParallelTaskBase;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The accessor maps are filled lazily under the instance lock and keyed by entity, so each entity
 * gets at most one accessor per transaction. The set of private sub-transactions has its own lock
 * because parallel consolidation tasks add to it from worker threads.
 */
public class NmeBatchTransaction implements INmeBatchTransactionEx {

    /**
     * Combined record count of instance and master accessors at or above which consolidation may
     * run in parallel; read as a constant rather than through getValue like the settings below.
     */
    private static final long E_PARALLEL_THR = NmeRuntimeParameters.CONSOLIDATION_PARALLEL_THRESHOLD;
    /**
     * Worker count for parallel consolidation; a value of 1 or less keeps consolidation
     * sequential.
     */
    private final int consolidationParallel = NmeRuntimeParameters.CONSOLIDATION_PARALLEL.getValue();
    /**
     * Worker count and total record threshold for parallel commit of accessors. A parallel commit
     * also needs the persistent transaction to support parallel execution.
     */
    private final int commitParallel = NmeRuntimeParameters.COMMIT_PARALLEL.getValue();
    private final long commitParallelThreshold = NmeRuntimeParameters.COMMIT_PARALLEL_THRESHOLD.getValue();

    private final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeBatchTransaction.class);
    private final INmePersistentTransaction trans;
    private final NmeModelImpl owner;
    private final Map<INmeInstanceEntity, NmeBatchInstanceAccessor> instAccessors = new HashMap<>();
    private final Map<INmeMasterEntity, INmeBatchMasterAccessorBase> masterAccessors = new HashMap<>();
    private final Map<INmeMatchProposalEntity, NmeBatchMatchProposalAccessor> matchProposalAccessors = new HashMap<>();
    /**
     * Private sub-transactions created for parallel work; guarded by its own monitor and removed
     * again through removeSubtransaction.
     */
    private final Set<NmePrivateBatchTransaction> privateTrans = new HashSet<>();

    private final boolean readOnly;
    private final long transactionId;
    /**
     * Captured once at construction, so every caller in this transaction sees the same reference
     * time.
     */
    private final Date referenceTimestamp;
    /**
     * Set only when a commit succeeds, from the read-only commit or from the coordinator's
     * finishTransaction.
     */
    private Instant commitTimestamp;
    protected final INmeEventHandlerConfig.INmeEventHandler eventHandler;
    /**
     * Created only by the writing commit and null otherwise, which is why rollback checks it
     * before use.
     */
    protected INmeEventHandlerConfig.INmeEventHandlerSession eventSession = null;

    /**
     * Owns the temporary structures returned by the create methods below; commit and rollback call
     * disposeUndisposed on it after the accessors are disposed.
     */
    protected final DisposableHolder disposableHolder = new DisposableHolder();

    public NmeBatchTransaction(INmePersistentTransaction trans, INmeEventHandlerConfig.INmeEventHandler eventHandler, boolean readOnly, NmeModelImpl owner) throws NmeException {
        this.owner = owner;
        this.trans = trans;
        this.readOnly = readOnly;
        this.transactionId = trans.getTransactionId();
        this.referenceTimestamp = new Date();
        this.eventHandler = eventHandler;
    }

    @Override
    public boolean supportsParallelExecution() {
        return trans.supportsParallelExecution();
    }

    @Override
    public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
        // Each call opens a new private persistent transaction and wraps it. It is registered
        // under the set's lock because consolidation tasks call this concurrently.
        INmePrivatePersistentTransaction privatePersistentTrans = trans.createParallelAccessor();
        NmePrivateBatchTransaction privateBatchTrans = new NmePrivateBatchTransaction(this, privatePersistentTrans);
        synchronized (privateTrans) {
            privateTrans.add(privateBatchTrans);
        }
        return privateBatchTrans;
    }


    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        // Uses the owner's current consolidation plan; commitPrepare also comes through here when
        // it re-consolidates after conflicts.
        applyChanges(owner.getConsolidationPlan(), progressReporter, taskExecutionCtx);
    }

    @Override
    public void applyChanges(List<INmeConsolidationAction> consolidationPlan, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        if (useParallelConsolidation()) {
            applyChangesParallel(consolidationPlan, progress, taskExecutionCtx);
        } else {
            progress.taskStarted();
            // All subtasks are created before any action runs, so the reporter knows the full list
            // up front. The actions then execute strictly in plan order against this transaction
            // itself.
            List<INmeProgressReporter> subProgress = new ArrayList<>();
            for (INmeConsolidationAction op : consolidationPlan) {
                subProgress.add(progress.createSubtask(op.toString()));
            }
            int planSize = consolidationPlan.size();
            for (int i = 0; i < planSize; ++i) {
                INmeProgressReporter rep = subProgress.get(i);
                rep.taskStarted();
                consolidationPlan.get(i).execute(this, rep, taskExecutionCtx);
                rep.taskFinished();
            }
            progress.taskFinished();
        }
    }

    /**
     * Parallel consolidation needs persistent support, more than one worker and enough data. The
     * record counts of the instance and master accessors are summed under the instance lock; match
     * proposal accessors are not counted. For example, accessors holding 300 and 500 records give
     * 800, which stays sequential under a threshold of 1000.
     */
    private boolean useParallelConsolidation() {
        if (!supportsParallelExecution())
            return false;
        if (consolidationParallel <= 1)
            return false;
        long count = 0;
        synchronized (this) {
            for (NmeBatchInstanceAccessor acc : instAccessors.values()) {
                count += acc.getRecordHolder().getRecordCount();
            }
            for (INmeBatchMasterAccessorBase acc : masterAccessors.values()) {
                count += acc.getRecordCount();
            }
        }
        return count >= E_PARALLEL_THR;
    }

    /**
     * Each plan action becomes a task whose dependencies, results and read and write locks come
     * from the action. The executor then runs them with the configured number of workers.
     */
    private void applyChangesParallel(List<INmeConsolidationAction> consolidationPlan, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        progress.taskStarted();
        progress.setDetail(MessageFormat.format("parallel = {0}", consolidationParallel));
        List<ParallelTaskBase> tasks = new ArrayList<>();
        for (INmeConsolidationAction op : consolidationPlan) {
            INmeProgressReporter subProgress = progress.createSubtask(op.toString());
            ParallelTaskBase task = new ConsolidationOpTask(op, subProgress, taskExecutionCtx);
            tasks.add(task);
        }
        ParallelExecutor pe = new ParallelExecutor(consolidationParallel);
        pe.addAll(tasks);
        // On failure only the first collected error is rethrown, after unwrapping: an NmeException
        // as it is, anything else as unchecked. The progress reporter is then not marked finished.
        if (!pe.run()) {
            Throwable cause = pe.getErrors().iterator().next();
            cause = ExceptionUtil.unwrapException(cause);
            if (cause instanceof NmeException) {
                throw (NmeException) cause;
            } else {
                ExceptionUtil.throwUncheckedThrowable(cause);
            }
        }
        progress.taskFinished();
    }

    @Override
    public DisposableHolder getDisposableHolder() {
        return disposableHolder;
    }

    INmeParallelStrategy.INmeTransactionCoordinator getTransactionCoordinator() {
        return owner.getTransactionCoordinator();
    }

    @Override
    public synchronized INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
        NmeBatchInstanceAccessor acc = instAccessors.get(entity);
        if (acc != null) {
            return acc;
        } else {
            acc = new NmeBatchInstanceAccessor(this, (NmeInstanceEntity) entity);
            instAccessors.put(entity, acc);
            return acc;
        }
    }

    @Override
    public synchronized INmeBatchMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException {
        if (masterAccessors.containsKey(entity)) {
            return masterAccessors.get(entity);
        } else {
            // The entity class builds the accessor with a record coordinator from the transaction
            // coordinator. A null result is returned but not cached, so a later call tries again.
            INmeBatchMasterAccessorBase acc = ((AbstractMasterEntity) entity).createBatchMasterAccessor(this, getTransactionCoordinator().getRecordCoordinator(entity, this));
            if (acc != null) {
                masterAccessors.put(entity, acc);
            }
            return acc;
        }
    }

    @Override
    public synchronized INmeBatchMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException {
        NmeBatchMatchProposalAccessor acc = matchProposalAccessors.get(entity);
        if (acc != null) {
            return acc;
        } else {
            // Same lazy create-and-cache pattern as for instances; the entity must be an
            // NmeMatchProposalEntity.
            acc = new NmeBatchMatchProposalAccessor(this, (NmeMatchProposalEntity) entity);
            matchProposalAccessors.put(entity, acc);
            return acc;
        }
    }

    @Override
    public void rollback() throws NmeException {
        // The order of steps matters. Private sub-transactions are disposed before the persistent
        // rollback. A failure in the event session rollback is only logged. Accessors and held
        // structures are then released.
        try {
            disposePrivateTransactions();
            trans.rollback();
            if (eventSession != null) {
                try {
                    eventSession.rollback();
                } catch (Throwable t) {
                    logger.messageId("Failed to rollback event handler session").throwable(t).warn();
                }
            }
            disposeAccessors();
            disposableHolder.disposeUndisposed();
        } finally {
            // A writing transaction always reports an unsuccessful finish with a no-op action to
            // the coordinator, even when an earlier step threw; read-only ones never contact it.
            if (!readOnly) {
                owner.getTransactionCoordinator().finishTransaction(this, false, () -> {
                });
            }
        }
    }

    @Override
    public void commit(INmeProgressReporter progressReporter) throws NmeException {
        // This commit path accepts only read-only transactions. It skips the event session and the
        // transaction coordinator and commits the persistent transaction directly.
        if (!readOnly) {
            throw new IllegalStateException("Transaction is not read-only!");
        }
        disposePrivateTransactions();
        progressReporter.taskStarted();
        trans.commit();
        commitTimestamp = Instant.now();
        progressReporter.taskFinished();
        disposeAccessors();
        disposableHolder.disposeUndisposed();
    }

    @Override
    public void commit(INmeProgressReporter progressReporter, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider rpProvider, INmeTaskExecutionContext taskCtx) throws NmeException {
        // The event session exists before commitPrepare so that the commit tasks receive it.
        // finishTransaction runs the persistent commit and returns the commit timestamp. An event
        // handler failure after that is logged and ignored, since the persistent commit has
        // already run.
        eventSession = eventHandler.createSession(this, taskCtx);
        commitPrepare(progressReporter, rpProvider, taskCtx);
        eventSession.prepareCommit();
        commitTimestamp = owner.getTransactionCoordinator().finishTransaction(this, true, () -> trans.commit());
        try {
            eventSession.commit(commitTimestamp);
        } catch (Throwable t) {
            logger.messageId("Failure in event handler (ignored)").throwable(t).warn();
        }
        // Closes the reporter that the outermost commitPrepare started.
        progressReporter.taskFinished();
        disposeAccessors();
        disposableHolder.disposeUndisposed();
    }

    private void commitPrepare(INmeProgressReporter progressReporter, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider rpProvider, INmeTaskExecutionContext taskCtx) throws NmeException {
        // Commits all accessors, then asks the coordinator for a conflict resolver. When one is
        // returned, the conflicts are resolved and the owner's consolidation plan is applied
        // again. The method then recurses with a nested reporter, so it ends only once the
        // coordinator returns null.
        disposePrivateTransactions();
        progressReporter.taskStarted();
        commitAccessors(taskCtx, progressReporter);
        INmeParallelStrategy.INmeTransactionCoordinator.INmeTransactionConflictResolver conflictResolver = owner.getTransactionCoordinator().createConflictResolver(this);
        if (conflictResolver != null) {
            INmeProgressReporter prRestart = progressReporter.createSubtask("Resolving record conflicts");
            prRestart.taskStarted();
            conflictResolver.resolveConflicts(prRestart, rpProvider);
            applyChanges(prRestart.createSubtask("Master Data Consolidation"), taskCtx);
            INmeProgressReporter prCommit = prRestart.createSubtask("Committing");
            commitPrepare(prCommit, rpProvider, taskCtx);
            prCommit.taskFinished();
            prRestart.taskFinished();
        }
    }

    private void commitAccessors(INmeTaskExecutionContext taskExecutionCtx, INmeProgressReporter progressReporter) throws NmeException {
        // Builds one commit task per accessor that has records, skipping empty ones, and sums
        // their counts. For example, three accessors with 0, 40 and 70 records give two tasks and
        // a total of 110, which is compared with the commit threshold.
        List<INmeBatchCommitting.INmeBatchCommitTask> tasks = new ArrayList<>();
        long totalCount = 0;
        final INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator = owner.getTransactionCoordinator();
        for (NmeBatchInstanceAccessor acc : instAccessors.values()) {
            INmeBatchCommitting.INmeBatchCommitTask ct = new NmeBatchCommitTask<>(transactionCoordinator, eventSession, acc, taskExecutionCtx, progressReporter);
            if (ct.getRecordCount() == 0) {
                continue;
            }
            tasks.add(ct);
            totalCount += ct.getRecordCount();
        }
        for (INmeBatchMasterAccessorBase acc : masterAccessors.values()) {
            INmeBatchCommitting.INmeBatchCommitTask ct = new NmeBatchCommitTask<>(transactionCoordinator, eventSession, acc, taskExecutionCtx, progressReporter);
            if (ct.getRecordCount() == 0) {
                continue;
            }
            tasks.add(ct);
            totalCount += ct.getRecordCount();
        }
        for (NmeBatchMatchProposalAccessor acc : matchProposalAccessors.values()) {
            INmeBatchCommitting.INmeBatchCommitTask ct = new NmeBatchCommitTask<>(transactionCoordinator, eventSession, acc, taskExecutionCtx, progressReporter);
            if (ct.getRecordCount() == 0) {
                continue;
            }
            tasks.add(ct);
            totalCount += ct.getRecordCount();
        }
        if (commitParallel > 1 && totalCount >= commitParallelThreshold && trans.supportsParallelExecution()) {
            progressReporter.setDetail(MessageFormat.format("parallel = {0}", commitParallel));
            NmeBatchCommitting committing = new NmeBatchCommitting(getTransaction(), tasks);
            committing.run();
        } else {
            // The sequential path runs each task's default execution in turn and then flushes the
            // persistent transaction itself.
            for (INmeBatchCommitting.INmeBatchCommitTask commitTask : tasks) {
                commitTask.executeDefault();
            }
            trans.flushChanges();
        }

        // After writing, read locks are applied for instance and master accessors only.
        for (NmeBatchInstanceAccessor acc : instAccessors.values()) {
            acc.applyReadLocks();
        }
        for (INmeBatchMasterAccessorBase acc : masterAccessors.values()) {
            acc.applyReadLocks();
        }
    }

    private void disposePrivateTransactions() throws NmeException {
        // Iterates a copy so the loop stays valid if disposing removes a transaction from the set
        // through removeSubtransaction.
        List<NmePrivateBatchTransaction> copy = new ArrayList<>(privateTrans);
        for (NmePrivateBatchTransaction tran : copy) {
            tran.dispose();
        }
    }

    /**
     * Releases every accessor of all three kinds; the maps keep their entries.
     */
    private void disposeAccessors() throws NmeException {
        for (NmeBatchInstanceAccessor acc : instAccessors.values()) {
            acc.dispose();
        }
        for (INmeBatchMasterAccessorBase acc : masterAccessors.values()) {
            acc.dispose();
        }
        for (NmeBatchMatchProposalAccessor acc : matchProposalAccessors.values()) {
            acc.dispose();
        }
    }

    @Override
    public <T> INmeHasher<T, Map<String, Object>> createGenericHasher(EntityColumnType keyType, Map<String, EntityColumnType> typeMap) {
        ISerializer<T> keySerializer = keyType.getSerializer();
        return new NmeHybridHasher<>(disposableHolder, keySerializer, new StringMapSerializer(typeMap));
    }

    @Override
    public <K, V> INmeHasher<K, V> createGenericHasher(EntityColumnType keyType, EntityColumnType valueType) {
        ISerializer<K> keySerializer = keyType.getSerializer();
        ISerializer<V> valueSerializer = valueType.getSerializer();
        return new NmeHybridHasher<>(disposableHolder, keySerializer, valueSerializer);
    }

    @Override
    public <T> INmeRecordStorage<T> createGenericStorage(ISerializer<T> serializer) {
        return new NmeExternalRecordStorage<>(disposableHolder, serializer);
    }

    @Override
    public INmeRecordStorage<Map<String, Object>> createGenericStorage(Map<String, EntityColumnType> typeMap) {
        return new NmeExternalRecordStorage<>(disposableHolder, new StringMapSerializer(typeMap));
    }

    @Override
    public INmeDuplicateDetector<String> createDuplicateDetector() {
        return new NmeInMemoryDuplicateDetector<>(disposableHolder);
    }

    @Override
    public INmeDuplicateDetector<Long> createLongDuplicateDetector() {
        return new NmeInMemoryDuplicateDetector<>(disposableHolder);
    }

    @Override
    public <T> INmeRecordJoiner<T> createGenericJoiner(Class<T> keyClass, ISerializer<?>... serializers) {
        return new NmeExternalRecordJoiner<>(keyClass, disposableHolder, serializers);
    }

    @Override
    public INmeUniquer<Long> createLongUniquer() {
        return new NmeInMemoryUniquer<>(disposableHolder);
    }

    @Override
    public INmeUniquer<Object> createGenericUniquer(EntityColumnType type) {
        return new NmeInMemoryUniquer<>(disposableHolder);
    }

    @Override
    public INmeUniquer<String> createStringUniquer() {
        return new NmeInMemoryUniquer<>(disposableHolder);
    }

    @Override
    public long nextId() throws NmeException {
        return trans.nextId();
    }

    @Override
    public long nextId(INmeIdSequence idSequence) throws NmeException {
        return trans.nextId(idSequence);
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public Date getReferenceTimestamp() {
        return referenceTimestamp;
    }

    @Override
    public INmePersistentTransaction getTransaction() {
        return trans;
    }

    /**
     * Unregisters a private sub-transaction under the same monitor that createParallelAccessor
     * uses.
     */
    void removeSubtransaction(NmePrivateBatchTransaction tran) {
        synchronized (privateTrans) {
            privateTrans.remove(tran);
        }
    }

    @Override
    public String getDebugInfo() {
        return "BatchTransaction(readOnly=" + readOnly + ", trans=" + trans.getDebugInfo() + ")";
    }

    //============== Implementace ConsolidationOpTask ==============
    private final class ConsolidationOpTask extends ParallelTaskBase {
        /**
         * Consolidation action that this task runs inside its own private sub-transaction.
         */
        private final INmeConsolidationAction op;
        private final INmeProgressReporter subProgress;
        private final INmeTaskExecutionContext taskExecutionCtx;

        private ConsolidationOpTask(INmeConsolidationAction op, INmeProgressReporter subProgress, INmeTaskExecutionContext taskExecutionCtx) {
            this.op = op;
            this.subProgress = subProgress;
            this.taskExecutionCtx = taskExecutionCtx;
        }

        /**
         * Runs the action on a fresh private transaction. On success a failure to dispose it
         * propagates. On failure the dispose error is only logged, so the action's own exception
         * reaches the executor. Progress is marked finished only on success.
         */
        public void run(IParallelRunContext ctx) throws NmeException {
            subProgress.taskStarted();

            INmePrivateBatchTransaction priv = createParallelAccessor();
            boolean ok = false;
            try {
                op.execute(priv, subProgress, taskExecutionCtx);
                ok = true;
            } finally {
                if (ok) {
                    priv.dispose();
                } else {
                    try {
                        priv.dispose();
                    } catch (Throwable t) {
                        NmeLog.warn(NmeBatchTransaction.class, "Failed to dispose private transaction in rollback cleanup", t);
                    }
                }
            }

            subProgress.taskFinished();
        }

        @Override
        public String toString() {
            return op.toString();
        }

        /**
         * The action's required and provided actions are handed to the executor as this task's
         * dependencies and results.
         */
        public Collection<Object> getDependences() {
            return Collections.unmodifiableCollection(op.getRequiredActions());
        }

        public Collection<Object> getResults() {
            return Collections.unmodifiableCollection(op.getProvidedActions());
        }

        /**
         * The entities the action reads and writes are handed to the executor as this task's read
         * and write locks.
         */
        public Collection<Object> getReadLocks() {
            return Collections.unmodifiableCollection(op.getReadEntities());
        }

        public Collection<Object> getWriteLocks() {
            return Collections.unmodifiableCollection(op.getWrittenEntities());
        }
    }
}
