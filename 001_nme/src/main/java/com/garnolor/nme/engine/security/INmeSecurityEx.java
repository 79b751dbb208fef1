/*
 * Extends the core security contract with a lifecycle: init receives the data model, batch
 * interface and service executor before use, and stop ends it.
 */
package com.garnolor.nme.engine.security;

import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeServiceExecutor;

public interface INmeSecurityEx extends INmeSecurity {

    public void init(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecuor) throws NmeConfigException;
    
    public void stop();
    
}
