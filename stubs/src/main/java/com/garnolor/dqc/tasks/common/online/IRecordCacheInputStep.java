// Stand-in for the host's IRecordCacheInputStep: a plan input fed by the caller: records added before a run
// are the records the step sends into the plan when it runs (the run consumes them).
package com.garnolor.dqc.tasks.common.online;

import com.garnolor.dqc.model.elements.data.ColumnInfo;

public interface IRecordCacheInputStep {

    /** Adds a record; its values are copied, so the caller may reuse the object. */
    void addDataRecord(StepDataRecord record) throws ProcessingException;

    /** Drops the records added and not yet sent. */
    void reset() throws ProcessingException;

    /** The columns of the records the step sends. */
    ColumnInfo[] getInputColumns();
}
