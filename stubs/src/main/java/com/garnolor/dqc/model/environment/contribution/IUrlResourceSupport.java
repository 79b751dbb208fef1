// Stand-in for the host's IUrlResourceSupport: the contributed support giving the server's named URL
// resources (implementation: UrlResourceSupport).
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

public interface IUrlResourceSupport extends IContributedSupport {

    /** @return the URL resource of that name, or null */
    IUrlResource getUrlByName(String name);
}
