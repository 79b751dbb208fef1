/*
 * Wraps a batch transaction and every object reached through it down to the record writer, so each
 * record added through a wrapped writer first gets updateMetadataFromSourceStatus unless
 * preserveMetadataColumns is set. The flag is copied at each layer: transaction, parallel
 * accessors, instance accessors, record holders and writers. Other calls go to the delegates.
 * applyChanges and commit throw on both transaction wrappers, so no changes can be applied or
 * committed through them.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

/**
 * Transaction wrapper to be used for uploading instance data.
 * Wrap any load transaction with this to make sure that metadata columns are updated from the source status
 * of written records, unless they are to be preserved.
 */
public class BatchLoadTransactionWrapper extends NmeDelegatingBatchTransaction implements INmeBatchTransaction {

    /**
     * Fixed at construction; false means metadata is refreshed on every added record.
     */
    private final boolean preserveMetadataColumns;

    /**
     * The one-argument form never preserves metadata columns.
     */
    public BatchLoadTransactionWrapper(INmeBatchTransaction delegate) {
        super(delegate);
        this.preserveMetadataColumns = false;
    }

    public BatchLoadTransactionWrapper(INmeBatchTransaction delegate, boolean preserveMetadataColumns) {
        super(delegate);
        this.preserveMetadataColumns = preserveMetadataColumns;
    }

    @Override
    public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
        // Parallel accessors are wrapped too, so records written through them get the same
        // metadata handling.
        return new BatchLoadPrivateTransactionWrapper(delegate.createParallelAccessor(), preserveMetadataColumns);
    }

    @Override
    public INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
        INmeBatchInstanceAccessor acc = delegate.getInstanceAccessor(entity);
        // A null accessor from the delegate is returned as null rather than wrapped.
        if (acc == null) {
            return null;
        } else {
            return new BatchLoadInstanceAccessorWrapper(acc, preserveMetadataColumns);
        }
    }

    @Override
    public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) {
        // Throws every time, so changes cannot be applied through this wrapper.
        throw new IllegalStateException("applyChanges() cannot be called directly on the load transaction wrapper.");
    }

    @Override
    public void commit(INmeProgressReporter progressReporter) {
        // Throws every time, so this wrapper cannot be committed.
        throw new IllegalStateException("commit() cannot be called directly on the load transaction wrapper.");
    }

    @Override
    public String getDebugInfo() {
        return "BatchLoadTransactionWrapper(delegate=" + delegate.getDebugInfo() + ")";
    }

    /**
     * Behaves like the outer wrapper for a private transaction; its own parallel accessors are
     * wrapped again, so the flag survives any depth of nesting.
     */
    private static class BatchLoadPrivateTransactionWrapper extends NmeDelegatingPrivateBatchTransaction {

        private final boolean preserveMetadataColumns;

        public BatchLoadPrivateTransactionWrapper(INmePrivateBatchTransaction delegate, boolean preserveMetadataColumns) {
            super(delegate);
            this.preserveMetadataColumns = preserveMetadataColumns;
        }

        @Override
        public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
            return new BatchLoadPrivateTransactionWrapper(delegate.createParallelAccessor(), preserveMetadataColumns);
        }

        @Override
        public INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
            INmeBatchInstanceAccessor acc = delegate.getInstanceAccessor(entity);
            if (acc == null) {
                return null;
            } else {
                return new BatchLoadInstanceAccessorWrapper(acc, preserveMetadataColumns);
            }
        }

        @Override
        public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) {
            throw new IllegalStateException("applyChanges() cannot be called directly on the load transaction wrapper.");
        }

        @Override
        public void commit(INmeProgressReporter progressReporter) {
            throw new IllegalStateException("commit() cannot be called directly on the load transaction wrapper.");
        }

        @Override
        public String getDebugInfo() {
            return "PrivateBatchLoadTransactionWrapper(delegate=" + delegate.getDebugInfo() + ")";
        }
    }

    private static class BatchLoadInstanceAccessorWrapper extends NmeDelegatingBatchInstanceAccessor {

        private final boolean preserveMetadataColumns;

        public BatchLoadInstanceAccessorWrapper(INmeBatchInstanceAccessor delegate, boolean preserveMetadataColumns) {
            super(delegate);
            this.preserveMetadataColumns = preserveMetadataColumns;
        }

        @Override
        public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
            // Each call wraps the delegate's holder in a new HolderWrapper, which changes only
            // openWriter and delegates the rest.
            return new HolderWrapper(delegate.getRecordHolder(), preserveMetadataColumns);
        }

        private static class HolderWrapper extends NmeDelegatingRecordHolder<INmeBatchInstanceRecord> {

            private final boolean preserveMetadataColumns;

            public HolderWrapper(INmeRecordHolder<INmeBatchInstanceRecord> delegate, boolean preserveMetadataColumns) {
                super(delegate);
                this.preserveMetadataColumns = preserveMetadataColumns;
            }

            @Override
            public INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> openWriter() throws NmeException {
                // The writer is wrapped so that addRecord can act on each record before passing it
                // on.
                return new WriterWrapper(delegate.openWriter(), preserveMetadataColumns);
            }
        }

        /**
         * Implements the writer interface directly and forwards both addRecord and close by hand
         * to the wrapped writer.
         */
        private static class WriterWrapper implements INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> {

            private final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer;
            private final boolean preserveMetadataColumns;

            public WriterWrapper(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer, boolean preserveMetadataColumns) {
                this.writer = writer;
                this.preserveMetadataColumns = preserveMetadataColumns;
            }

            @Override
            public void addRecord(INmeBatchInstanceRecord record) throws NmeException {
                // The metadata update runs before delegation, so the delegate writer receives the
                // record with refreshed metadata; with preserveMetadataColumns set, the record
                // passes through unchanged.
                if (!preserveMetadataColumns) {
                    record.updateMetadataFromSourceStatus();
                }
                writer.addRecord(record);
            }

            @Override
            public void close() throws NmeException {
                // Close is passed straight through, with no metadata work.
                writer.close();
            }
        }
    }
}
