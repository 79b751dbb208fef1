// Stand-in for the host's QueueBatcher: collects records a step sends and puts them into a queue in
// batches of the given size; flush() sends a partial batch, finish() flushes and closes the queue.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayList;
import java.util.List;

public class QueueBatcher {

    private final IQueueInputEndpoint queue;
    private final int batchSize;
    private final List<IRecord> pending = new ArrayList<>();

    public QueueBatcher(IQueueInputEndpoint queue, int batchSize) {
        this.queue = queue;
        this.batchSize = Math.max(1, batchSize);
    }

    public synchronized void addRecord(IRecord rec) throws InterruptedException {
        pending.add(rec);
        if (pending.size() >= batchSize) {
            flush();
        }
    }

    public synchronized void flush() throws InterruptedException {
        if (!pending.isEmpty()) {
            queue.addBatch(pending.toArray(new IRecord[0]));
            pending.clear();
        }
    }

    public synchronized void finish() throws InterruptedException {
        flush();
        queue.close();
    }
}
