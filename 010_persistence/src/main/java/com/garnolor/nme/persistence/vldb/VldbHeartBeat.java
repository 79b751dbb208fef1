/*
 * Runs one daemon thread that, every HEARTBEAT_INTERVAL seconds, flushes each registered
 * VldbTransaction and drops any whose flush throws NmeException. The transaction set is guarded by
 * its own monitor, shared by register, unregister and the beat loop. An interval below one starts
 * no thread, though registration still fills the set. stop sets a flag and interrupts the thread
 * so it leaves its sleep and exits the loop.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.NmeException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Periodically flushes registered long-running transactions so that the DB transaction log
 * does not keep growing while they run.
 */
public class VldbHeartBeat {
    private static final long HEARTBEAT_INTERVAL = VldbPersistenceParameters.HEARTBEAT_INTERVAL;

    private final ILogger logger;
    private final Set<VldbTransaction> transactions = new HashSet<VldbTransaction>();
    private final Thread thread;
    /**
     * Volatile so the worker thread sees the flag set by stop.
     */
    private volatile boolean shouldStop = false;

    public VldbHeartBeat(ILogger logger) {
        this.logger = logger.createSubLogger("HeartBeat");
        if (HEARTBEAT_INTERVAL < 1) {
            this.logger.warn("Heartbeat is disabled, DB transaction log will grow during long-running transactions.");
            thread = null;
            return;
        }

        thread = new Thread(new VldbHeartBeatRunner());
        // As a daemon the thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.setName("vldb-heartbeat");
        thread.start();
    }

    void stop() {
        shouldStop = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    void registerTransaction(VldbTransaction transaction) {
        // Registration waits while a beat holds this lock, since flushes run inside it.
        synchronized (transactions) {
            transactions.add(transaction);
        }
    }

    void unregisterTransaction(VldbTransaction transaction) {
        synchronized (transactions) {
            transactions.remove(transaction);
        }
    }

    private class VldbHeartBeatRunner implements Runnable {
        @Override
        public void run() {
            while (!shouldStop) {
                try {
                    beat();
                } catch (Throwable t) {
                    logger.warn("Failed to flush/commit, will retry in "
                            + HEARTBEAT_INTERVAL + " seconds", t);
                }
                // The interval is in seconds; for example 30 becomes 30000 ms.
                sleep(HEARTBEAT_INTERVAL * 1000L);
            }
        }
        private void beat() throws NmeException {
            synchronized (transactions) {
                Iterator<VldbTransaction> iterator = transactions.iterator();
                while (iterator.hasNext()) {
                    VldbTransaction transaction = iterator.next();
                    try {
                        transaction.flush();
                        logger.debug("Flushed/committed transaction " + transaction.getTransactionId());
                    } catch (NmeException e) {
                        logger.warn("Failed flush/commit for transaction "
                                + transaction.getTransactionId() + ", removed from heartbeat", e);
                        // Removing through the iterator avoids ConcurrentModificationException; a
                        // dropped transaction is not flushed again unless registered anew.
                        iterator.remove();
                    }
                }
            }
        }

        private void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt status; the loop itself ends only when shouldStop is set.
                Thread.currentThread().interrupt();
            }
        }
    }
}
