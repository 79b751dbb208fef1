// Stand-in for the host's MultiOutputBatcher: passes single records and groups of records on to a queue
// batcher; a group must get exactly the announced number of records.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.IMultiplicativeComplexStepConfig;
import com.garnolor.dqc.model.environment.IProcessContext;

public class MultiOutputBatcher implements IMultiOutputBatcher {

    private final QueueBatcher batcher;
    private int groupLeft;

    public MultiOutputBatcher(IMultiplicativeComplexStepConfig stepConfig, IRecordFormat format, QueueBatcher batcher,
            IProcessContext pc) {
        this.batcher = batcher;
    }

    @Override
    public void start() {
        groupLeft = 0;
    }

    @Override
    public void sendRecord(IRecord rec) throws InterruptedException {
        if (groupLeft != 0) {
            throw new IllegalStateException(groupLeft + " record(s) of the group still missing");
        }
        batcher.addRecord(rec);
    }

    @Override
    public void newGroup(int count) {
        if (groupLeft != 0) {
            throw new IllegalStateException(groupLeft + " record(s) of the group still missing");
        }
        groupLeft = count;
    }

    @Override
    public void addRecord(IRecord rec) throws InterruptedException {
        if (groupLeft <= 0) {
            throw new IllegalStateException("Record added outside of a group");
        }
        groupLeft--;
        batcher.addRecord(rec);
    }

    @Override
    public void flush() throws InterruptedException {
        batcher.flush();
    }

    @Override
    public void finish() throws InterruptedException {
        batcher.finish();
    }
}
