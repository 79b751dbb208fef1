/*
 * Gives one sub-transaction an instance accessor whose single writer buffers records locally and
 * hands them in groups to the SharingWriter of the shared accessor. Holder creates at most one
 * LocalWriter. LocalWriter pushes its buffer whenever it reaches 25 records and pushes the
 * remainder on close, which Holder.flush triggers. Only closing adds the writer's count to the
 * Holder, so getRecordCount reports zero until then.
 */
package com.garnolor.nme.internal.engine.batch.multi;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch accessor that collects records locally and passes them in small batches
 * to a writer shared with other private accessors.
 * Records are flushed upon request.
 *
 */
public class MultiLoadPrivateBatchInstanceAccessor extends NmeDelegatingBatchTransaction.NmeDelegatingBatchInstanceAccessor {

    private final Holder holder;

    public MultiLoadPrivateBatchInstanceAccessor(INmeBatchInstanceAccessor delegate, MultiLoadBatchInstanceAccessor.SharingWriter writer) {
        super(delegate);
        this.holder = new Holder(writer);
    }

    public void flush() throws NmeException {
        holder.flush();
    }

    @Override
    public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
        return holder;
    }

    private static class Holder implements INmeRecordHolder<INmeBatchInstanceRecord> {

        private final MultiLoadBatchInstanceAccessor.SharingWriter sharingWriter;
        private long recCount;
        /**
         * Never reset, so once a writer has been opened, even if it was closed later, every
         * further openWriter throws.
         */
        private LocalWriter writer;

        public Holder(MultiLoadBatchInstanceAccessor.SharingWriter sharingWriter) {
            this.sharingWriter = sharingWriter;
        }

        public void flush() throws NmeException {
            if (writer != null) {
                writer.close();
            }
        }

        @Override
        public long getRecordCount() {
            return recCount;
        }

        @Override
        public Iterable<INmeBatchInstanceRecord> openReader() {
            throw new IllegalStateException("cannot open reader in multi-load transaction");
        }

        @Override
        public INmeRecordWriter<INmeBatchInstanceRecord> openWriter() {
            if (writer != null) {
                throw new IllegalStateException("Writer already open!");
            }
            writer = new LocalWriter(sharingWriter, this);
            return writer;
        }
    }

    protected static class LocalWriter implements INmeRecordWriter<INmeBatchInstanceRecord> {

        /**
         * With 60 records, two pushes of 25 happen inside addRecord, and the last 10 stay buffered
         * until close.
         */
        private static final int BATCH_SIZE = 25;

        private final MultiLoadBatchInstanceAccessor.SharingWriter writer;
        /**
         * Has no lock of its own; only the push into the shared writer is synchronized.
         */
        private final List<INmeBatchInstanceRecord> batch = new ArrayList<>();
        private final Holder owner;

        private boolean closed;
        private long count = 0;

        public LocalWriter(MultiLoadBatchInstanceAccessor.SharingWriter writer, Holder owner) {
            this.writer = writer;
            this.owner = owner;
        }

        @Override
        public void addRecord(INmeBatchInstanceRecord record) throws NmeException {
            if (closed) {
                throw new IllegalStateException("writing to a closed writer!");
            }
            batch.add(record);
            ++count;
            maybeFlush();
        }

        private void maybeFlush() throws NmeException {
            // Pushing in groups takes the shared writer's lock once per 25 records rather than
            // once per record.
            if (batch.size() >= BATCH_SIZE) {
                flush();
            }
        }

        private void flush() throws NmeException {
            if (batch.size() > 0) {
                // The shared writer passes each record to the delegate writer within this call, so
                // the list can be cleared and reused afterwards. If the push throws, the clear is
                // skipped and the batch is kept.
                writer.addRecords(batch);
                batch.clear();
            }
        }

        @Override
        public void close() throws NmeException {
            // The remaining buffered records are pushed before the writer is marked closed. If the
            // push fails, the writer stays open and its count is not added. A second call to close
            // does nothing.
            if (closed) {
                return;
            }
            flush();
            closed = true;
            // Adds to this private Holder only; the shared accessor's total changes when its
            // SharingWriter is closed.
            owner.recCount += count;
        }
    }
}
