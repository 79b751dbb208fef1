/*
 * Combines several batch load processors, built from the operation's configured sub-operations,
 * into one processor that runs them in order against a shared wrapping transaction. Construction
 * rejects any source system claimed by two sub-processors and keeps the systems in the order they
 * are met. The persistence access mode is folded from NO_ACCESS through each processor's mode.
 * Restart handling is delegated to a provider built over the same processor list.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.MultiLoadBatchOperation;
import com.garnolor.nme.internal.engine.batch.multi.MultiLoadBatchTransaction;
import com.garnolor.nme.internal.engine.batch.multi.MultiLoadRestartRecordProcessorProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiLoadBatchProc extends ParallelBatchProcBase {
    /**
     * Kept in configuration order, which is also the order of execution.
     */
    private final List<INmeBatchLoadProcessor> procs = new ArrayList<>();
    private final List<INmeSourceSystem> systems = new ArrayList<>();

    public MultiLoadBatchProc(MultiLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        super(bean.getName(), model, ctx);

        Set<INmeSourceSystem> systems = new HashSet<>();
        for (INmeBatchLoadProcessorConfig op: bean.getOperations()) {
            INmeBatchLoadProcessor proc = op.createProcessor(model, ctx);
            for (INmeSourceSystem s: proc.getAffectedSourceSystems()) {
                boolean changed = systems.add(s);
                // Example: if two sub-operations both report system S, the second add returns
                // false and configuration fails.
                NmeConfigUtil.assertTrue(changed, "Duplicate affected system in operation " + name, ctx);
                this.systems.add(s);
            }
            procs.add(proc);
        }
    }

    @Override
    public Collection<INmeSourceSystem> getAffectedSourceSystems() {
        return systems;
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException {
        // take the union of all access modes
        NmeBatchPersistenceAccessMode paMode = NmeBatchPersistenceAccessMode.NO_ACCESS;
        // Because the fold starts from NO_ACCESS, an empty processor list yields NO_ACCESS.
        for (INmeBatchLoadProcessor proc: procs) {
            paMode = paMode.combineWith(proc.getPersistenceAccessMode(transaction));
        }
        return paMode;
    }

    @Override
    public void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        // Every processor works through the same wrapper, so they share its accessors across the
        // run.
        MultiLoadBatchTransaction mlbt = new MultiLoadBatchTransaction(transaction);
        for (INmeBatchLoadProcessor proc: procs) {
            proc.execute(parameters, mlbt, progress);
            // Stats are reset after each processor finishes.
            mlbt.resetStats();
        }
        // Accessors are flushed once, after all processors have run. An exception from any
        // processor skips this step.
        mlbt.flushAccessors();
    }

    @Override
    public INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() throws NmeExecutionException {
        return new MultiLoadRestartRecordProcessorProvider(procs);
    }
}
