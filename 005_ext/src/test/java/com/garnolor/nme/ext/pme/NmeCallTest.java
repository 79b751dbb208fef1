package com.garnolor.nme.ext.pme;

import com.garnolor.adt.internal.pme.engine.PmeEngine;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.dqc.commons.registry.ServiceRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Configuring an NME call on a server without the NME service executor fails at configuration time.
 */
class NmeCallTest {

    @Test
    void configurationWithoutExecutorFails() {
        NmeCall call = new NmeCall();
        call.setServiceName("getParty");
        // An empty registry has no NME executor, so configuring fails before any call is made.
        PmeConfigException e = assertThrows(PmeConfigException.class, () -> new PmeEngine(new ServiceRegistry()).configure(call));
        assertEquals("Cannot locate NME Executor", e.getMessage());
    }
}
