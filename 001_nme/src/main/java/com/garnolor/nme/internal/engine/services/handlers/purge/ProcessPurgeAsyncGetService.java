package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.internal.engine.services.handlers.GetAsyncResultServiceBase;

/**
 * Implementation of {@code processPurgeAsyncGet} service. This service serves as the "get result" service for
 * {@code processPurgeAsync} service.
 *
 */
class ProcessPurgeAsyncGetService extends GetAsyncResultServiceBase {

    /**
     * The type ID has to be the one that the matching processPurgeAsync service uses, so stored
     * results can be found by task ID.
     */
    ProcessPurgeAsyncGetService(String name, String asyncTypeId, INmeExecutor executor) {
        super(name, asyncTypeId, false, executor);
    }

}
