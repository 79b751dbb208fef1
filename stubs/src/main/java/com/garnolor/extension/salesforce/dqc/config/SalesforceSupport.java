// Stand-in for the salesforce extension's support: holds the Salesforce resources the server
// declares. Every resource added here is also an org the replacement SalesforceClient can log in
// to (findByCredentials), since this machine is where the orgs' change events come from.
package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SalesforceSupport implements ISalesforceSupport {

    private static final List<SalesforceResource> KNOWN_ORGS = new CopyOnWriteArrayList<>();

    private final Map<String, SalesforceResource> resources = new ConcurrentHashMap<>();

    public void addResource(SalesforceResource resource) {
        resources.put(resource.getName(), resource);
        // newest first: a server started again in this JVM declares its orgs anew
        KNOWN_ORGS.add(0, resource);
    }

    @Override
    public SalesforceResource getSalesforceResourceByName(String name) {
        return name == null ? null : resources.get(name);
    }

    @Override
    public Class<? extends IContributedSupport> getType() {
        return ISalesforceSupport.class;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /**
     * @return the declared resource whose credentials are exactly the given ones, or null
     */
    public static SalesforceResource findByCredentials(SalesforceCredentialsType type, String first, String second, String third) {
        for (SalesforceResource r : KNOWN_ORGS) {
            if (r.getCredentialsType() != type) {
                continue;
            }
            boolean match = type == SalesforceCredentialsType.LOGIN
                    ? Objects.equals(r.getUsername(), first) && Objects.equals(r.getPassword(), second) && Objects.equals(r.getSecretToken(), third)
                    : Objects.equals(r.getConsumerKey(), first) && Objects.equals(r.getConsumerSecret(), second) && Objects.equals(r.getRefreshToken(), third);
            if (match) {
                return r;
            }
        }
        return null;
    }
}
