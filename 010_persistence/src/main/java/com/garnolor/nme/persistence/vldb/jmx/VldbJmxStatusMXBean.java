package com.garnolor.nme.persistence.vldb.jmx;

import javax.management.MXBean;

/**
 * MX bean showing status of VLDB persistence.
 */
@MXBean
public interface VldbJmxStatusMXBean {
    /**
     * Key properties are appended to this name by VldbJmxStatus, which must keep it a valid
     * ObjectName.
     */
    String JMX_MBEAN_NAME = "com.garnolor.jmx:type=NME,component=VldbPersistence";

    long getLtcCount();

    long getLtcTimeSpent();

    int getTransactionCount();

    void triggerLtc();
}
