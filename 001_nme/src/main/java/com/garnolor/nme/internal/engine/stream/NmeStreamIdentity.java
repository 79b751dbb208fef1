/*
 * Fixed identity named NmeStreamIdentity under which stream load tasks are submitted; hasRole
 * reports every role name as held.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.security.IIdentity;

public class NmeStreamIdentity extends BaseIdentity {
    public static final IIdentity INSTANCE = new NmeStreamIdentity();

    public NmeStreamIdentity() {
        super("NmeStreamIdentity");
    }

    @Override
    public boolean hasRole(String roleName) {
        return true;
    }
}
