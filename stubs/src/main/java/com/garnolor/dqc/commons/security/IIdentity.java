// Stand-in for the host's IIdentity: the user a request runs for, with a name and the roles
// granted to it. GOD is the host's own identity, which holds every role.
package com.garnolor.dqc.commons.security;

public interface IIdentity {

    IIdentity GOD = new BaseIdentity("GOD") {
        @Override
        public boolean hasRole(String roleName) {
            return true;
        }
    };

    String getName();

    boolean hasRole(String roleName);
}
