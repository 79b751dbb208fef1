// Stand-in for the salesforce connector's SalesforceClient, as a small working replacement: it
// logs in with the credentials set (they must be those of a resource declared in a
// SalesforceSupport) and subscribes to a change-event channel of that org, whose CometD messages it
// reads from the resource's event source on this machine (see SalesforceResource).
package com.garnolor.extension.salesforce.connector;

import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.SalesforceSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SalesforceClient implements AutoCloseable {

    private SalesforceCredentialsType credentialsType;
    private String[] credentials;
    private SalesforceResource org;
    private final List<RawChangeEventQueue> queues = new CopyOnWriteArrayList<>();

    private SalesforceClient() {
    }

    public static SalesforceClient create() throws ConnectionException {
        return new SalesforceClient();
    }

    public void setLoginCredentials(String username, String password, String secretToken) {
        credentialsType = SalesforceCredentialsType.LOGIN;
        credentials = new String[] {username, password, secretToken};
    }

    public void setOAuthCredentials(String consumerKey, String consumerSecret, String refreshToken) {
        credentialsType = SalesforceCredentialsType.OAUTH;
        credentials = new String[] {consumerKey, consumerSecret, refreshToken};
    }

    /**
     * Logs in: the credentials must be those of a declared resource.
     */
    public void connect() throws ConnectionException {
        if (credentialsType == null) {
            throw new ConnectionException("No credentials set");
        }
        SalesforceResource found = SalesforceSupport.findByCredentials(credentialsType, credentials[0], credentials[1], credentials[2]);
        if (found == null) {
            throw new ConnectionException("Login failed: invalid credentials");
        }
        if (found.getEventSource() == null || found.getEventSource().isEmpty()) {
            throw new ConnectionException("Salesforce resource " + found.getName() + " names no event source");
        }
        org = found;
    }

    /**
     * Subscribes to the channel.
     * @param channelName channel, e.g. "/data/AccountChangeEvent"
     * @param replayId -1: only events that come after the subscription, -2: every retained event,
     *        other: the events after that replay id
     */
    public RawChangeEventQueue getRawChangeEvents(String channelName, long replayId) throws ConnectionException {
        if (org == null) {
            throw new ConnectionException("Client is not connected");
        }
        RawChangeEventQueue queue = new RawChangeEventQueue(org.getEventSource(), channelName, replayId);
        queues.add(queue);
        return queue;
    }

    @Override
    public void close() {
        for (RawChangeEventQueue q : queues) {
            q.close();
        }
        queues.clear();
        org = null;
    }
}
