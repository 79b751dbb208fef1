/*
 * Closes every item in a group even when some fail, then reports the first failure.
 */
package com.garnolor.nme.core.util;

import com.garnolor.nme.core.NmeException;

import java.util.ArrayList;
import java.util.List;

public class NmeCloseUtil {
    public interface INmeCloseable {
        void close() throws NmeException;
    }

    public static <T extends INmeCloseable> void closeAll(Iterable<T> items) throws NmeException {
        List<Exception> exceptions = new ArrayList<Exception>();

        for(T item : items) {
            try {
                item.close();
            } catch(Exception e)  {
                exceptions.add(e);
            }
        }

        // Only the first failure is thrown and the rest are dropped. An NmeException is rethrown
        // unchanged, and any other exception is wrapped in one.
        if(!exceptions.isEmpty()) {
            if(exceptions.get(0) instanceof NmeException) {
                throw (NmeException)exceptions.get(0);
            } else {
                throw new NmeException(exceptions.get(0));
            }
        }
    }
}
