/*
 * Config-side factory that builds, from a data model and a config context, the handler that
 * decides for each record and identity whether the record is visible.
 */
package com.garnolor.nme.core.services;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

public interface INmeAccessControlHandlerConfig {
    INmeAccessControlHandler initialize(INmeDataModel dataModel, INmeConfigContext configContext);

    interface INmeAccessControlHandler {
        boolean isVisible(INmeRecordBase record, IIdentity identity) throws NmeException;
    }
}
