// Stand-in for the host's IQueueOutputEndpoint: the end of a record queue that the consuming step reads.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueOutputEndpoint {

    /** The next batch, or null when the queue is closed and empty. */
    IRecord[] getBatch() throws InterruptedException;
}
