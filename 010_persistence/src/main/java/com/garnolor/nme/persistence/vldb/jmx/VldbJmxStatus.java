package com.garnolor.nme.persistence.vldb.jmx;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.persistence.vldb.VldbLtCollector;
import com.garnolor.nme.persistence.vldb.VldbTransactionRegistry;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX bean showing status of VLDB persistence.
 */
public class VldbJmxStatus implements VldbJmxStatusMXBean {
    private final VldbTransactionRegistry tranRegistry;
    private final VldbLtCollector ltc;

    /**
     * Private so instances are created only through register.
     */
    private VldbJmxStatus(VldbTransactionRegistry tranRegistry, VldbLtCollector ltc) {
        this.tranRegistry = tranRegistry;
        this.ltc = ltc;
    }

    @Override
    public long getLtcCount() {
        return this.ltc.getLtcCount();
    }

    @Override
    public long getLtcTimeSpent() {
        return this.ltc.getTimeSpent();
    }

    @Override
    public int getTransactionCount() {
        return this.tranRegistry.getTransactionCount();
    }

    @Override
    public void triggerLtc() {
        this.tranRegistry.triggerLtc();
    }

    /**
     * Registers persistence to JMX.
     *
     * @param tranRegistry Transaction registry of persistence.
     * @param ltc Long-term collector of persistence.
     * @param prefix JMX name prefix of the persistence.
     * @param logger Logger for registration messages.
     */
    public static void register(VldbTransactionRegistry tranRegistry, VldbLtCollector ltc, String prefix,
            ILogger logger) {
        // The prefix becomes an extra key property, so each persistence needs a distinct prefix;
        // registering the same prefix twice fails and is only logged.
        String beanName = VldbJmxStatusMXBean.JMX_MBEAN_NAME + ",prefix=" + prefix;

        // Any failure, including a malformed name from the prefix, is logged as a warning so
        // startup continues without the bean.
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName name = new ObjectName(beanName);
            mbs.registerMBean(new VldbJmxStatus(tranRegistry, ltc), name);
        } catch (Throwable t) {
            logger.warn("Cannot register JMX bean " + beanName, t);
        }
    }

    /**
     * Unregisters persistence from JMX.
     *
     * @param prefix JMX name prefix of the persistence.
     * @param logger Logger for unregistration messages.
     */
    public static void unregister(String prefix, ILogger logger) {
        // Must build exactly the same name as register, or the bean stays registered.
        String beanName = VldbJmxStatusMXBean.JMX_MBEAN_NAME + ",prefix=" + prefix;

        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName name = new ObjectName(beanName);
            // Unregistering a name that was never registered throws and is only logged.
            mbs.unregisterMBean(name);
        } catch (Exception e) {
            logger.warn("Cannot unregister JMX bean", e);
        }
    }
}
