// Stand-in for the host's EffectiveLicense: the licence in force and the options it allows.
package com.garnolor.dqc.commons.license;

import java.util.EnumSet;
import java.util.Set;

public class EffectiveLicense {

    private final Set<LicenseOption> options;

    public EffectiveLicense(Set<LicenseOption> options) {
        this.options = EnumSet.noneOf(LicenseOption.class);
        this.options.addAll(options);
    }

    public boolean allowsOption(LicenseOption option) {
        return options.contains(option);
    }
}
