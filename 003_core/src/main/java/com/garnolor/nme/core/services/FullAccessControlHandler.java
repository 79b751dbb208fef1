/*
 * Access-control handler that shows every record to every identity and ignores both of its
 * arguments.
 */
package com.garnolor.nme.core.services;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

public class FullAccessControlHandler implements INmeAccessControlHandlerConfig.INmeAccessControlHandler {
    @Override
    public boolean isVisible(INmeRecordBase record, IIdentity identity) {
        return true;
    }
}
