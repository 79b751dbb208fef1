/*
 * No-argument action like Runnable, except run is declared to throw NmeException.
 */
package com.garnolor.nme.core.util.functionalinterface;

import com.garnolor.nme.core.NmeException;

@FunctionalInterface
public interface NmeRunnable {

    void run() throws NmeException;
}
