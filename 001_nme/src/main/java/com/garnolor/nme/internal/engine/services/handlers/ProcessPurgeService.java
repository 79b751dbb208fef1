/*
 * Deprecated subclass of the purge package's ProcessPurgeService, adding nothing to it.
 */
package com.garnolor.nme.internal.engine.services.handlers;

@Deprecated
public class ProcessPurgeService extends com.garnolor.nme.internal.engine.services.handlers.purge.ProcessPurgeService {

}
