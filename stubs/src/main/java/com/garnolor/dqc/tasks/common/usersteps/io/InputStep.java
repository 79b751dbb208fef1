// Stand-in for the host's InputStep: the record-cache input of a plan (kind "input"): declared columns; its
// running step is an IRecordCacheInputStep that the caller feeds, and a run sends what it got on "out".
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InputStep extends SimpleStepConfig {

    private StandardRecordFormat format;

    @Override
    public boolean hasInput() {
        return false;
    }

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        format = element.columns();
        format.lock();
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) {
        return Collections.<String, IRecordFormat>singletonMap("out", format);
    }

    @Override
    public IRuntimeStep createRuntime(IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        return new RecordCacheInput(format);
    }

    /** The running record-cache input. */
    public static class RecordCacheInput implements IRecordCacheInputStep, IRuntimeStep {
        private final StandardRecordFormat format;
        private final List<IRecord> pending = new ArrayList<>();

        RecordCacheInput(StandardRecordFormat format) {
            this.format = format;
        }

        /** Values of the declared columns are taken (converted to the column type), others ignored. */
        @Override
        public synchronized void addDataRecord(StepDataRecord sdr) {
            IRecord rec = format.createNewRecord();
            rec.setRecordId(sdr.getId());
            ColumnInfo[] cols = format.getColumns();
            for (int i = 0; i < cols.length; i++) {
                rec.internalSet(i, PlanValues.convert(cols[i].getType().getDataType(), sdr.getValue(cols[i].getName())));
            }
            pending.add(rec);
        }

        @Override
        public synchronized void reset() {
            pending.clear();
        }

        @Override
        public ColumnInfo[] getInputColumns() {
            return format.getColumns();
        }

        @Override
        public void run(IQueueOutputEndpoint in, Map<String, IQueueInputEndpoint> outs, IAlgorithmContext ctx) throws Exception {
            IRecord[] batch;
            synchronized (this) {
                batch = pending.toArray(new IRecord[0]);
                pending.clear();
            }
            outs.get("out").addBatch(batch);
        }
    }
}
