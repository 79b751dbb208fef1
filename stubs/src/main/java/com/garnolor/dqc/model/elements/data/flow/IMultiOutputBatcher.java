// Stand-in for the host's IMultiOutputBatcher: the output of a step that may emit several records per
// input record, announced as a group.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMultiOutputBatcher {

    void start();

    /** Sends one record that stands alone (no group). */
    void sendRecord(IRecord rec) throws InterruptedException;

    /** Announces that the next count addRecord calls belong to one input record. */
    void newGroup(int count);

    void addRecord(IRecord rec) throws InterruptedException;

    void flush() throws InterruptedException;

    void finish() throws InterruptedException;
}
