/*
 * Permission configuration that grants unrestricted write access: it needs no settings, so
 * validation does nothing, and every entity type asked about gets FULL_ACCESS.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.services.INmeServiceExecutor;

public class WriteAll extends NmePermissionConfigBase implements INmePermissionConfig {

    @Override
    public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor, INmeConfigContext configCtx) {
    }

    @Override
    public INmeSecurityWriteRestrictions getWriteEntityRestrictions(INmeInstanceEntity type) {
        // The type is not looked at; the same full-access restrictions come back for every entity.
        return INmeSecurityWriteRestrictions.FULL_ACCESS;
    }

}
