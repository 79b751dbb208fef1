// Stand-in part of the plan engine: the configuration of a step of one of the engine's own kinds (input,
// output, csvReader, csvWriter, assign, matching): it reads its element, tells its output formats from
// its input format, validates, and makes its running step.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IUpdateableRowFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.util.Collections;
import java.util.List;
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

    /**
     * The output "out" of a step that sets columns of its input records: the input columns, then
     * each column (name, type name) the input lacks.
     */
    protected static Map<String, IRecordFormat> appendColumns(IRecordFormat inputFormat, List<String[]> columns) throws InvalidConfigException {
        IUpdateableRowFormat fmt = inputFormat == null ? new StandardRecordFormat() : ((IUpdateableRowFormat) inputFormat).createCopy(true);
        for (String[] c : columns) {
            if (fmt.getColumnByName(c[0]) == null) {
                fmt.addColumn(fmt.getColumnCount(), new ColumnInfo(PlanElement.type(c[1]), c[0], AccessMode.RW));
            }
        }
        fmt.lock();
        return Collections.<String, IRecordFormat>singletonMap("out", fmt);
    }
}
