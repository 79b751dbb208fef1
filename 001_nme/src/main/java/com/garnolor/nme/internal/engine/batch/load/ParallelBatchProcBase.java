/*
 * Base for batch load processors that run a set of per-entity delta tasks, either one after
 * another on the main transaction or concurrently with each task on its own private accessor of
 * that transaction. runDeltaTasks adds up the task sizes, and shouldUseParallelDelta picks the
 * mode from the transaction's support and two runtime parameters. In parallel mode,
 * processDeltaParallel wraps each task, orders the wrappers heaviest first and hands them to a
 * ParallelExecutor. AbstractDeltaTask supplies the size, weight, progress subtask and
 * private-transaction handling, so a subclass only implements runTask.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.internal.engine.batch.INmeReadableBatchLoadDataReceiver;
import com.garnolor.nme.util.NmeLog;
import com.garnolor.nme.util.parallel.IParallelRunContext;
import com.garnolor.nme.util.parallel.ParallelExecutor;
import com.garnolor.nme.util.parallel.ParallelTaskBase;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class ParallelBatchProcBase implements INmeBatchLoadProcessorConfig.INmeBatchLoadProcessor {

    /**
     * Number of parallel workers for delta tasks; a value of 1 or less turns parallel mode off.
     */
    private static final int E_PARALLEL = NmeRuntimeParameters.DELTA_PARALLEL;

    /**
     * Minimum total task size at which parallel mode is used.
     */
    private static final long E_PARALLEL_THR = NmeRuntimeParameters.DELTA_PARALLEL_THRESHOLD;

    protected final String name;

    protected final INmeDataModel model;

    public ParallelBatchProcBase(String name, INmeDataModel model, INmeConfigContext ctx) {
        this.model = model;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public boolean isNoMatchMode() {
        return false;
    }

    @Override
    public boolean getPreserveMetadataColumns() {
        return false;
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) throws NmeException {
        return NmeBatchPersistenceAccessMode.FULL_ACCESS;
    }


    /**
     * Tries the US date format first and the SOAP date format second. Returns null when
     * source_timestamp is absent, and throws when it is present but neither format parses it.
     */
    protected static Date getSourceTimestamp(Map<String, String> parameters) throws NmeExecutionException {
        Date sourceTimestamp = null;
        String sts = parameters.get("source_timestamp");
        if (sts != null) {
            sourceTimestamp = DateUtil.parseUsDate(sts);
            if (sourceTimestamp == null) {
                sourceTimestamp = DateUtil.parseSoapDate(sts);
            }
            if (sourceTimestamp == null) {
                throw new NmeExecutionException("Cannot parse given sourceTimestamp {0}", sts);
            }
        }
        return sourceTimestamp;
    }

    /**
     * The mode is chosen once for the whole collection from the summed size, not per task. The
     * sequential path calls run on the main transaction and the parallel path goes through
     * runPrivately, so every task must work both ways.
     */
    protected void runDeltaTasks(INmeBatchTransaction tran, Collection<? extends IDeltaTask> tasks, INmeProgressReporter progress) throws NmeException {
        long sizeSum = 0;
        for (IDeltaTask task : tasks) {
            sizeSum += task.getSize();
        }

        if (shouldUseParallelDelta(sizeSum, tran)) {
            progress.setDetail(MessageFormat.format("parallel = {0}", E_PARALLEL));
            processDeltaParallel(tasks, tran);
        } else {
            for (IDeltaTask task : tasks) {
                task.run(tran);
            }
        }
    }

    /**
     * Example: with a parallelism of 4 and a threshold of 100000, a total of 99999 records runs
     * sequentially and 100000 runs in parallel. A transaction without parallel support always runs
     * sequentially.
     */
    protected static boolean shouldUseParallelDelta(long recordCount, INmeBatchTransaction tran) {
        if (!tran.supportsParallelExecution() || E_PARALLEL <= 1) {
            return false;
        }
        if (recordCount >= E_PARALLEL_THR) {
            return true;
        } else {
            return false;
        }
    }

    protected void processDeltaParallel(Collection<? extends IDeltaTask> tasks, INmeBatchTransaction mainTran) throws NmeException {

        List<ParallelDeltaTask> parTasks = new ArrayList<>();
        for (IDeltaTask op : tasks) {
            ParallelDeltaTask parTask = new ParallelDeltaTask(mainTran, op);
            parTasks.add(parTask);
        }

        // Sorts by descending weight. For weights 10 and 30 the difference is -20, signum gives -1
        // and the negation gives 1, so the task weighing 30 comes first. Signum also keeps large
        // weight differences from overflowing the int cast.
        parTasks.sort((o1, o2) -> -(int) Math.signum(o1.getWeight() - o2.getWeight()));

        ParallelExecutor pe = new ParallelExecutor(E_PARALLEL);
        pe.addAll(parTasks);
        if (!pe.run()) {
            // Only the first collected error is rethrown, after unwrapping. An NmeException keeps
            // its type, and anything else is rethrown unchecked through ExceptionUtil.
            Throwable cause = pe.getErrors().iterator().next();

            cause = ExceptionUtil.unwrapException(cause);

            if (cause instanceof NmeException) {
                throw (NmeException) cause;
            }
            ExceptionUtil.throwUncheckedThrowable(cause);
        }

    }

    /**
     * Accepts an entity name only when the instance layer has an entity of that name.
     */
    protected INmeBatchLoadDataSourceConfig.IModelValidator createModelValidator() {
        return t -> model.getInstanceLayer().getEntity(t) != null;
    }


    /**
     * Adapts an IDeltaTask to the executor. The work runs on a private accessor of the main
     * transaction, the task's entity is reported as its result and the op's dependences are passed
     * on read-only.
     */
    private static final class ParallelDeltaTask extends ParallelTaskBase {
        private final INmeBatchTransaction mainTran;
        private final IDeltaTask op;


        private ParallelDeltaTask(INmeBatchTransaction mainTran, IDeltaTask op) {
            this.mainTran = mainTran;
            this.op = op;
        }

        @Override
        public void run(IParallelRunContext ctx) throws Exception {
            op.runPrivately(mainTran);
        }

        @Override
        public Collection<Object> getResults() {
            return Collections.singleton(op.getType());
        }

        public double getWeight() {
            return op.getWeight();
        }

        @Override
        public Collection<Object> getDependences() {
            return Collections.unmodifiableCollection(op.getDependences());
        }

        @Override
        public String toString(){
            return "PerformDelta("+op.getType().getName()+")";
        }
    }

    protected static interface IDeltaTask {
        long getSize();

        void run(INmeBatchTransaction tran) throws NmeException;

        void runPrivately(INmeBatchTransaction mainTran) throws NmeException;

        INmeInstanceEntity getType();

        double getWeight();

        Collection<INmeInstanceEntity> getDependences();
    }

    /**
     * Weight is size times column count, so a task with many source columns can be scheduled ahead
     * of one with more records.
     */
    protected static abstract class AbstractDeltaTask implements ParallelBatchProcBase.IDeltaTask {

        protected INmeProgressReporter progress;

        protected final INmeInstanceEntity entity;

        protected final Map<String, String> parameters;

        protected final long size;

        protected final int columnCount;

        protected final double weight;

        public AbstractDeltaTask(INmeInstanceEntity type, INmeProgressReporter progressReporter, long size, Map<String, String> parameters) {
            this.entity = type;
            // Each task creates its own progress subtask, named after the entity, as soon as it is
            // constructed.
            this.progress = progressReporter.createSubtask(type.getName());
            this.parameters = parameters;
            this.size = size;
            this.columnCount = calcColumnCount();
            // Example: 3 source columns give a column count of 5, and 1000 records then give a
            // weight of 5000.
            this.weight = this.columnCount * (double) size;
        }

        private int calcColumnCount() {
            // Starts at 2 so that an entity with no source columns still has a nonzero weight;
            // each SOURCE-origin column adds one.
            int count = 2;
            for (INmeInstanceColumn col : entity.getColumns()) {
                if (col.getOrigin() == InstanceColumnOrigin.SOURCE) {
                    count++;
                }
            }
            return count;
        }

        public abstract void runTask(INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException;

        @Override
        public void run(INmeBatchTransaction tran) throws NmeException {
            // taskFinished is not reached when runTask throws, so a failed task's subtask is left
            // started.
            progress.taskStarted();
            runTask(tran, parameters);
            progress.taskFinished();
        }

        @Override
        public void runPrivately(INmeBatchTransaction mainTran) throws NmeException {
            // The private accessor is disposed in every case. After a failure, a disposal error is
            // only logged so that the task's own exception propagates; after success, a disposal
            // error is thrown.
            INmePrivateBatchTransaction priv = mainTran.createParallelAccessor();
            boolean ok = false;
            try {
                run(priv);
                ok = true;
            } finally {
                if (ok) {
                    priv.dispose();
                } else {
                    try {
                        priv.dispose();
                    } catch (Throwable t) {
                        NmeLog.warn(ParallelBatchProcBase.class, "Failed to dispose private transaction in cleanup", t);
                    }
                }
            }
        }

        @Override
        public double getWeight() {
            return weight;
        }

        @Override
        public Collection<INmeInstanceEntity> getDependences() {
            // Empty by default; a subclass that overrides this has its entities passed to the
            // executor as dependences.
            return Collections.emptySet();
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public INmeInstanceEntity getType() {
            return entity;
        }
    }

    protected static abstract class AbstractDeltaReceiverTask extends ParallelBatchProcBase.AbstractDeltaTask {

        protected final INmeRecordStorage<Map<String, Object>> records;

        public AbstractDeltaReceiverTask(INmeInstanceEntity entity, INmeProgressReporter progressReporter, INmeReadableBatchLoadDataReceiver rec, Map<String, String> parameters) {
            // The size given to the base constructor, and therefore the weight, is the number of
            // records received for this entity.
            super(entity, progressReporter, rec.getRecords(entity.getName()).getSize(), parameters);
            this.records = rec.getRecords(entity.getName());
        }

        /**
         * Shows the number of changes against the number of input records, and sets the volume
         * measure to the input size.
         */
        protected void setProgressDetail(long realDeltaSize) {
            progress.setDetail(MessageFormat.format("{0} change(s), {1} record(s) in", realDeltaSize, size));
            progress.setVolumeMeasure(size);
        }

    }
}
