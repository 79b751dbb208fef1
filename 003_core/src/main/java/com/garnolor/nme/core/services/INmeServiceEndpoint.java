/*
 * Endpoint lifecycle: it is started with the service executor and config context, later stopped,
 * and can report its endpoint info.
 */
package com.garnolor.nme.core.services;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;

public interface INmeServiceEndpoint {
    void startup(INmeServiceExecutor executor, INmeConfigContext configContext) throws NmeException;
    void stop();
    INmeServiceEndpointInfo getEndpointInfo();
}
