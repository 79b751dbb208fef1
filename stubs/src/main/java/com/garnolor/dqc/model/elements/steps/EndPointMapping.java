// Stand-in for the host's EndPointMapping: the queue a step endpoint is joined to for one run: an input
// endpoint reads the queue's output end, an output endpoint writes its input end.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;

public class EndPointMapping {

    private final String endPointName;
    private final IQueueOutputEndpoint readQueue;
    private final IQueueInputEndpoint writeQueue;

    public EndPointMapping(String endPointName, IQueueOutputEndpoint readQueue, IQueueInputEndpoint writeQueue) {
        this.endPointName = endPointName;
        this.readQueue = readQueue;
        this.writeQueue = writeQueue;
    }

    public String getEndPointName() {
        return endPointName;
    }

    public IQueueOutputEndpoint getReadQueue() {
        return readQueue;
    }

    public IQueueInputEndpoint getWriteQueue() {
        return writeQueue;
    }
}
