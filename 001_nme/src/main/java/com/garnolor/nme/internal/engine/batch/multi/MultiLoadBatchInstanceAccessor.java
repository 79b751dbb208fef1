/*
 * Wraps an instance accessor of the shared multi-load transaction so that many writers feed one
 * writer of the delegate holder. Holder opens the delegate writer on the first openWriter call and
 * gives each caller a new SharingWriter around it. Those writers lock the Holder while appending,
 * and on close they add their own record counts to the Holder's total. The delegate writer stays
 * open until flush closes it, and resetStats zeroes only the total. Reading is refused.
 */
package com.garnolor.nme.internal.engine.batch.multi;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeDelegatingBatchTransaction;

/**
 * Batch accessor, that writes records directly without aggregation.
 * Also, stats can be reset and records are flushed upon request.
 * All writers opened on it share a single writer of the delegate.
 *
 */
public class MultiLoadBatchInstanceAccessor extends NmeDelegatingBatchTransaction.NmeDelegatingBatchInstanceAccessor {

    /**
     * Created once per accessor, and flush, resetStats and getRecordHolder all act on it, so every
     * writer opened through this accessor shares one count and one delegate writer.
     */
    private final Holder holder;

    public MultiLoadBatchInstanceAccessor(INmeBatchInstanceAccessor delegate) {
        super(delegate);
        this.holder = new Holder(delegate.getRecordHolder());
    }

    public void flush() throws NmeException {
        holder.flush();
    }

    public void resetStats() {
        holder.resetStats();
    }

    @Override
    public INmeRecordHolder<INmeBatchInstanceRecord> getRecordHolder() {
        return holder;
    }

    private static class Holder implements INmeRecordHolder<INmeBatchInstanceRecord> {

        private final INmeRecordHolder<INmeBatchInstanceRecord> delegate;
        /**
         * Sum of the counts of SharingWriters closed since creation or the last resetStats;
         * records from writers still open are not included yet.
         */
        private long recCount;
        private INmeRecordWriter<INmeBatchInstanceRecord> writer;

        public Holder(INmeRecordHolder<INmeBatchInstanceRecord> delegate) {
            this.delegate = delegate;
        }

        public void flush() throws NmeException {
            // Does nothing when no writer was ever opened, so the delegate writer is not opened
            // just to be closed.
            if (writer != null) {
                writer.close();
            }
        }

        public void resetStats() {
            recCount = 0;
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
        public INmeRecordWriter<INmeBatchInstanceRecord> openWriter() throws NmeException {
            // Only the first call opens the delegate writer; for example, three calls give three
            // SharingWriters around one delegate writer.
            if (writer == null) {
                writer = delegate.openWriter();
            }
            return new SharingWriter(writer, this);
        }
    }

    protected static class SharingWriter implements INmeRecordWriter<INmeBatchInstanceRecord> {

        private final INmeRecordWriter<INmeBatchInstanceRecord> writer;
        private final Holder owner;

        private boolean closed;
        private long count = 0;

        public SharingWriter(INmeRecordWriter<INmeBatchInstanceRecord> writer, Holder owner) {
            this.writer = writer;
            this.owner = owner;
        }

        @Override
        public void addRecord(INmeBatchInstanceRecord record) throws NmeException {
            // All SharingWriters of one accessor lock the same Holder, so appends from different
            // writers never interleave on the delegate writer.
            synchronized (owner) {
                if (closed) {
                    throw new IllegalStateException("writing to a closed writer!");
                }
                writer.addRecord(record);
                ++count;
            }
        }

        protected void addRecords(Iterable<INmeBatchInstanceRecord> records) throws NmeException {
            synchronized (owner) {
                if (closed) {
                    throw new IllegalStateException("writing to a closed writer!");
                }
                // The whole iterable is written under one lock, so a group lands in the delegate
                // writer without records from other writers between them. If an append fails
                // midway, count already includes the records written before it.
                for (INmeBatchInstanceRecord rec : records) {
                    writer.addRecord(rec);
                    ++count;
                }
            }
        }

        /**
         * A second close does nothing. The shared delegate writer is left open; it is closed only
         * by Holder.flush().
         */
        @Override
        public void close() {
            synchronized (owner) {
                if (closed) {
                    return;
                }
                closed = true;
                owner.recCount += count;
            }
        }
    }
}
