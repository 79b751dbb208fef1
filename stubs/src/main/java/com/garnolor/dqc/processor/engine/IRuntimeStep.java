// Stand-in for the host's running step (plan engine stand-in): what a node does in a run: read its input
// queue (null for a step without input) to its end and write its output endpoints' queues.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.environment.IAlgorithmContext;

import java.util.Map;

public interface IRuntimeStep {

    void run(IQueueOutputEndpoint in, Map<String, IQueueInputEndpoint> outs, IAlgorithmContext ctx) throws Exception;
}
