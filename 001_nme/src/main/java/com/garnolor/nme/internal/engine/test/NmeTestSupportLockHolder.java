package com.garnolor.nme.internal.engine.test;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.test.INmeTestSupportLockHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds named locks for TestSupport.
 * The locks are used to order operations in parallel tests.
 */
public class NmeTestSupportLockHolder implements INmeTestSupportLockHolder {

    /** Suffix in property key for the locks to be freed. */
    private static final String PARAMS_FREE = ".free";

    /** Suffix in property key for the locks to be acquired. */
    private static final String PARAMS_LOCK = ".lock";

    /** Logger. */
    private final ILogger logger;

    /** Active locks. */
    private final Set<String> locks;

    /** Lock object. */
    private final Object lockObject;

    /**
     * Constructor.
     * @param logger logger
     */
    public NmeTestSupportLockHolder(ILogger logger) {
        // The sub-logger is named after this class, so the lock messages can be filtered apart
        // from other output.
        this.logger = logger.createSubLogger(this.getClass().getSimpleName());
        locks = new HashSet<>();
        lockObject = new Object();
    }

    /**
     * Frees always come before acquisitions, so one step can pass a lock along. For example
     * ".free=a" together with ".lock=b" releases a, then waits for b.
     */
    @Override
    public void lockAndFree(Map<String, String> params, String paramPrefix) {
        // free locks passed in "<prefix>.free"
        String locks2free = params.get(paramPrefix + PARAMS_FREE);
        if (locks2free != null) {
            // Each comma-separated name is handled on its own; a name given twice under ".lock"
            // would wait on itself forever.
            String[] locks = StringUtil.split(locks2free, ",");
            for (String lock : locks) {
                free(lock);
            }
        }
        // lock locks passed in "<prefix>.lock"
        String locks2lock = params.get(paramPrefix + PARAMS_LOCK);
        if (locks2lock != null) {
            String[] locks = StringUtil.split(locks2lock, ",");
            for (String lock : locks) {
                lock(lock);
            }
        }
    }

    @Override
    public void lock(String lock) {
        logger.info("NmeTestSupportLock: locking " + lock);
        synchronized (lockObject) {
            // The loop re-checks the set after every wakeup, because notifyAll wakes all waiters
            // and only one of them can take a given name.
            while (locks.contains(lock)) {
                try {
                    lockObject.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and then the wait resumes, so an interrupt never
                    // ends the wait.
                    e.printStackTrace();
                }
            }
            locks.add(lock);
        }
        logger.info("NmeTestSupportLock: locked " + lock);
    }

    @Override
    public void free(String lock) {
        logger.info("NmeTestSupportLock: unlocking " + lock);
        synchronized (lockObject) {
            // unlock any lock (do not check that we unlock the locked one)
            locks.remove(lock);
            lockObject.notifyAll();
        }
        logger.info("NmeTestSupportLock: unlocked " + lock);
    }

}
