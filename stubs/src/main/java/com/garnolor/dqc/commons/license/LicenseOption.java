// Stand-in for the host's LicenseOption: an option that a licence may allow.
package com.garnolor.dqc.commons.license;

public enum LicenseOption {
    OPTION_MDM_ENGINE
}
