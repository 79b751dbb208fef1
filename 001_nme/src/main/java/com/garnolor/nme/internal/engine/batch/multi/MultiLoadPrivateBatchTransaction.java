/*
 * Acts as one sub-transaction of a MultiLoadBatchTransaction. It refuses applyChanges, commit,
 * rollback and master accessors, and gives each entity a private accessor that buffers records and
 * feeds them to a writer opened on the owner's shared accessor. Accessors are created on first
 * request and cached per entity under the owner's lock object. dispose must run after all records
 * are added: it flushes every private accessor, which pushes the buffered records, and then
 * disposes the delegate.
 */
package com.garnolor.nme.internal.engine.batch.multi;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.internal.engine.batch.multi.MultiLoadBatchInstanceAccessor.SharingWriter;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Private instance of {@link MultiLoadBatchTransaction}, that must be closed (flush accessors, flush records)
 * after all records have been processed.
 *
 */
public class MultiLoadPrivateBatchTransaction extends NmeDelegatingBatchTransaction.NmeDelegatingPrivateBatchTransaction {

    private final MultiLoadBatchTransaction owner;
    private final Map<INmeInstanceEntity, MultiLoadPrivateBatchInstanceAccessor> accessors = new HashMap<>();

    public MultiLoadPrivateBatchTransaction(MultiLoadBatchTransaction owner, INmePrivateBatchTransaction delegate) {
        super(delegate);
        this.owner = owner;
    }

    @Override
    public void dispose() throws NmeException {
        // Flushing first pushes the last buffered records into the shared writers before the
        // delegate is disposed.
        flushAccessors();
        delegate.dispose();
    }

    @Override
    public INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
        // Locking the owner's delegate makes this lookup and the nested owner.getInstanceAccessor
        // call atomic with respect to other sub-transactions.
        synchronized (owner.getLockObject()) {
            MultiLoadPrivateBatchInstanceAccessor acc = accessors.get(entity);
            if (acc != null) {
                return acc;
            }
            INmeBatchInstanceAccessor tranAcc = delegate.getInstanceAccessor(entity);
            // If the private delegate has no accessor for the entity, the owner is never asked and
            // no shared writer is opened.
            if (tranAcc == null) {
                return null;
            }
            INmeBatchInstanceAccessor ownerAcc = owner.getInstanceAccessor(entity);
            // The cast holds because the owner wraps its accessors in
            // MultiLoadBatchInstanceAccessor, whose holder returns a SharingWriter. Each
            // sub-transaction opens one such writer per entity.
            SharingWriter writer = (SharingWriter) ownerAcc.getRecordHolder().openWriter();
            acc = new MultiLoadPrivateBatchInstanceAccessor(tranAcc, writer);
            accessors.put(entity, acc);
            return acc;
        }
    }

    private void flushAccessors() throws NmeException {
        for(MultiLoadPrivateBatchInstanceAccessor acc : accessors.values()) {
            acc.flush();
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
    public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
        // A new sibling is created through the owner, so it shares the owner's accessors rather
        // than being nested under this transaction.
        return owner.createParallelAccessor();
    }

    @Override
    public INmeBatchMasterAccessor getMasterAccessor(INmeMasterEntity entity) {
        throw new IllegalStateException("Unable to call getMasterAccessor() from multiload transaction");
    }

    @Override
    public void rollback() {
        throw new IllegalStateException("Unable to call rollback() from multiload transaction");
    }

    @Override
    public boolean supportsParallelExecution() {
        return owner.supportsParallelExecution();
    }

    @Override
    public String getDebugInfo() {
        return "MultiLoadPrivateBatchTransaction(" + delegate.getDebugInfo() + ")";
    }
}
