// Stand-in for the salesforce extension's SalesforceResource: a named org connection (credentials)
// as the server configuration declares it. The replacement connector has no remote org: the
// resource names where its change events come from on this machine (eventSource: a directory of
// *.json files, or a file: or http: URL of a JSON document), each holding CometD messages (one
// object or an array).
package com.garnolor.extension.salesforce.dqc.api;

public class SalesforceResource {

    private String name;
    private SalesforceCredentialsType credentialsType = SalesforceCredentialsType.LOGIN;
    private String username;
    private String password;
    private String secretToken;
    private String consumerKey;
    private String consumerSecret;
    private String refreshToken;
    private String eventSource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalesforceCredentialsType getCredentialsType() {
        return credentialsType;
    }

    public void setCredentialsType(SalesforceCredentialsType credentialsType) {
        this.credentialsType = credentialsType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }
}
