// Stand-in for the host's IRecordCacheOutputStep: a plan output read by the caller: the records that reached
// it in runs, until taken or reset.
package com.garnolor.dqc.tasks.common.online;

public interface IRecordCacheOutputStep {

    /** Takes the next record, or null when there is none. */
    StepDataRecord getDataRecord() throws ProcessingException;

    /** The number of records not yet taken. */
    long getRecordCount() throws ProcessingException;

    void reset() throws ProcessingException;
}
