/*
 * Passes every batch-transaction operation, unchanged, to one wrapped instance held in a final
 * field, so a subclass can override only the calls it wants to intercept and inherit plain
 * pass-through for the rest. The outer class covers the transaction itself, and four nested
 * classes do the same for a private (disposable) transaction, an instance accessor, a master
 * accessor and a record holder. No class here keeps state beyond its delegate reference, so
 * results, exceptions and call order are exactly the delegate's. The only behaviour added is in
 * the debug strings, which wrap the delegate's own text in a labelled prefix.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Accessors, storages, hashers and parallel accessors obtained through this wrapper are returned
 * as the delegate produced them, not wrapped in the nested delegating classes, so calls made on
 * them later never pass through an override in a subclass of this class.
 */
public class NmeDelegatingBatchTransaction implements INmeBatchTransaction {

    /**
     * Protected so subclasses can reach the wrapped transaction directly; it is set once in the
     * constructor and never replaced, so every forwarded call goes to the same object for the
     * wrapper's lifetime.
     */
    protected final INmeBatchTransaction delegate;

    /**
     * No null check is made here; a null delegate is only noticed as a NullPointerException on the
     * first forwarded call.
     */
    public NmeDelegatingBatchTransaction(final INmeBatchTransaction delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean supportsParallelExecution() {
        return delegate.supportsParallelExecution();
    }

    /**
     * The returned private transaction comes straight from the delegate, so work done through a
     * parallel accessor bypasses this wrapper entirely; a subclass that must see that work has to
     * override this and wrap the result, for example in NmeDelegatingPrivateBatchTransaction.
     */
    @Override
    public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
        return delegate.createParallelAccessor();
    }

    /**
     * Both applyChanges overloads forward to the matching delegate overload; neither calls the
     * other, so overriding one in a subclass leaves the other untouched.
     */
    @Override
    public void applyChanges(
            final INmeProgressReporter progressReporter,
            final INmeTaskExecutionContext taskExecutionCtx) throws NmeException {

        delegate.applyChanges(progressReporter, taskExecutionCtx);
    }

    /**
     * The consolidation plan list is handed over as the same reference, so any ordering or
     * contents the delegate depends on are whatever the caller built.
     */
    @Override
    public void applyChanges(
            final List<INmeConsolidationAction> consolidationPlan,
            final INmeProgressReporter progressReporter,
            final INmeTaskExecutionContext taskExecutionCtx) throws NmeException {

        delegate.applyChanges(consolidationPlan, progressReporter, taskExecutionCtx);
    }

    /**
     * Returns the delegate's accessor as is; to intercept instance-record calls, a subclass
     * overrides this and wraps the result in NmeDelegatingBatchInstanceAccessor.
     */
    @Override
    public INmeBatchInstanceAccessor getInstanceAccessor(final INmeInstanceEntity entity) throws NmeException {
        return delegate.getInstanceAccessor(entity);
    }

    @Override
    public INmeBatchMasterAccessor getMasterAccessor(final INmeMasterEntity entity) throws NmeException {
        return delegate.getMasterAccessor(entity);
    }

    @Override
    public INmeBatchMatchProposalAccessor getMatchProposalAccessor(final INmeMatchProposalEntity entity) throws NmeException {
        return delegate.getMatchProposalAccessor(entity);
    }

    /**
     * The short commit overload forwards only the progress reporter and does not route through the
     * three-argument overload, so a subclass overriding the longer form does not catch calls made
     * to this one.
     */
    @Override
    public void commit(
            final INmeProgressReporter progressReporter
    ) throws NmeException {

        delegate.commit(progressReporter);
    }

    /**
     * The restart record processor provider and execution context are forwarded untouched; the
     * wrapper adds no coordination of its own for restarts.
     */
    @Override
    public void commit(
            final INmeProgressReporter progressReporter,
            final INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider rpProvider,
            final INmeTaskExecutionContext taskExecutionCtx) throws NmeException {

        delegate.commit(progressReporter, rpProvider, taskExecutionCtx);
    }

    /**
     * String and long duplicate detectors come from two separate delegate factory methods, each
     * forwarded on its own.
     */
    @Override
    public INmeDuplicateDetector<String> createDuplicateDetector() throws NmeException {
        return delegate.createDuplicateDetector();
    }

