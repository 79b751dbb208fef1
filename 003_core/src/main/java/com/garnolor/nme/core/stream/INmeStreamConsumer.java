/*
 * Named stream consumer that can be started and stopped, and that reports its status and an error.
 */
package com.garnolor.nme.core.stream;

import com.garnolor.nme.core.NmeException;

public interface INmeStreamConsumer {
    enum NmeStreamConsumerStatus {
        ACTIVE, STOPPED, FAILED
    }

    String getName();
    NmeStreamConsumerStatus getStatus();
    Throwable getError();

    void start() throws NmeException;
    void stop() throws NmeException;
}
