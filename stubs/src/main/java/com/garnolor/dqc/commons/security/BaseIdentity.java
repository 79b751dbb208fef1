// Stand-in for the host's BaseIdentity: a named identity holding a fixed set of role names
// (compared case-sensitively); with no roles given it holds none.
package com.garnolor.dqc.commons.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class BaseIdentity implements IIdentity {

    private final String name;
    private final Set<String> roles;

    public BaseIdentity(String name, String... roles) {
        this.name = name;
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(roles)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasRole(String roleName) {
        return roles.contains(roleName);
    }

    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return name + roles;
    }
}