    @Override
    public INmeDuplicateDetector<Long> createLongDuplicateDetector() throws NmeException {
        return delegate.createLongDuplicateDetector();
    }

    /**
     * Not declared to throw NmeException, so this forward can only fail with unchecked exceptions
     * from the delegate.
     */
    @Override
    public <T> INmeRecordStorage<T> createGenericStorage(ISerializer<T> serializer) {
        return delegate.createGenericStorage(serializer);
    }

    @Override
    public INmeRecordStorage<Map<String, Object>> createGenericStorage(Map<String, EntityColumnType> typeMap) {
        return delegate.createGenericStorage(typeMap);
    }

    /**
     * The varargs serializers arrive as an array, and that same array object is passed on, so the
     * delegate sees exactly the caller's array, including one that is empty when no serializers
     * are given.
     */
    @Override
    public <T> INmeRecordJoiner<T> createGenericJoiner(Class<T> keyClass, ISerializer<?>... serializers) throws NmeException {
        return delegate.createGenericJoiner(keyClass, serializers);
    }

    @Override
    public INmeUniquer<Object> createGenericUniquer(EntityColumnType type) throws NmeException {
        return delegate.createGenericUniquer(type);
    }

    /**
     * The result type parameter T is inferred at the call site and passed through; this wrapper
     * performs no cast or check of its own.
     */
    @Override
    public <T> INmeHasher<T, Map<String, Object>> createGenericHasher(EntityColumnType keyType, Map<String, EntityColumnType> typeMap) throws NmeException {
        return delegate.createGenericHasher(keyType, typeMap);
    }

    /**
     * Two-type overload: both key and value column types are supplied by the caller and forwarded
     * as given.
     */
    @Override
    public <K, V> INmeHasher<K, V> createGenericHasher(EntityColumnType keyType, EntityColumnType valueType) throws NmeException {
        return delegate.createGenericHasher(keyType, valueType);
    }

    @Override
    public INmeUniquer<Long> createLongUniquer() throws NmeException {
        return delegate.createLongUniquer();
    }

    @Override
    public INmeUniquer<String> createStringUniquer() throws NmeException {
        return delegate.createStringUniquer();
    }

    /**
     * The reference timestamp is the delegate's Date object as returned; the wrapper makes no
     * copy.
     */
    @Override
    public Date getReferenceTimestamp() {
        return delegate.getReferenceTimestamp();
    }

    /**
     * Exposes the delegate's underlying persistent transaction, so callers using it directly skip
     * this wrapper just as with the accessors.
     */
    @Override
    public INmePersistentTransaction getTransaction() {
        return delegate.getTransaction();
    }

    @Override
    public long getTransactionId() {
        return delegate.getTransactionId();
    }

    @Override
    public boolean isReadOnly() {
        return delegate.isReadOnly();
    }

    /**
     * Ids come solely from the delegate's sequence; the wrapper neither caches nor reserves any.
     */
    @Override
    public long nextId() throws NmeException {
        return delegate.nextId();
    }

    /**
     * Rollback is forwarded once with no state of its own to reset.
     */
    @Override
    public void rollback() throws NmeException {
        delegate.rollback();
    }

    /**
     * Nests the delegate's text, so wrapping twice gives
     * Delegating(delegate=Delegating(delegate=...)), which shows how many layers sit in front of
     * the real transaction.
     */
    @Override
    public String getDebugInfo() {
        return "Delegating(delegate=" + delegate.getDebugInfo() + ")";
    }


    /**
     * Adds dispose to the transaction wrapper while inheriting every other forward from the outer
     * class.
     */
    public static class NmeDelegatingPrivateBatchTransaction extends NmeDelegatingBatchTransaction implements INmePrivateBatchTransaction {

        /**
         * Hides the outer field with a narrower type; both fields hold the same object, set in the
         * constructor, so the inherited methods and dispose act on one delegate.
         */
        protected final INmePrivateBatchTransaction delegate;

        public NmeDelegatingPrivateBatchTransaction(final INmePrivateBatchTransaction delegate) {
            // The same argument must go to super so inherited forwards, which read the outer
            // field, target the same instance as dispose.
            super(delegate);
            this.delegate = delegate;
        }

