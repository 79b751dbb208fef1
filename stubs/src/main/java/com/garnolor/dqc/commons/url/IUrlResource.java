// Stand-in for the host's IUrlResource: a URL with the credentials a client uses on it.
package com.garnolor.dqc.commons.url;

import com.garnolor.dqc.commons.auth.IAuthConfig;

public interface IUrlResource {

    String getUrl();

    /** @return the user for basic authentication, or null */
    String getUsername();

    String getPassword();

    /** @return the authentication, or null when there is none */
    IAuthConfig getAuthConfig();
}
