/*
 * Configuration bean for reading stream messages over JMS: it holds a connection name, an input
 * destination and a message selector, and createSource passes the bean itself to
 * NmeJmsStreamSource.
 */
package com.garnolor.nme.engine.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.internal.engine.stream.NmeJmsStreamSource;

public class JmsStreamSource implements INmeStreamSourceConfig {

    private String connectionName;
    private String inputDestination;
    /**
     * A JMS message selector expression, kept as configured.
     */
    private String messageSelector;

    @Override
    public INmeStreamSource createSource(INmeConfigContext configCtx) throws NmeConfigException {
        // No field is checked here before the bean is handed to the source.
        return new NmeJmsStreamSource(this, configCtx);
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getInputDestination() {
        return inputDestination;
    }

    public void setInputDestination(String inputDestination) {
        this.inputDestination = inputDestination;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

}
