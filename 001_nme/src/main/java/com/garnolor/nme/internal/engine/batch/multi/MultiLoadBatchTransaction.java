/*
 * Wraps a batch transaction so that many private sub-transactions can load records into it at
 * once, while the wrapper itself refuses applyChanges, commit, rollback and master accessors.
 * Instance accessors are created per entity on first request and cached; each is a
 * MultiLoadBatchInstanceAccessor whose shared writer collects records from all sub-transactions.
 * Calls that reach the delegate for accessors, helpers and ids lock the delegate, and
 * getLockObject exposes that same monitor to the private transactions. flushAccessors closes the
 * shared writers and resetStats zeroes their counts, both only for accessors created so far.
 */
package com.garnolor.nme.internal.engine.batch.multi;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Batch transaction that itself cannot apply changes, commit or roll back.
 * <br/>It is shared by many concurrent private sub-transactions, which write their
 * records through the instance accessors of this transaction; the records are flushed
 * upon request. Calls to the delegate are synchronized on it.
 *
 * {@link MultiLoadPrivateBatchTransaction}
 *
 */
public class MultiLoadBatchTransaction extends NmeDelegatingBatchTransaction {

    /**
     * One wrapper per entity, guarded by the delegate's monitor in getInstanceAccessor, so
     * concurrent sub-transactions get the same wrapper and therefore the same shared writer.
     */
    private final Map<INmeInstanceEntity, MultiLoadBatchInstanceAccessor> accessors = new HashMap<>();

    public MultiLoadBatchTransaction(INmeBatchTransaction delegate) {
        super(delegate);
    }

    /**
     * Closes the shared delegate writer of each accessor handed out so far; entities that were
     * never requested have no entry and are skipped.
     */
    public void flushAccessors() throws NmeException {
        for (MultiLoadBatchInstanceAccessor acc : accessors.values()) {
            acc.flush();
        }
    }

    public void resetStats() {
        for(MultiLoadBatchInstanceAccessor acc : accessors.values()) {
            acc.resetStats();
        }
    }

    /**
     * Creates a private batch transaction that uses the wrapped delegate's private
     * transaction.
     */
    @Override
    public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
        // Each call yields a new sub-transaction bound to this wrapper, so all of them route their
        // records into this wrapper's cached accessors.
        return new MultiLoadPrivateBatchTransaction(this, delegate.createParallelAccessor());
    }

    /**
     * Returns the delegate because every synchronized block here locks the delegate. Private
     * transactions lock this object, so their own lookup and their nested call back into
     * getInstanceAccessor use one monitor, which the same thread may re-enter.
     */
    protected Object getLockObject() {
        return delegate;
    }

    @Override
    public INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
        synchronized (delegate) {
            MultiLoadBatchInstanceAccessor acc = accessors.get(entity);
            if (acc != null) {
                return acc;
            }
            INmeBatchInstanceAccessor tranAcc = delegate.getInstanceAccessor(entity);
            // A null from the delegate is returned without caching, so a later call for the same
            // entity asks the delegate again.
            if (tranAcc == null) {
                return null;
            }
            acc = new MultiLoadBatchInstanceAccessor(tranAcc);
            accessors.put(entity, acc);
            return acc;
        }
    }

    @Override
    public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) {
        throw new IllegalStateException("Unable to call applyChanges() from multiload transaction");
    }

    @Override
    public void commit(INmeProgressReporter progressReporter) {
        throw new IllegalStateException("Unable to call commit() from multiload transaction");
    }

    @Override
    public void commit(INmeProgressReporter progressReporter, INmeRestartRecordProcessorProvider recordProcessor, INmeTaskExecutionContext taskExecutionCtx) {
        throw new IllegalStateException("Unable to call commit() from multiload transaction");
    }

    @Override
    public INmeDuplicateDetector<String> createDuplicateDetector() throws NmeException {
        // Creating helpers and ids goes through the delegate's monitor, so concurrent
        // sub-transactions call the delegate one at a time.
        synchronized (delegate) {
            return delegate.createDuplicateDetector();
        }
    }

    @Override
    public <T> INmeHasher<T, Map<String, Object>> createGenericHasher(EntityColumnType keyType, Map<String, EntityColumnType> typeMap) throws NmeException {
        synchronized (delegate) {
            return delegate.createGenericHasher(keyType, typeMap);
        }
    }

    @Override
    public INmeRecordStorage<Map<String, Object>> createGenericStorage(Map<String, EntityColumnType> typeMap) {
        synchronized (delegate) {
            return delegate.createGenericStorage(typeMap);
        }
    }

    @Override
    public <T> INmeRecordStorage<T> createGenericStorage(ISerializer<T> serializer) {
        synchronized (delegate) {
            return delegate.createGenericStorage(serializer);
        }
    }

    @Override
    public INmeUniquer<Object> createGenericUniquer(EntityColumnType type) throws NmeException {
        synchronized (delegate) {
            return delegate.createGenericUniquer(type);
        }
    }

    @Override
    public INmeUniquer<Long> createLongUniquer() throws NmeException {
        synchronized (delegate) {
            return delegate.createLongUniquer();
        }
    }

    @Override
    public INmeUniquer<String> createStringUniquer() throws NmeException {
        synchronized (delegate) {
            return delegate.createStringUniquer();
        }
    }

    @Override
    public INmeBatchMasterAccessor getMasterAccessor(INmeMasterEntity entity) {
        throw new IllegalStateException("Unable to call getMasterAccessor() from multiload transaction");
    }

    @Override
    public long nextId() throws NmeException {
        synchronized(delegate) {
            return delegate.nextId();
        }
    }

    @Override
    public void rollback() {
        throw new IllegalStateException("Unable to call rollback() from multiload transaction");
    }

    @Override
    public String getDebugInfo() {
        // The delegate's debug text is wrapped without taking the lock, unlike the other delegate
        // calls.
        return "MultiLoadBatchTransaction(" + delegate.getDebugInfo() + ")";
    }
}