        /**
         * Disposal is forwarded once; whether a second call is allowed is decided by the delegate.
         */
        @Override
        public void dispose() throws NmeException {
            delegate.dispose();
        }

        /**
         * With a private transaction X inside two of these wrappers, the result is
         * PrivateDelegating(delegate=PrivateDelegating(delegate=X's text)).
         */
        @Override
        public String getDebugInfo() {
            return "PrivateDelegating(delegate=" + delegate.getDebugInfo() + ")";
        }
    }


    /**
     * Independent of the outer class: it wraps a single instance accessor and forwards each record
     * lookup, hasher, in-list and storage call without change.
     */
    public static class NmeDelegatingBatchInstanceAccessor implements INmeBatchInstanceAccessor {

        /**
         * Fixed at construction; like the outer field it is not null-checked.
         */
        protected final INmeBatchInstanceAccessor delegate;

        public NmeDelegatingBatchInstanceAccessor(final INmeBatchInstanceAccessor delegate) {
            this.delegate = delegate;
        }

        /**
         * The record holder is returned unwrapped; wrap it in NmeDelegatingRecordHolder to observe
         * reads and writes.
         */
        @Override
        public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
            return delegate.getRecordHolder();
        }

        /**
         * All five arguments, including the key-value iterable and the hashDbRecords flag, are
         * forwarded in the same order, so the wrapper never iterates the keys itself.
         */
        @Override
        public INmeHasher<Object, Map<String, Object>> createFullColumnHasher(String joinColumnName, Collection<String> dataColumns, SearchScope searchScope, Iterable<?> keyValues, boolean hashDbRecords) throws NmeException {
            return delegate.createFullColumnHasher(joinColumnName, dataColumns, searchScope, keyValues, hashDbRecords);
        }

        @Override
        public INmeHasher<Long, INmeBatchInstanceRecord> createIdHasher() throws NmeException {
            return delegate.createIdHasher();
        }

        /**
         * New records are created by the delegate; the wrapper does not register or track them.
         */
        @Override
        public INmeBatchInstanceRecord createNewRecord(final INmeOriginId originId, final String sourceId) throws NmeException {
            return delegate.createNewRecord(originId, sourceId);
        }

        @Override
        public INmeBatchInstanceRecord createMigratedRecord(INmeOriginId originId, String sourceId, Long id, boolean active, Map<String, Object> data, Collection<INmeInstanceColumn> preserveColumns, boolean preserveMetadata) throws NmeException {
            return delegate.createMigratedRecord(originId, sourceId, id, active, data, preserveColumns, preserveMetadata);
        }

        /**
         * Each lock request is forwarded as it comes, with no batching or dedup in the wrapper.
         */
        @Override
        public void addReadLock(long recordId) throws NmeException {
            delegate.addReadLock(recordId);
        }

        @Override
        public INmeOrderedInList<INmeBatchInstanceRecord> createOrderedDbInList(String columnName, Map<String, Object> search, SearchScope searchScope) throws NmeException {
            return delegate.createOrderedDbInList(columnName, search, searchScope);
        }

        @Override
        public INmeRecordStorage<INmeBatchInstanceRecord> createStorage() throws NmeException {
            return delegate.createStorage();
        }

        @Override
        public INmeUnorderedInList<INmeBatchInstanceRecord> createUnorderedDbInList(String columnName, SearchScope searchScope) throws NmeException {
            return delegate.createUnorderedDbInList(columnName, searchScope);
        }

        @Override
        public INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(String columnName, SearchScope searchScope, Collection<String> outputColumns) throws NmeException {
            return delegate.createUnorderedDbInList(columnName, searchScope, outputColumns);
        }

