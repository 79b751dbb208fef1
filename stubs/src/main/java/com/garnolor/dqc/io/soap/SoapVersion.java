// Stand-in for the host's SoapVersion: the SOAP protocol versions.
package com.garnolor.dqc.io.soap;

public enum SoapVersion {
    SOAP_1_1, SOAP_1_2
}
