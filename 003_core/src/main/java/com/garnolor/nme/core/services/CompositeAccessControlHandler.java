/*
 * Combines several access-control handlers so that a record is visible only when every one of them
 * allows it.
 */
package com.garnolor.nme.core.services;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.Collection;

public class CompositeAccessControlHandler implements INmeAccessControlHandlerConfig.INmeAccessControlHandler {
    private final INmeAccessControlHandlerConfig.INmeAccessControlHandler[] subHandlers;

    public CompositeAccessControlHandler(Collection<INmeAccessControlHandlerConfig.INmeAccessControlHandler> subHandlers) {
        // Copies the collection into an array, so later changes to the passed collection do not
        // alter which handlers are consulted.
        this.subHandlers = subHandlers.toArray(new INmeAccessControlHandlerConfig.INmeAccessControlHandler[subHandlers.size()]);
    }

    @Override
    public boolean isVisible(INmeRecordBase record, IIdentity identity) throws NmeException {
        // Stops at the first handler that denies, so later handlers are not called. With no
        // sub-handlers, every record is visible.
        for (INmeAccessControlHandlerConfig.INmeAccessControlHandler handler : subHandlers) {
            if (!handler.isVisible(record, identity)) return false;
        }
        return true;
    }
}
