// Stand-in for the host's PmeConfigUtil: configuration checks of PME calls, failing with a PmeConfigException.
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.PmeConfigException;

public class PmeConfigUtil {

    public static void assertNotNull(Object value, String message, IPmeConfigContext ctx) throws PmeConfigException {
        assertTrue(value != null, message, ctx);
    }

    public static void assertTrue(boolean condition, String message, IPmeConfigContext ctx) throws PmeConfigException {
        if (!condition) {
            throw new PmeConfigException(message);
        }
    }
}
