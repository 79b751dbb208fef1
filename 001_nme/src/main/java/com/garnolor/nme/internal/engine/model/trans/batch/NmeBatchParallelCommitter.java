/*
 * Lets several threads commit one stream of records in parallel: producers call submitRecord,
 * which puts each record into a shared bounded queue of 100, blocking while it is full. Each
 * runnable from getCommitRunnable takes records from that queue and hands them to its own
 * committer made from the accessor for its transaction. finish or abort puts the accessor's fake
 * record as an end marker; a runner that takes it puts it back for the others, finishes its
 * committer and returns. locker guards the flag and counters, and putLocker keeps the marker
 * behind records being put.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Parallel committer implements shared record committer usable in parallel environment
 */
public class NmeBatchParallelCommitter<T>
    implements INmeBatchCommitting.INmeBatchCommitter<T> {

    private static final int QUEUE_SIZE = 100;

    private final INmeBatchPublishableAccessor<T> acc;

    private final INmeBatchCommitting.INmeBatchCommittingProgress progress;

    private final BlockingQueue<T> queue;

    /**
     * End marker from the accessor; runners recognise it by identity, so the accessor must return
     * the same instance each time.
     */
    private final T fake;

    private final Object locker = new Object();

    /**
     * Orders record puts against the end marker put; always taken before locker.
     */
    private final Object putLocker = new Object();

    private int runnableCount = 0;

    private long recordCount = 0;

    private boolean finished = false;

    /**
     * Creates the parallel committer.
     */
    public NmeBatchParallelCommitter(INmeBatchPublishableAccessor<T> acc, INmeBatchCommitting.INmeBatchCommittingProgress progress) {
        this.acc = acc;
        this.progress = progress;
        this.queue = new ArrayBlockingQueue<T>(QUEUE_SIZE);
        this.fake = acc.getFakeRecord();
        this.runnableCount = 0;
    }

    @Override
    public void submitRecord(T record) throws NmeException {
        // Holding putLocker through the blocking put means finish cannot queue its marker until
        // this record is in; the finished check rejects records after finish or abort.
        synchronized (putLocker) {
            synchronized (locker) {
                if (finished) {
                    throw new NmeExecutionException("Committer already finished.");
                }
                // Counted before the put, so a record whose put is interrupted is still counted.
                ++recordCount;
            }
            try {
                queue.put(record);
            } catch (InterruptedException e) {
                throw new NmeException("Interrupted while adding record to commit", e);
            }
        }
    }

    @Override
    public void finish()
            throws NmeException {
        synchronized (putLocker) {
            synchronized (locker) {
                // Setting finished under both locks before the put means no record can be queued
                // after the marker.
                finished = true;
            }
            try {
                queue.put(fake);
            } catch (InterruptedException e) {
                throw new NmeException("Cannot finish parallel committing", e);
            }
        }
    }

    public void abort()
            throws NmeException {
        // Takes only locker, not putLocker; queued records not yet taken are discarded by clear
        // and the marker is put so waiting runners stop.
        synchronized (locker) {
            finished = true;
        }
        queue.clear();
        try {
            queue.put(fake);
        } catch (InterruptedException e) {
            throw new NmeException("Cannot finish parallel committing", e);
        }
    }

    public boolean isFinished() {
        synchronized (locker) {
            return finished;
        }
    }

    public int getRunnableCount() {
        synchronized (locker) {
            return runnableCount;
        }
    }

    public long getRecordCount() {
        synchronized (locker) {
            return recordCount;
        }
    }

    public INmeBatchCommitting.INmeBatchCommitRunnable getCommitRunnable() {
        synchronized (locker) {
            // Counts runnables handed out so far; all of them read the same queue.
            ++runnableCount;
        }
        return new NmeBatchCommitRunner<T>(queue, acc, progress);
    }

    private static class NmeBatchCommitRunner<T>
        implements INmeBatchCommitting.INmeBatchCommitRunnable {

        private final BlockingQueue<T> queue;

        private final INmeBatchPublishableAccessor<T> acc;

        private final INmeBatchCommitting.INmeBatchCommittingProgress progress;

        private NmeBatchCommitRunner(BlockingQueue<T> queue, INmeBatchPublishableAccessor<T> acc, INmeBatchCommitting.INmeBatchCommittingProgress progress) {
            this.queue = queue;
            this.acc = acc;
            this.progress = progress;
        }

        @Override
        public void run(INmePersistentTransaction transaction) throws NmeException {
            T fake = acc.getFakeRecord();
            // Each runner builds its own committer on the given transaction, so a record is
            // written by whichever runner took it.
            INmeBatchCommitting.INmeBatchCommitter<T> committer = acc.createCommitter(transaction, progress);
            try {
                while (true) {
                    T rec = queue.take();
                    if (rec == fake) {
                        // the fake record marks the end; put it back so other runners stop too
                        queue.put(fake);
                        committer.finish();
                        return;
                    }
                    committer.submitRecord(rec);
                }
            } catch (Throwable t) {
                // Any failure, including interruption in take or put and errors from the inner
                // committer, is rethrown wrapped with the entity name.
                throw new NmeException("Committing of " + acc.getEntity().getName() + " failed.", t);
            }
        }
    }
}
