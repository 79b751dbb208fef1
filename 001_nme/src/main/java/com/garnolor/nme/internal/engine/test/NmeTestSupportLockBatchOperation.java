/*
 * Wraps a configured batch load step so that named test-support locks are freed and taken just
 * before and just after the wrapped step runs. createProcessor checks that the delegate and name
 * were set, builds the delegate's processor, and wraps it in an inner processor that looks up the
 * lock holder in the configuration context. The inner processor passes the run parameters to the
 * lock holder under the "testSupport.beforeLoad" and "testSupport.afterLoad" prefixes. Restart and
 * affected-system queries go through to the delegate, while the access mode and flags are fixed
 * here.
 */
package com.garnolor.nme.internal.engine.test;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.test.INmeTestSupportLockHolder;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.Collection;
import java.util.Map;

/**
 * Enables locks management around an {@link INmeBatchLoadProcessorConfig} step.
 */
public class NmeTestSupportLockBatchOperation implements INmeBatchLoadProcessorConfig {

    /** Parametrized load operation to wrap. */
    private INmeBatchLoadProcessorConfig delegate;

    /** Operation name */
    private String name;


    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel dm, INmeConfigContext lc) throws NmeException {
        // Both setters must have been called before the processor is created; the checks use the
        // configuration context to report a missing value.
        NmeConfigUtil.assertNotNull(delegate, "loadOpeartion parameter is missing", lc);
        NmeConfigUtil.assertNotNull(name, "name parameter is missing", lc);
        // The delegate's processor is built first, so its own configuration errors surface before
        // the lock holder lookup.
        return new OpProcessor(delegate.createProcessor(dm, lc), lc);
    }

    /**
     * Batch load operation processing wrapper.
     */
    private class OpProcessor implements INmeBatchLoadProcessor {

        /** Delegate processor. */
        private final INmeBatchLoadProcessor proc;

        /** Lock holder. */
        private final INmeTestSupportLockHolder lockHolder;

        /**
         * Constructor.
         * @param delegate delegate processor
         * @param ctx configuration context
         * @throws NmeConfigException failed fetching lock holder
         */
        public OpProcessor(INmeBatchLoadProcessor delegate, INmeConfigContext ctx) throws NmeConfigException {
            proc = delegate;
            // The lock holder comes from the context's component services; when none is
            // registered, construction fails here rather than later at execute.
            lockHolder = ctx.getComponentService(INmeTestSupportLockHolder.class);
            NmeConfigUtil.assertNotNull(lockHolder, "TestSupport LockHolder is not available.", ctx);
        }

        @Override
        public void execute(Map<String, String> params, INmeBatchTransaction transaction, INmeProgressReporter progress)
                throws NmeException {
            // Before-load locks are handled before the delegate runs, so a test can hold this step
            // back until another thread frees a lock.
            lockHolder.lockAndFree(params, "testSupport.beforeLoad");
            proc.execute(params, transaction, progress);
            // Reached only if the delegate returns normally, since no finally block surrounds the
            // call.
            lockHolder.lockAndFree(params, "testSupport.afterLoad");
        }

        @Override
        public Collection<INmeSourceSystem> getAffectedSourceSystems() {
            return proc.getAffectedSourceSystems();
        }

        @Override
        public String getName() {
            // The name reported is the one configured on the wrapper, not the delegate's.
            return NmeTestSupportLockBatchOperation.this.name;
        }

        @Override
        public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider()
                throws NmeExecutionException {
            return proc.getRestartRecordProcessorProvider();
        }

        @Override
        public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) {
            // Always full access, whatever the transaction, instead of asking the delegate.
            return NmeBatchPersistenceAccessMode.FULL_ACCESS;
        }

        @Override
        public boolean isNoMatchMode() {
            // Fixed to false rather than taken from the delegate.
            return false;
        }

        @Override
        public boolean getPreserveMetadataColumns() {
            return false;
        }
    }

    public INmeBatchLoadProcessorConfig getDelegate() {
        return delegate;
    }

    public void setDelegate(INmeBatchLoadProcessorConfig delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
