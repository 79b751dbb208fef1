// Stand-in for the salesforce extension's SalesforceCredentialsType: how a client logs in to an org.
package com.garnolor.extension.salesforce.dqc.api;

public enum SalesforceCredentialsType {
    /** user name, password and security token */
    LOGIN,
    /** connected app: consumer key and secret with a refresh token */
    OAUTH
}
