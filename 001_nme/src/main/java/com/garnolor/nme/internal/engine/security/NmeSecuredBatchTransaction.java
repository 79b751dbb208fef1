/*
 * Wraps a batch transaction so that every instance record written through it first passes a
 * security write check. getInstanceAccessor creates one accessor wrapper per entity and opens that
 * entity's write session on first use. The accessor wrapper wraps each record holder, and the
 * holder wraps each writer, so addRecord runs actionWriteRecord before the delegate writer sees
 * the record. Parallel accessors, applyChanges and the one-argument commit are refused; other
 * calls are handled by the delegating base class.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Security wrapper for the batch load transaction
 */
public class NmeSecuredBatchTransaction extends NmeDelegatingBatchTransaction implements INmeBatchTransaction {

    /**
     * Together with requestInfo, used to open one write session per entity.
     */
    private final INmeSecurity security;
    private final INmeServiceRequestInfo requestInfo;
    /**
     * Cache of wrappers keyed by entity, so repeated calls reuse one write session; it is a plain
     * HashMap with no synchronization.
     */
    private final Map<INmeInstanceEntity, BatchLoadInstanceAccessorWrapper> accessors = new HashMap<>();

    public NmeSecuredBatchTransaction(INmeBatchTransaction delegate, INmeSecurity security, INmeServiceRequestInfo requestInfo) {
        super(delegate);
        this.security = security;
        this.requestInfo = requestInfo;
    }

    @Override
    public INmePrivateBatchTransaction createParallelAccessor() {
        // Refused, so all writes go through accessors whose records pass the write check.
        throw new UnsupportedOperationException("Parallel/private transaction in RW services is not supported.");
    }

    /**
     * Return the secure batch load accessor
     */
    @Override
    public INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
        // On the first call for an entity, the delegate accessor is fetched and then the write
        // session is opened. If actionWriteEntity throws, nothing is cached and the next call
        // tries again.
        BatchLoadInstanceAccessorWrapper acc = accessors.get(entity);
        if (acc == null) {
            INmeBatchInstanceAccessor delegateAcc = delegate.getInstanceAccessor(entity);

            INmeSecurity.INmeSecurityWriteSession securityWriteSession = security.actionWriteEntity(requestInfo, entity);
            acc = new BatchLoadInstanceAccessorWrapper(delegateAcc, securityWriteSession);
            accessors.put(entity, acc);
        }
        return acc;
    }

    /**
     * Throws {@link IllegalStateException}.
     */
    @Override
    public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) {
        throw new IllegalStateException("applyChanges() cannot be called directly on the load transaction wrapper.");
    }

    /**
     * Throws {@link IllegalStateException}.
     */
    @Override
    public void commit(INmeProgressReporter progressReporter) {
        throw new IllegalStateException("commit() cannot be called directly on the load transaction wrapper.");
    }

    @Override
    public String getDebugInfo() {
        // Names the wrapper and nests the delegate's debug text.
        return "BatchLoadTransactionWrapper(delegate=" + delegate.getDebugInfo() + ")";
    }

    /**
     * Secured wrapper for a batch load instance accessor. Enforces the security restrictions to every
     * written record.
     */
    private static class BatchLoadInstanceAccessorWrapper extends NmeDelegatingBatchTransaction.NmeDelegatingBatchInstanceAccessor {

        /**
         * Shared by every holder and writer this accessor produces.
         */
        private final INmeSecurity.INmeSecurityWriteSession securityWriteSession;

        public BatchLoadInstanceAccessorWrapper(INmeBatchInstanceAccessor delegate, INmeSecurity.INmeSecurityWriteSession securityWriteSession) {
            super(delegate);
            this.securityWriteSession = securityWriteSession;
        }

        @Override
        public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
            // A new holder wrapper is built on each call, but all of them carry this accessor's
            // session.
            return new HolderWrapper(delegate.getRecordHolder(), securityWriteSession);
        }

        private static class HolderWrapper extends NmeDelegatingBatchTransaction.NmeDelegatingRecordHolder<INmeBatchInstanceRecord> {

            private final INmeSecurity.INmeSecurityWriteSession securityWriteSession;

            public HolderWrapper(INmeRecordHolder<INmeBatchInstanceRecord> delegate, INmeSecurity.INmeSecurityWriteSession securityWriteSession) {
                super(delegate);
                this.securityWriteSession = securityWriteSession;
            }

            @Override
            public INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> openWriter() throws NmeException {
                // Each writer opened on the delegate is wrapped, so no writer from this holder
                // skips the check.
                return new WriterWrapper(delegate.openWriter(), securityWriteSession);
            }
        }

        private static class WriterWrapper implements INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> {

            private final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer;
            private final INmeSecurity.INmeSecurityWriteSession securityWriteSession;

            public WriterWrapper(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, INmeSecurity.INmeSecurityWriteSession securityWriteSession) {
                this.writer = writer;
                this.securityWriteSession = securityWriteSession;
            }

            @Override
            public void addRecord(INmeBatchInstanceRecord record) throws NmeException {
                // The check runs before the write; if it throws, the record is never passed to the
                // delegate writer.
                securityWriteSession.actionWriteRecord(record);
                writer.addRecord(record);
            }

            @Override
            public void close() throws NmeException {
                // Closing passes straight through without any security check.
                writer.close();
            }
        }
    }

}
