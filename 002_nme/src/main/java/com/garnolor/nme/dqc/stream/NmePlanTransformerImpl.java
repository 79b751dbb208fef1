/*
 * Turns each batch of stream messages into entity records by running a data plan over the whole
 * batch. The constructor builds an OnDemandPlanExecutor from the PlanTransformer settings. It then
 * checks that the plan has exactly one input and that every output name resolves to an entity
 * type. start creates the PlanExecutor. transform fills the single input, runs the plan and hands
 * each output row to the receiver under its output name. stop disposes the executor. transform and
 * stop use the executor field without a null check, so start must come first.
 */
package com.garnolor.nme.dqc.stream;

import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.NmeStreamMessageHeaderColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.OnDemandPlanExecutor;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.PlanExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class NmePlanTransformerImpl implements INmeStreamMessageTransformerConfig.INmeStreamMessageTransformer {
    /**
     * Header-to-column mappings taken from the config once, at construction. transform reads each
     * of them for every message.
     */
    private final NmeStreamMessageHeaderColumn[] headers;
    private final OnDemandPlanExecutor onDemandExecutor;
    /**
     * Null until start and again after stop.
     */
    private PlanExecutor executor;

    public NmePlanTransformerImpl(PlanTransformer planTransformer, Function<String, Optional<INmeEntityBase>> getEntityType, INmeConfigContext configCtx) throws NmeConfigException {
        headers = planTransformer.getHeaders();
        String planFileName = planTransformer.getPlanFileName();
        // Neither parameters nor path variables are defined. The on-demand executor therefore
        // holds empty template maps, and createExecutor(null) adds nothing.
        Map<String, String> parameters = null;
        Map<String, String> pathVars = null;
        this.onDemandExecutor = new OnDemandPlanExecutor(planFileName, parameters, configCtx, 1, pathVars);
        // transform fetches its input with iterator().next(), so a plan with zero inputs or
        // several inputs is rejected here.
        NmeConfigUtil.assertTrue(this.onDemandExecutor.getInputNames().size() == 1, "Stream transformer plan " + planFileName + " must have exactly one input", configCtx);
        Collection<String> names = this.onDemandExecutor.getOutputNames();

        // Output step ids are later passed as entity names to receiver.addRecord. Each one must
        // therefore resolve through getEntityType.
        for (String outputName : names) {
            if (!getEntityType.apply(outputName).isPresent()) {
                throw new NmeConfigException(configCtx, "Stream transformer plan " + planFileName + " contains output '" + outputName + "' which does not map to the instance model");
            }
        }

    }

    public void start() throws NmeException {
        // There are no parameter definitions, so computeAdditionalParams returns the null
        // unchanged and no path variables are produced.
        this.executor = this.onDemandExecutor.createExecutor(null);
    }

    public void stop() {
        // Disposes the executor and clears the field; this needs a prior start.
        this.executor.dispose();
        this.executor = null;
    }

    public void transform(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages, INmeBatchLoadDataReceiver receiver) throws NmeException {
        try {
            // Takes the plan's one input step, whose existence the constructor checked, as a
            // record cache input.
            IRecordCacheInputStep input = (IRecordCacheInputStep)this.executor.getInputs().values().iterator().next();
            // One StepDataRecord is filled for each message in turn and added after each fill.
            StepDataRecord sdr = new StepDataRecord();

            for (INmeStreamMessageTransformerConfig.INmeStreamMessage message : messages) {
                // The message body goes to the column "message", and each configured header then
                // fills its own column.
                sdr.setValue("message", message.getText());

                for (NmeStreamMessageHeaderColumn header : this.headers) {
                    Object value = message.getHeader(header.getHeader());
                    // A Long header value is widened to BigInteger; other values pass unchanged.
                    sdr.setValue(header.getColumn(), PlanColumnHelper.toDqcType(value));
                }

                input.addDataRecord(sdr);
            }

            // Runs the plan once over all the records added for this batch.
            this.executor.run();

            // Drains each output step until getDataRecord returns null. Every row goes to the
            // receiver as a map under the output's name.
            for (Map.Entry<String, IRecordCacheOutputStep> entry : this.executor.getOutputs().entrySet()) {
                String name = entry.getKey();
                IRecordCacheOutputStep step = entry.getValue();
                StepDataRecord rec;

                try {
                    while((rec = step.getDataRecord()) != null) {
                        receiver.addRecord(name, rec.asMap());
                    }
                } catch (ProcessingException e) {
                    // Read failures are rethrown with the output's name. This inner catch takes
                    // them before the outer one can.
                    throw new NmeException("Failed to read data from endpoint '" + name + "': " + e.getMessage(), e);
                }

                // Resets each output and then the input, so the same executor starts the next
                // batch empty.
                entry.getValue().reset();
            }

            input.reset();
        } catch (ProcessingException e) {
            // Covers any other ProcessingException, such as one raised while adding input records.
            throw new NmeException("Failed to transform messages", e);
        }
    }
}
