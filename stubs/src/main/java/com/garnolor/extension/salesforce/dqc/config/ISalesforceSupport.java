// Stand-in for the salesforce extension's ISalesforceSupport: the contributed support that gives
// the server's Salesforce resources by name (implementation: SalesforceSupport).
package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

public interface ISalesforceSupport extends IContributedSupport {

    /** @return the resource of that name, or null */
    SalesforceResource getSalesforceResourceByName(String name);
}
