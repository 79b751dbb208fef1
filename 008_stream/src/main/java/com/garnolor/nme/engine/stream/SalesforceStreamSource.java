/*
 * Configuration bean for a stream source, holding the names of a Salesforce resource and one of
 * its channels. createSource passes this bean and the config context to NmeSalesforceStreamSource.
 */
package com.garnolor.nme.engine.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.internal.engine.stream.NmeSalesforceStreamSource;

/**
 * Stream source configuration that reads change events from one channel of a named Salesforce
 * resource.
 */
public class SalesforceStreamSource implements INmeStreamSourceConfig {

    /**
     * Name of the configured resource to connect to; nothing here checks it for null.
     */
    private String serverName;
    private String channelName;

    @Override
    public INmeStreamSource createSource(INmeConfigContext configCtx) throws NmeConfigException {
        return new NmeSalesforceStreamSource(this, configCtx);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