        /**
         * The returned iterable comes straight from the delegate and the wrapper keeps no
         * reference, so whatever disposal the delegate expects stays with the caller.
         */
        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(Map<String, Object> params, SearchScope searchScope, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition) throws NmeException {
            return delegate.findInstanceRecords(params, searchScope, selectedColumns, orderDefinition);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecords(NmeSearchParameters searchParameters, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException {
            return delegate.findInstanceRecords(searchParameters, selectedColumns, orderDefinition, expectedDataSize);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findInstanceRecordsByIds(Collection<Long> ids, SearchScope searchScope, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition) throws NmeException {
            return delegate.findInstanceRecordsByIds(ids, searchScope, selectedColumns, orderDefinition);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(Map<String, Object> params, SearchScope searchScope) throws NmeException {
            return delegate.findRecords(params, searchScope);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(Map<String, Object> params, SearchScope searchScope, ExpectedDataSize dataSize) throws NmeException {
            return delegate.findRecords(params, searchScope, dataSize);
        }

        @Override
        public ISerializer<INmeBatchInstanceRecord> getSerializer() {
            return delegate.getSerializer();
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> findOverriddenRecords() throws NmeException {
            return delegate.findOverriddenRecords();
        }

        /**
         * The Optional from the delegate is returned as is; the wrapper never substitutes an empty
         * result.
         */
        @Override
        public Optional<INmeBatchInstanceRecord> findRecord(long id, SearchScope searchScope) throws NmeException {
            return delegate.findRecord(id, searchScope);
        }

        @Override
        public Optional<INmeBatchInstanceRecord> findRecord(String sourceId, INmeOriginId originId, SearchScope searchScope) throws NmeException {
            return delegate.findRecord(sourceId, originId, searchScope);
        }

        @Override
        public Optional<INmeBatchInstanceRecord> findRecord(Map<String, Object> params, SearchScope searchScope) throws NmeException {
            return delegate.findRecord(params, searchScope);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(INmeBatchMasterRecord record) throws NmeException {
            return delegate.getInstancesOfMaster(record);
        }

        @Override
        public INmeDisposableIterable<INmeBatchInstanceRecord> getInstancesOfMaster(INmeMasterEntity masterType, Object groupingColumnValue) throws NmeException {
            return delegate.getInstancesOfMaster(masterType, groupingColumnValue);
        }
    }


    /**
     * Wraps a master accessor on its own and forwards each call unchanged, including the read-lock
     * and related-entity change methods.
     */
    public static class NmeDelegatingBatchMasterAccessor implements INmeBatchMasterAccessor {

        protected final INmeBatchMasterAccessor delegate;

        public NmeDelegatingBatchMasterAccessor(final INmeBatchMasterAccessor delegate) {
            this.delegate = delegate;
        }

        /**
         * Declares no checked exception, so the delegate's implementation of this method cannot
         * throw NmeException either.
         */
        @Override
        public INmeBatchMasterRecord createNewRecord(final long id, final boolean own) {
            return delegate.createNewRecord(id, own);
        }

        /**
         * Declares only NmeExecutionException, matching the interface method it forwards.
         */
        @Override
        public INmeBatchMasterRecord createMigratedRecord(long id, boolean active, Map<String, Object> data, boolean preserveMetadata, boolean preserveDuplicateId) throws NmeExecutionException {
            return delegate.createMigratedRecord(id, active, data, preserveMetadata, preserveDuplicateId);
        }

        @Override
        public long nextId() throws NmeException {
            return delegate.nextId();
        }

        @Override
        public INmeRecordHolder<INmeBatchMasterRecord> getRecordHolder() {
            return delegate.getRecordHolder();
        }

        @Override
        public ISerializer<INmeBatchMasterRecord> getSerializer() {
            return delegate.getSerializer();
        }

        @Override
        public INmeOrderedInList<INmeBatchMasterRecord> createOrderedDbInList(String columnName, SearchScope searchScope) throws NmeException {
            return delegate.createOrderedDbInList(columnName, searchScope);
        }

        @Override
        public INmeUnorderedInList<INmeBatchMasterRecord> createUnorderedDbInList(String columnName, SearchScope searchScope) throws NmeException {
            return delegate.createUnorderedDbInList(columnName, searchScope);
        }

        @Override
        public INmeHasher<Long, INmeBatchMasterRecord> createHasher() throws NmeException {
            return delegate.createHasher();
        }

        @Override
        public INmeHasher<Object, Map<String, Object>> createFullColumnHasher(String joinColumnName, Collection<String> dataColumns, SearchScope searchScope, Iterable<?> keyValues, boolean hashDbRecords) throws NmeException {
            return delegate.createFullColumnHasher(joinColumnName, dataColumns, searchScope, keyValues, hashDbRecords);
        }

        @Override
        public INmeRecordStorage<INmeBatchMasterRecord> createStorage() throws NmeException {
            return delegate.createStorage();
        }

        @Override
        public INmeDisposableIterable<INmeBatchMasterRecord> findRecords(Map<String, Object> params, SearchScope searchScope) throws NmeException {
            return delegate.findRecords(params, searchScope);
        }

        @Override
        public INmeDisposableIterable<INmeBatchMasterRecord> findRecords(Map<String, Object> params, SearchScope searchScope, ExpectedDataSize dataSize) throws NmeException {
            return delegate.findRecords(params, searchScope, dataSize);
        }

        @Override
        public INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(Map<String, Object> params, SearchScope searchScope, Collection<String> selectedColumns) throws NmeException {
            return delegate.findMasterRecords(params, searchScope, selectedColumns);
        }

        @Override
        public INmeDisposableIterable<INmeBatchMasterRecord> findMasterRecords(NmeSearchParameters searchParameters, Collection<String> selectedColumns, NmeOrderDefinition orderDefinition, ExpectedDataSize expectedDataSize) throws NmeException {
            return delegate.findMasterRecords(searchParameters, selectedColumns, orderDefinition, expectedDataSize);
        }

        @Override
        public Optional<INmeBatchMasterRecord> findRecord(long id, SearchScope searchScope) throws NmeException {
            return delegate.findRecord(id, searchScope);
        }

        @Override
        public Optional<INmeBatchMasterRecord> findRecord(Map<String, Object> params, SearchScope searchScope) throws NmeException {
            return delegate.findRecord(params, searchScope);
        }

        @Override
        public INmeDisposableIterable<INmeBatchMasterRecord> findOverriddenRecords() throws NmeException {
            return delegate.findOverriddenRecords();
        }

        @Override
        public Optional<INmeBatchMasterRecord> getMasterOfInstance(INmeBatchInstanceRecord instanceRecord) throws NmeException {
            return delegate.getMasterOfInstance(instanceRecord);
        }

        @Override
        public INmeUnorderedInList<Map<String, Object>> createUnorderedDbInList(String columnName, Map<String, Object> search, SearchScope searchScope, Collection<String> outputColumns) throws NmeException {
            return delegate.createUnorderedDbInList(columnName, search, searchScope, outputColumns);
        }

        /**
         * Lock requests and applyReadLocks below are forwarded as separate calls with no
         * buffering, so any order the delegate needs between adding and applying is kept only if
         * callers keep it.
         */
        @Override
        public void addReadLock(long recordId) throws NmeException {
            delegate.addReadLock(recordId);
        }

        /**
         * Forwarded at the moment of the call; nothing is deferred to commit in the wrapper.
         */
        @Override
        public void applyReadLocks() {
            delegate.applyReadLocks();
        }

        /**
         * The writer and the reader below come from the delegate on every call; the wrapper does
         * not cache or pair them.
         */
        @Override
        public INmeWriteChangesForRelatedEntities getChangesForRelatedEntitiesWriter() {
            return delegate.getChangesForRelatedEntitiesWriter();
        }

        @Override
        public INmeReadChangesForRelatedEntities getChangesForRelatedEntitiesReader() {
            return delegate.getChangesForRelatedEntitiesReader();
        }
    }


    /**
     * Generic pass-through for record holders of any record type; count, reader and writer all
     * come from the wrapped holder.
     */
    public static class NmeDelegatingRecordHolder<T> implements INmeRecordHolder<T> {

        protected final INmeRecordHolder<T> delegate;

        public NmeDelegatingRecordHolder(final INmeRecordHolder<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public long getRecordCount() {
            return delegate.getRecordCount();
        }

        /**
         * Each call opens a fresh reader on the delegate; this wrapper does not share or reuse
         * readers between callers.
         */
        @Override
        public Iterable<T> openReader() throws NmeException {
            return delegate.openReader();
        }

        /**
         * The writer is returned unwrapped, so records written through it reach the delegate's
         * holder directly.
         */
        @Override
        public INmeRecordWriter<T> openWriter() throws NmeException {
            return delegate.openWriter();
        }
    }
}
