// Stand-in part of the plan engine: the configuration of a step of one of the engine's own kinds (input,
// output, csvReader, csvWriter, assign, matching): it reads its element, tells its output formats from
// its input format, validates, and makes its running step.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.util.Map;

public abstract class SimpleStepConfig implements IProcessStepConfig {

    private String id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /** Whether the step reads another step (its element then has "from"). */
    public boolean hasInput() {
        return true;
    }

    /** Reads the step's own attributes and children. */
    public abstract void configure(PlanElement element) throws InvalidConfigException;

    /** The output endpoints by name, with their formats, given the input format (null without input). */
    public abstract Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) throws InvalidConfigException;

    /** Adds the step's problems. */
    public void validate(IRecordFormat inputFormat, ModelMessages messages) {
    }

    /** The running step; it also is the node's step object that callers look up by class. */
    public abstract IRuntimeStep createRuntime(IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) throws Exception;
}
