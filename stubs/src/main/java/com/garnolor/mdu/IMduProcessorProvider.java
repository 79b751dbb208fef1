// Stand-in for the host matching engine's IMduProcessorProvider: a matching step of a plan, found by class
// among the plan's steps: its name and columns, and the persistence and output its caller gives it.
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;

import java.util.Map;

public interface IMduProcessorProvider {

    /** The matching name. */
    String getName();

    /** The format of the records matched. */
    IRecordFormat geRecordFormat();

    /** The columns matching reads (match and proposal columns), with their types. */
    Map<String, RuntimeDataType> getRequiredColumns();

    /** The partition columns (records match only within equal values of these), with their types. */
    Map<String, RuntimeDataType> getPartitionColumns();

    /** The match columns, with their types. */
    Map<String, RuntimeDataType> getMatchColumns();

    void setPersistence(IMduPersistence persistence);

    /** Matched records go to the batcher (by default to the step's "out" endpoint). */
    void setOutput(QueueBatcher output);

    /** Matched records go to the receiver. */
    void setOutput(IRecordReceiver output);

    /** The queue the step's matched records are put into when the plan runs. */
    IQueueInputEndpoint getInQueue();

    void disableProposals();

    IMdUnifyCore getMatchingCore();
}
