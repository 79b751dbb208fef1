// Stand-in for the host's IBasicAuthConfig: HTTP basic authentication with a user and password.
package com.garnolor.dqc.commons.auth;

public interface IBasicAuthConfig extends IAuthConfig {

    String getUser();

    String getPassword();
}
