/*
 * Reads Salesforce change events from one channel of a named Salesforce resource, resuming from
 * the last acknowledged position across sessions. The constructor resolves the resource and the
 * persistent-variable store once. createSession builds a client with the resource's login or OAuth
 * credentials, reads the stored replay id and opens an inner session that connects and subscribes.
 * The session's receive turns each event into JSON text wrapped in a message. Acknowledging that
 * message writes the event's replay id back under a key built from the server and channel names,
 * so the next session starts from it.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.extension.salesforce.connector.AbstractChangeEventQueue;
import com.garnolor.extension.salesforce.connector.ConnectionException;
import com.garnolor.extension.salesforce.connector.RawChangeEventQueue;
import com.garnolor.extension.salesforce.connector.SalesforceClient;
import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.ISalesforceSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.stream.SalesforceStreamSource;

import java.rmi.ConnectException;
import java.util.Optional;

import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

public class NmeSalesforceStreamSource implements INmeStreamSourceConfig.INmeStreamSource {

    private final ILogger logger;

    private final String serverName;

    private final String channelName;

    private final SalesforceResource salesforceResourceConfig;

    /**
     * Key namespace shared by the replay-id variables this class stores.
     */
    private final String PREFIX = "stream.salesforce.";

    private final INmePersistentVariables persistentVariables;

    /**
     * Built once in the constructor. For example, server "crm" and channel
     * "/data/AccountChangeEvent" give "stream.salesforce.crm./data/AccountChangeEvent", so each
     * server/channel pair keeps its own position.
     */
    private final String replayIdKey;

    private final JettyJSONContextClient jettyJSONContextClient;


    public NmeSalesforceStreamSource(SalesforceStreamSource config, INmeConfigContext configCtx) throws NmeConfigException {
        this.jettyJSONContextClient = new JettyJSONContextClient();

        this.logger = configCtx.getLogger();

        NmeConfigUtil.assertNotEmpty(config.getServerName(), "SalesforceStreamSource is missing serverName.", configCtx);
        this.serverName = config.getServerName();

        this.channelName = config.getChannelName();

        // obtain Salesforce resource config by the server name
        final ISalesforceSupport SalesforceSupport = configCtx.getComponentService(IContributedSupportRegistry.class).getSupport(ISalesforceSupport.class);
        this.salesforceResourceConfig = SalesforceSupport.getSalesforceResourceByName(this.serverName);

        // A null lookup result is rejected here, so createSession can use the resource without
        // further checks.
        if (this.salesforceResourceConfig == null) {
            throw new NmeConfigException(configCtx, "Unable to obtain Salesforce resource " + this.serverName);
        }

        final INmePersistenceService persistence = configCtx.getComponentService(INmePersistenceService.class);
        this.persistentVariables = persistence.getPersistentVariables();
        this.replayIdKey = PREFIX + this.serverName + "." + this.channelName;
    }

    /**
     * Used as the acknowledgement callback of each message. Consumer cannot throw checked
     * exceptions, so a persistence failure is rethrown unchecked and surfaces from acknowledge.
     */
    private void updateReplayId(String replayId) {
        try {
            persistentVariables.upsertValue(replayIdKey, replayId);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns -1 when nothing has been stored under the key yet, as on the first session. A stored
     * value that is not a decimal long makes parseLong throw NumberFormatException.
     */
    private long getReplayId() throws NmeException {
        return Optional.ofNullable(persistentVariables.getValue(replayIdKey))
                .map(Long::parseLong)
                .orElse(-1L);
    }

    @Override
    public INmeStreamSourceConfig.INmeStreamSourceSession createSession() throws NmeException {
        SalesforceClient client;
        try {
            client = SalesforceClient.create();
        } catch (ConnectionException e) {
            throw new NmeException(e);
        }
        final SalesforceCredentialsType credentialsType = salesforceResourceConfig.getCredentialsType();
        switch (credentialsType) {

            case LOGIN: {
                final String username = salesforceResourceConfig.getUsername();
                final String password = salesforceResourceConfig.getPassword();
                final String secretToken = salesforceResourceConfig.getSecretToken();

                logger.info("Connecting to Salesforce '" + salesforceResourceConfig.getName() + "' as user '" + username + "'");
                client.setLoginCredentials(username, password, secretToken);

                break;
            }

            case OAUTH: {
                final String consumerKey = salesforceResourceConfig.getConsumerKey();
                final String consumerSecret = salesforceResourceConfig.getConsumerSecret();
                final String refreshToken = salesforceResourceConfig.getRefreshToken();

                logger.info("Connecting to Salesforce '" + salesforceResourceConfig.getName() + "' as app '" + consumerKey + "'");
                client.setOAuthCredentials(consumerKey, consumerSecret, refreshToken);
                break;
            }


        }

        // The replay id is read at each session creation, so a new session picks up whatever the
        // previous one acknowledged last.
        return new NmeSalesforceStreamSourceSession(channelName, getReplayId(), client);
    }

    /**
     * An inner class, so receive can reach the outer JSON generator and updateReplayId; each
     * session owns one client and one subscription queue.
     */
    private class NmeSalesforceStreamSourceSession implements INmeStreamSourceConfig.INmeStreamSourceSession {
        final private RawChangeEventQueue changeEventQueue;
        final private SalesforceClient salesforceClient;

        /**
         * Connects first because the event queue is requested from the connected client; a
         * connection failure is reported with the channel name.
         */
        public NmeSalesforceStreamSourceSession(String channelName, long replayId, SalesforceClient salesforceClient) throws NmeException {

            this.salesforceClient = salesforceClient;
            try {
                this.salesforceClient.connect();
                this.changeEventQueue = this.salesforceClient.getRawChangeEvents(channelName, replayId);
            } catch (ConnectionException e) {
                throw new NmeException("Salesforce client cannot connect to " + channelName, e);
            }
        }

        /**
         * The finally block closes the client even when closing the queue throws.
         */
        @Override
        public void dispose() {
            try {
                changeEventQueue.close();
            } finally {
                salesforceClient.close();
            }
        }

        @Override
        public void afterBatch() {

        }

        /**
         * Returns null when no event arrives within timeoutMs. Otherwise the event is rendered as
         * JSON and carries its own replay id, which is persisted only when the message is
         * acknowledged.
         */
        @Override
        public INmeStreamMessageTransformerConfig.INmeStreamMessage receive(long timeoutMs) throws NmeException {

            try {
                final Message m = changeEventQueue.next(timeoutMs);

                if (m == null) {
                    return null;
                } else {
                    // generate takes a mutable message, hence the cast.
                    final String message = jettyJSONContextClient.generate((Message.Mutable) m);
                    final long replayId = AbstractChangeEventQueue.extractReplayId(m);
                    return new NmeSalesforceMessage((id) -> updateReplayId(id), message, replayId);
                }
            } catch (ConnectException e) {
                throw new NmeException(e);
            }
        }
    }


}
