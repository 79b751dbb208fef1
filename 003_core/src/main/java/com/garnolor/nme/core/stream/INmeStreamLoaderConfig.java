/*
 * Factory that creates a loader for one entity id from the models and executor. The loader is
 * started, handed lists of stream messages to process, and stopped.
 */
package com.garnolor.nme.core.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;

import java.util.List;

public interface INmeStreamLoaderConfig {
    INmeStreamLoader create(String entityId, INmeModels models, INmeExecutor executor, INmeConfigContext configContext) throws NmeConfigException;

    interface INmeStreamLoader {
        /**
         * These are MessageFormat patterns. Each doubled quote prints as a single quote, so both
         * arguments appear in quotes: 'x' in 'y'.
         */
        String UNKNOW_ENTITY_TYPE_MESSAGE = "Unknown entity ''{0}'' in ''{1}''";
        String INVALID_CONFIG_FOR_STREAM_MESSAGE = "Invalid config for entity ''{0}'' in stream loader ''{1}''";

        void start() throws NmeException;
        void stop() throws NmeException;
        void process(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages) throws NmeException;
    }
}
