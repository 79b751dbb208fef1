// Stand-in for the host matching engine's IMdUnifyCore: the matching of records handed in batches.
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMdUnifyCore {

    void processBatch(IRecord[] batch) throws Exception;

    /** Matches the records handed in and sends them to the output. */
    void process() throws Exception;

    /** Forgets the records handed in. */
    void reset();
}
