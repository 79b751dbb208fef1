package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.Collection;

/**
 * filter expression for the service
 */
public interface IFilterExpresion {
    /**returns filtered records */
    public <T extends INmeRecordBase> Collection<T> applyTo(Collection<T> records) throws NmeException;

    /**returns true if record matches*/
    public boolean matches(INmeRecordBase record) throws NmeException;
}
