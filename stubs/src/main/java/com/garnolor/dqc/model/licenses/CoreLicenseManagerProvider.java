// Stand-in for the host's CoreLicenseManagerProvider: gives the licence manager, which always refuses.
package com.garnolor.dqc.model.licenses;

import com.garnolor.dqc.commons.license.LicenseManager;

public class CoreLicenseManagerProvider {

    private static final LicenseManager DEFAULT = new LicenseManager();

    public static LicenseManager getDefaultInstance() {
        return DEFAULT;
    }
}
