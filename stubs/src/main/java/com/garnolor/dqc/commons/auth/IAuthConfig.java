// Stand-in for the host's IAuthConfig: how a client authenticates to a URL resource.
package com.garnolor.dqc.commons.auth;

public interface IAuthConfig {
}
