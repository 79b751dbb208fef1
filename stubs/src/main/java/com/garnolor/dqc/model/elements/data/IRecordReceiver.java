// Stand-in for the host's IRecordReceiver: receives the records a step sends.
package com.garnolor.dqc.model.elements.data;

public interface IRecordReceiver {

    void submitRecord(IRecord record);

    void finish();
}
