// Stand-in for the host's user store: the users of the server configuration, each with a
// password and the roles granted to it. HTTP basic credentials and JMS user ids are checked here.
package com.garnolor.dqc.commons.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserRegistry {

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, IIdentity> identities = new ConcurrentHashMap<>();

    /**
     * @param name user name
     * @param password password
     * @param roles role names granted
     */
    public void addUser(String name, String password, String... roles) {
        passwords.put(name, password);
        identities.put(name, new BaseIdentity(name, roles));
    }

    /**
     * @param name user name
     * @return the user's identity, or null for an unknown user
     */
    public IIdentity getIdentity(String name) {
        return name == null ? null : identities.get(name);
    }

    /**
     * @param name user name
     * @param password password
     * @return the user's identity when the password is the user's, else null
     */
    public IIdentity authenticate(String name, String password) {
        String expected = name == null ? null : passwords.get(name);
        return expected != null && expected.equals(password) ? identities.get(name) : null;
    }
}
