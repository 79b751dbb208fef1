package com.garnolor.nme.rest;

import com.garnolor.dqc.commons.security.BaseIdentity;

import javax.servlet.http.HttpServletRequest;

/**
 * Identity of an authenticated REST request: its name is the request's remote user, and it holds
 * the roles the request's user is in.
 */
public class NmeRestIdentity extends BaseIdentity {
    /**
     * The request is kept, not a role list, so every role check asks the container for this
     * request's user.
     */
    private final HttpServletRequest request;

    public NmeRestIdentity(HttpServletRequest request) {
        super(request.getRemoteUser());
        this.request = request;
    }

    @Override
    public boolean hasRole(String roleName) {
        return request.isUserInRole(roleName);
    }
}
