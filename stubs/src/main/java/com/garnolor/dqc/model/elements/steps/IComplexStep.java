// Stand-in for the host's IComplexStep: the running part of a complex step; run() reads its input queues
// to their end and writes its output queues.
package com.garnolor.dqc.model.elements.steps;

public interface IComplexStep {

    void run() throws Exception;
}
