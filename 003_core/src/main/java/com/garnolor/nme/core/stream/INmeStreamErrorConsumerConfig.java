/*
 * Factory, created from the config context, for a handler that receives a stream message together
 * with an exception.
 */
package com.garnolor.nme.core.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;

public interface INmeStreamErrorConsumerConfig {
    INmeStreamErrorConsumer create(INmeConfigContext configContext) throws NmeConfigException;

    interface INmeStreamErrorConsumer {
        void accept(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception error) throws NmeException;
    }
}
