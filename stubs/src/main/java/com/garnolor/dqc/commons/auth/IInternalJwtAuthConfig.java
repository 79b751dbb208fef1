// Stand-in for the host's IInternalJwtAuthConfig: authentication by a token the caller signs with a JSON
// web key, for a user id, name and roles; expirations in seconds.
package com.garnolor.dqc.commons.auth;

import java.util.Collection;

public interface IInternalJwtAuthConfig extends IAuthConfig {

    String getJsonWebKey();

    long getTokenExpiration();

    long getStreamingTokenExpiration();

    String getUserId();

    String getUsername();

    Collection<String> getRoles();
}
