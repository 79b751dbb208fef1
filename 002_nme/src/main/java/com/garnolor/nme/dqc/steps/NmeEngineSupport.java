/*
 * Exposes an NME engine as a contributed support registered under the INmeEngineSupport type.
 * adaptTo returns this object when the requested type is this class or one of its supertypes,
 * otherwise null.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.nme.core.INmeEngine;

/**
 * Engine support context adaption implementation
 */
public class NmeEngineSupport implements INmeEngineSupport {

    private final INmeEngine engine;

    public NmeEngineSupport(INmeEngine engine) {
        this.engine = engine;
    }

    @Override
    public INmeEngine getEngine() {
        return engine;
    }

    @Override
    public Class<? extends IContributedSupport> getType() {
        return INmeEngineSupport.class;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        if (type.isAssignableFrom(this.getClass())) {
            return (T) this;
        } else {
            return null;
        }
    }
}
