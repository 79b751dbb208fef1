/*
 * Batch load processor that pulls data from a configured data source into a receiver, then hands
 * the received data to a subclass for change detection. The constructor builds the data source
 * interface with a validator that accepts only entities of the instance layer, and resolves an
 * optional source system. execute runs acquisition and change detection as two progress subtasks
 * and disposes the receiver in every case.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.internal.engine.batch.NmeInstanceDataReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class ProviderBatchProcBase extends ParallelBatchProcBase {

    protected final INmeBatchLoadDataSource dataProvider;
    protected final INmeSourceSystem sourceSystem;


    public ProviderBatchProcBase(INmeBatchLoadDataSourceConfig  provider, String name, INmeDataModel model,
            String sourceSystemName, INmeConfigContext ctx) throws NmeException {
        super(name, model, ctx);
        dataProvider = provider.createBatchInterface(createModelValidator(), ctx);

        // Without a source system name, the processor covers every source system of the instance
        // layer, as getAffectedSourceSystems shows.
        if (sourceSystemName == null) {
            sourceSystem = null;
        } else {
            sourceSystem = model.getInstanceLayer().getSourceSystemByName(sourceSystemName);
            NmeConfigUtil.assertNotNull(sourceSystem, "Source system '" + sourceSystemName + "' not found", ctx);
        }
    }

    @Override
    public final Collection<INmeSourceSystem> getAffectedSourceSystems() {
        if (sourceSystem != null) {
            return Collections.singleton(sourceSystem);
        }

        return model.getInstanceLayer().getSourceSystems();
    }

    protected abstract void processResult(Map<String, String> parameters, NmeGeneralDataReceiver receiver, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException;

    @Override
    public final void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        // The receiver keeps its data in the transaction's generic storage, and it is disposed in
        // the finally block even when acquisition or processResult fails.
        NmeGeneralDataReceiver receiver = NmeInstanceDataReceiver.builder(transaction::createGenericStorage, model.getInstanceLayer(), sourceSystem).build();
        try {
            dataProvider.execute(parameters, receiver, progress.createSubtask("Data acquisition"));
            INmeProgressReporter deltaProgress = progress.createSubtask("Change detection");
            deltaProgress.taskStarted();
            processResult(parameters, receiver, transaction, deltaProgress);
            // Not reached when processResult throws, so the change-detection subtask is then left
            // started.
            deltaProgress.taskFinished();
        } finally {
            receiver.dispose();
        }
    }


}
