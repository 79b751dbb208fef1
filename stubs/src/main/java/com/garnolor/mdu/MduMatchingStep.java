// Stand-in for the host's matching step (plan engine kind "matching"): attributes name (the matching name,
// the step id by default), rule (the rule name written to match info, "exact" by default) and
// masterIdColumn; children <matchColumn name=""/>, <partitionColumn name=""/> (records match only within
// equal values of these) and <proposalColumn name=""/>. Its running step is the
// IMduProcessorProvider callers find by class; a run hands the input records to the matching engine
// (MdUnifyCore) and sends the matched records on "out", match proposals on "proposals". Without a
// persistence set by the caller the group ids are numbered from 1 within the run and written to
// masterIdColumn, and nothing is fetched.
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MduMatchingStep extends SimpleStepConfig {

    private String name;
    private String rule;
    private String masterIdColumn;
    private final List<String> matchColumns = new ArrayList<>();
    private final List<String> proposalColumns = new ArrayList<>();
    private final List<String> partitionColumns = new ArrayList<>();

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        name = element.attr("name", getId());
        rule = element.attr("rule", "exact");
        masterIdColumn = element.attr("masterIdColumn");
        for (PlanElement c : element.children("matchColumn")) {
            matchColumns.add(c.required("name"));
        }
        for (PlanElement c : element.children("partitionColumn")) {
            partitionColumns.add(c.required("name"));
        }
        for (PlanElement c : element.children("proposalColumn")) {
            proposalColumns.add(c.required("name"));
        }
        if (matchColumns.isEmpty()) {
            throw new InvalidConfigException("Matching step '" + getId() + "' has no <matchColumn>");
        }
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) {
        Map<String, IRecordFormat> ret = new LinkedHashMap<>();
        ret.put("out", inputFormat);
        ret.put("proposals", MdUnifyCore.PROPOSAL_FORMAT);
        return ret;
    }

    /** The match, proposal and master id columns must be input columns. */
    @Override
    public void validate(IRecordFormat inputFormat, ModelMessages messages) {
        if (inputFormat == null) {
            return;
        }
        List<String> all = new ArrayList<>(matchColumns);
        all.addAll(partitionColumns);
        all.addAll(proposalColumns);
        if (masterIdColumn != null) {
            all.add(masterIdColumn);
        }
        for (String c : all) {
            if (inputFormat.getColumnByName(c) == null) {
                messages.addMessage(Severity.ERROR, "plan.matching.column.missing", new Object[] {c}, getId());
            }
        }
    }

    @Override
    public IRuntimeStep createRuntime(IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        return new Runtime(inputFormat);
    }

    /** The running matching step. */
    public class Runtime implements IMduProcessorProvider, IRuntimeStep {
        private final IRecordFormat format;
        private final MdUnifyCore core;
        private final List<IRecord[]> produced = new ArrayList<>();
        private final IQueueInputEndpoint ownQueue = new IQueueInputEndpoint() {
            @Override
            public void addBatch(IRecord[] batch) {
                synchronized (produced) {
                    produced.add(batch);
                }
            }

            @Override
            public void close() {
            }
        };
        private IMduPersistence persistence;
        private QueueBatcher batcher;
        private IRecordReceiver receiver;
        private QueueBatcher defaultBatcher;
        private boolean proposalsEnabled = true;

        Runtime(IRecordFormat format) {
            this.format = format;
            List<String> keyColumns = new ArrayList<>(partitionColumns);
            keyColumns.addAll(matchColumns);
            this.core = new MdUnifyCore(name, rule, format, keyColumns, proposalColumns);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IRecordFormat geRecordFormat() {
            return format;
        }

        @Override
        public Map<String, RuntimeDataType> getRequiredColumns() {
            Map<String, RuntimeDataType> ret = getMatchColumns();
            ret.putAll(getPartitionColumns());
            for (String c : proposalColumns) {
                ret.put(c, format.getColumnByName(c).getType());
            }
            return ret;
        }

        @Override
        public Map<String, RuntimeDataType> getPartitionColumns() {
            Map<String, RuntimeDataType> ret = new LinkedHashMap<>();
            for (String c : partitionColumns) {
                ret.put(c, format.getColumnByName(c).getType());
            }
            return ret;
        }

        @Override
        public Map<String, RuntimeDataType> getMatchColumns() {
            Map<String, RuntimeDataType> ret = new LinkedHashMap<>();
            for (String c : matchColumns) {
                ret.put(c, format.getColumnByName(c).getType());
            }
            return ret;
        }

        @Override
        public void setPersistence(IMduPersistence persistence) {
            this.persistence = persistence;
        }

        @Override
        public void setOutput(QueueBatcher output) {
            this.batcher = output;
            this.receiver = null;
        }

        @Override
        public void setOutput(IRecordReceiver output) {
            this.receiver = output;
            this.batcher = null;
        }

        @Override
        public IQueueInputEndpoint getInQueue() {
            return ownQueue;
        }

        @Override
        public void disableProposals() {
            proposalsEnabled = false;
        }

        /** The engine, wired to the persistence, output and proposals set so far. */
        @Override
        public IMdUnifyCore getMatchingCore() {
            core.setPersistence(persistence != null ? persistence : new RunPersistence(format, masterIdColumn));
            if (receiver != null) {
                final IRecordReceiver r = receiver;
                core.setOutput(r::submitRecord);
            } else {
                defaultBatcher = batcher != null ? null : new QueueBatcher(ownQueue, 50);
                final QueueBatcher b = batcher != null ? batcher : defaultBatcher;
                core.setOutput(b::addRecord);
            }
            core.setProposals(null);
            return core;
        }

        @Override
        public void run(IQueueOutputEndpoint in, Map<String, IQueueInputEndpoint> outs, IAlgorithmContext ctx) throws Exception {
            IMdUnifyCore c = getMatchingCore();
            final QueueBatcher props = new QueueBatcher(outs.get("proposals"), 50);
            if (proposalsEnabled) {
                core.setProposals(props::addRecord);
            }
            IRecord[] batch;
            while ((batch = in.getBatch()) != null) {
                c.processBatch(batch);
            }
            try {
                c.process();
            } finally {
                c.reset();
            }
            if (batcher != null) {
                batcher.flush();
            }
            if (defaultBatcher != null) {
                defaultBatcher.flush();
            }
            props.flush();
            List<IRecord[]> batches;
            synchronized (produced) {
                batches = new ArrayList<>(produced);
                produced.clear();
            }
            for (IRecord[] b : batches) {
                outs.get("out").addBatch(b);
            }
        }
    }

    /** Persistence of a plan run alone: record ids, group ids numbered from 1, no stored records. */
    private static class RunPersistence implements IMduPersistence {
        private final Binding masterId;
        private long next;

        RunPersistence(IRecordFormat format, String masterIdColumn) {
            masterId = masterIdColumn == null ? null : format.createBinding(masterIdColumn, AccessMode.RW);
        }

        @Override
        public long getId(IRecord rec) {
            return rec.getRecordId();
        }

        @Override
        public long getGroupId(IRecord rec) {
            return MduBindingUtil.getLong(rec, masterId);
        }

        @Override
        public void setGroupId(IRecord rec, long groupId) {
            MduBindingUtil.setLong(rec, masterId, groupId);
        }

        @Override
        public void setMatchInfo(IRecord rec, double quality, long relatedId, String rule) {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isRematch(IRecord rec) {
            return true;
        }

        @Override
        public boolean isIsolated(IRecord rec) {
            return false;
        }

        @Override
        public boolean isNoMatchMode() {
            return false;
        }

        @Override
        public synchronized long getNextGroupId() {
            return ++next;
        }

        @Override
        public void addUpdateKeys(Long id, String... keys) {
        }

        @Override
        public IFetcher<String> createKeyFetcher(IMduLogging log) {
            return new IFetcher<String>() {
                @Override
                public void addFetchKeys(String... keys) {
                }

                @Override
                public void fetchRecords(IFetchClient client) {
                }
            };
        }

        @Override
        public IFetcher<String> createKeyGroupFetcher(IMduLogging log) {
            return createKeyFetcher(log);
        }

        @Override
        public IFetcher<Long> createGroupFetcher() {
            return new IFetcher<Long>() {
                @Override
                public void addFetchKeys(Long... keys) {
                }

                @Override
                public void fetchRecords(IFetchClient client) {
                }
            };
        }
    }
}
