// Stand-in for the host's IQueueInputEndpoint: the end of a record queue between plan steps that the
// producing step puts batches into.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueInputEndpoint {

    void addBatch(IRecord[] batch) throws InterruptedException;

    /** No more batches come from the producer; the consumer gets null once the queue is empty. */
    void close();
}
