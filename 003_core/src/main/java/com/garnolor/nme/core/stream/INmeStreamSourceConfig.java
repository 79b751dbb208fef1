/*
 * Stream input: the config creates a source, the source opens sessions, and each receive call on a
 * session returns one message within a timeout. Sessions also offer an afterBatch hook.
 */
package com.garnolor.nme.core.stream;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;

public interface INmeStreamSourceConfig {
    interface INmeStreamSource {
        INmeStreamSourceSession createSession() throws NmeException;
    }

    /**
     * Sessions are disposable handlers as well.
     */
    interface INmeStreamSourceSession extends IDisposableHandler {
        INmeStreamMessageTransformerConfig.INmeStreamMessage receive(long timeout) throws NmeException;
        void afterBatch() throws NmeException;
    }

    INmeStreamSource createSource(INmeConfigContext configContext) throws NmeConfigException;
}
