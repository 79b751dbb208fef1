// Stand-in for the host's record queue between two plan steps: batches put in at one end are read at the
// other; reading waits while the queue is empty and open, and gives null once it is closed and empty.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayDeque;
import java.util.Deque;

public class RecordQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {

    private final Deque<IRecord[]> batches = new ArrayDeque<>();
    private boolean closed;

    @Override
    public synchronized void addBatch(IRecord[] batch) {
        if (batch.length > 0) {
            batches.addLast(batch);
            notifyAll();
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized IRecord[] getBatch() throws InterruptedException {
        while (batches.isEmpty() && !closed) {
            wait();
        }
        return batches.pollFirst();
    }
}
