package com.garnolor.nme.internal.engine.test;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.test.INmeTestSupportLockHolder;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.time.Instant;
import java.util.Map;

/**
 * Locks the transaction that executes this event handler before and after certain events.
 */
public class NmeTestSupportLockEventHandler implements INmeEventHandlerConfig {

    /**
     * Initialize
     * @param dm model
     * @param monitoring monitoring
     * @param lc configuration context
     * @return event handler
     */
    @Override
    public INmeEventHandler initialize(INmeDataModel dm, INmeEventHandlerMonitoring monitoring, INmeConfigContext lc)
            throws NmeConfigException {
        // Each initialization fetches the lock holder afresh, and fails if the context does not
        // provide one.
        return new EventHandler(lc);
    }

    /**
     * Lock event handler instance.
     */
    private class EventHandler implements INmeEventHandler {

        /** Lock holder. */
        private final INmeTestSupportLockHolder lockHolder;

        /**
         * Constructor.
         * @param lc configuration context
         * @throws NmeConfigException failed fetching lock holder
         */
        public EventHandler(INmeConfigContext lc) throws NmeConfigException {
            lockHolder = lc.getComponentService(INmeTestSupportLockHolder.class);
            NmeConfigUtil.assertNotNull(lockHolder, "TestSupport LockHolder is not available.", lc);
        }

        @Override
        public INmeEventHandlerSession createSession(INmeBatchTransactionBase transaction, INmeTaskExecutionContext taskContext) {
            // Runs once per session, before any record change reaches it, and may block the
            // calling thread until the named locks are free.
            lockHolder.lockAndFree(taskContext.getProperties(), "testSupport.beforeCommitting");
            // The session keeps the task properties, so later lock steps read the same keys.
            return new EventSession(taskContext);
        }

        @Override
        public void stop() {
            // nothing to do for stop
        }

        /**
         * Lock event handling session.
         */
        private class EventSession implements INmeEventHandlerSession {

            /** Execution parameters. */
            private final Map<String, String> params;

            /**
             * Constructor
             * @param taskContext task execution context
             */
            public EventSession(INmeTaskExecutionContext taskContext) {
                params = taskContext.getProperties();
            }

            @Override
            public void onChange(INmeRecordEventBase event) {
                // nothing to do on change in case of locks
            }

            @Override
            public void prepareCommit() {
                // Runs during prepareCommit under "testSupport.beforeCommit", which lets a test
                // hold a transaction just before it commits.
                lockHolder.lockAndFree(params, "testSupport.beforeCommit");
            }

            @Override
            public void commit(Instant commitTimestamp) {
                // Uses the "testSupport.afterCommit" keys; rollback uses separate keys, so each
                // test lists the locks it wants freed on each path.
                lockHolder.lockAndFree(params, "testSupport.afterCommit");
            }

            @Override
            public void rollback() {
                // Locks taken earlier are released on rollback only if
                // "testSupport.afterRollback.free" names them.
                lockHolder.lockAndFree(params, "testSupport.afterRollback");
            }
        }
    }

}
