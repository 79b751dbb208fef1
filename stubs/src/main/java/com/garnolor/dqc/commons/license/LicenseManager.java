// Stand-in for the host's LicenseManager. The host's licences cannot be had, so this manager holds none:
// it always refuses (no effective licence).
package com.garnolor.dqc.commons.license;

public class LicenseManager {

    public EffectiveLicense getEffectiveLicense() {
        return null;
    }
}
