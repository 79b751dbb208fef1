// Stand-in for the host's SecurityParamHandler: the "security" parameters of a plan run, from the identity
// the run is for: "user" is its name; "role.NAME" is "true" when it holds role NAME.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;

public class SecurityParamHandler implements IParameterHandler {

    private final String prefix;
    private final IIdentity identity;

    public SecurityParamHandler(String prefix, IIdentity identity) {
        this.prefix = prefix;
        this.identity = identity;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    public IIdentity getIdentity() {
        return identity;
    }

    @Override
    public String getValue(String key) {
        if (identity == null) {
            return null;
        }
        if ("user".equals(key)) {
            return identity.getName();
        }
        if (key.startsWith("role.")) {
            return String.valueOf(identity.hasRole(key.substring("role.".length())));
        }
        return null;
    }
}
