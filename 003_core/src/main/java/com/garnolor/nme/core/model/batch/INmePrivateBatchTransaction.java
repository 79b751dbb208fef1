package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

/**
 * Interface for batch transaction used for parallel processing with defined lifecycle
 * which ends when dispose is called.
 */
public interface INmePrivateBatchTransaction extends INmeBatchTransaction, IDisposableHandler {
    /**
     * Ends this transaction's lifecycle; it must not be used after dispose.
     */
    @Override
    void dispose() throws NmeException;
}
