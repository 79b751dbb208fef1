// Stand-in for the host's OutputStep: the record-cache output of a plan (kind "output"); its running step is
// an IRecordCacheOutputStep keeping the records that reach it until the caller takes them.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

public class OutputStep extends SimpleStepConfig {

    @Override
    public void configure(PlanElement element) {
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) {
        return Collections.emptyMap();
    }

    @Override
    public IRuntimeStep createRuntime(IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        return new RecordCacheOutput();
    }

    /** The running record-cache output. */
    public static class RecordCacheOutput implements IRecordCacheOutputStep, IRuntimeStep {
        private final Deque<StepDataRecord> records = new ArrayDeque<>();

        @Override
        public synchronized StepDataRecord getDataRecord() {
            return records.pollFirst();
        }

        @Override
        public synchronized long getRecordCount() {
            return records.size();
        }

        @Override
        public synchronized void reset() {
            records.clear();
        }

        @Override
        public void run(IQueueOutputEndpoint in, Map<String, IQueueInputEndpoint> outs, IAlgorithmContext ctx) throws Exception {
            IRecord[] batch;
            while ((batch = in.getBatch()) != null) {
                for (IRecord rec : batch) {
                    StepDataRecord sdr = new StepDataRecord();
                    sdr.setId(rec.getRecordId());
                    ColumnInfo[] cols = rec.getRecordFormat().getColumns();
                    for (int i = 0; i < cols.length; i++) {
                        sdr.setValue(cols[i].getName(), rec.internalGet(i));
                    }
                    synchronized (this) {
                        records.addLast(sdr);
                    }
                }
            }
        }
    }
}
