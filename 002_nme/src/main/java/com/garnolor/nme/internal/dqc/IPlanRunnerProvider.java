/*
 * Supplies an IPlanRunner and can itself be disposed.
 */
package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

public interface IPlanRunnerProvider extends IDisposableHandler {
    
    IPlanRunner getRunner();
    
}
