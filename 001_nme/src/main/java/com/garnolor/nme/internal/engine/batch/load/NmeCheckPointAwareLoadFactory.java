package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.List;

/**
 * Creates the decorator of a batch load: it runs the load's processor and hands back the
 * consolidation plan that the load runs afterwards.
 */
public class NmeCheckPointAwareLoadFactory {

    /**
     * Execution of the load's processor.
     */
    public interface INmeBatchLoadExecution {
        void execute() throws NmeException;
    }

    /**
     * Decorator of one batch load run.
     */
    public interface INmeBatchLoadDecorator {

        /**
         * Runs the load's processor.
         */
        void decorateProcessorExecution(INmeBatchLoadExecution execution) throws NmeException;

        /**
         * Returns the consolidation plan run after the processor.
         */
        List<INmeConsolidationAction> decorateConsolidationPlan(INmeDataModel model);
    }

    /**
     * Returns the decorator of a load run in the given transaction.
     */
    public static INmeBatchLoadDecorator restore(INmeDataModel model, INmeBatchTransaction transaction, INmeTaskExecutionContext ctx) {
        // This decorator adds no step of its own: the processor runs as given and the plan is the
        // model's own.
        return new INmeBatchLoadDecorator() {
            @Override
            public void decorateProcessorExecution(INmeBatchLoadExecution execution) throws NmeException {
                // Runs the processor once, on the caller's thread; an NmeException from it passes
                // to the caller unchanged.
                execution.execute();
            }

            @Override
            public List<INmeConsolidationAction> decorateConsolidationPlan(INmeDataModel model) {
                // The plan comes from the model passed to this method and is returned as that
                // model gives it.
                return model.getConsolidationPlan();
            }
        };
    }
}
