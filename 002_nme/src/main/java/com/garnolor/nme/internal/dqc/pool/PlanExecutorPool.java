/*
 * Wraps a ResourcesPool of PlanExecutor instances for one plan file and hands each caller a runner
 * bound to one borrowed executor. The constructor checks that the plan file resolves to an
 * existing file, sizes the pool from the runtime minimum and maximum, and starts it. getRunner
 * then borrows an executor and wraps it in PooledPlanRunner. That runner feeds records to the
 * executor's first input step and reads them from its output step named "out". Disposing the
 * runner resets those steps and disposes the borrowed handle; disposing the pool removes stale
 * executors and stops it.
 */
package com.garnolor.nme.internal.dqc.pool;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.resourcepool.IResourceCreator;
import com.garnolor.dqc.commons.resourcepool.IResourceHandle;
import com.garnolor.dqc.commons.resourcepool.IResourcesPool;
import com.garnolor.dqc.commons.resourcepool.PoolException;
import com.garnolor.dqc.commons.resourcepool.ResourcesPool;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.PlanExecutor;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.util.Map;

/**
 * Semi-static pool for {@link PlanExecutor}
 */
public class PlanExecutorPool implements IDisposableHandler {
	private static final int MIN_POOL_SIZE = NmeRuntimeParameters.CONSOLIDATION_POOL_MIN_SIZE;
	private static final int MAX_POOL_SIZE = NmeRuntimeParameters.CONSOLIDATION_POOL_MAX_SIZE;
	private IResourcesPool<PlanExecutor> executorPool;

	private IResourceCreator<PlanExecutor> executorCreator;
	private final ILogger poolLogger;

	/**
	 * Create pool of executors for given plan
	 * @param planFileName plan file name
	 * @param parentCtx configuration context
	 * @param parallelism parallelism for each executor
	 */
	public PlanExecutorPool(String planFileName, INmeConfigContext parentCtx, int parallelism) throws NmeConfigException {

		File planFile = parentCtx.resolveFile(planFileName);
		NmeConfigUtil.assertTrue(planFile != null && planFile.isFile(), "Plan file '"+planFileName + "' not found", parentCtx);

		// The logger comes from a context local to the resolved plan file, not from parentCtx
		// itself.
		poolLogger = parentCtx.createLocalContext(planFile).getLogger();
		executorCreator = new PlanExecutorCreator(planFileName, parentCtx, parallelism);
		executorPool = new ResourcesPool<>(executorCreator, poolLogger);
		//should not be < 1, but just to be sure
		if(MIN_POOL_SIZE < 1) poolLogger.warn("nme.consolidation.pool.minSize must be >0, reverting to 1");
		if(MAX_POOL_SIZE < MIN_POOL_SIZE) poolLogger.warn("nme.consolidation.pool.minSize must be < nme.consolidation.pool.maxSize, setting both to " + MIN_POOL_SIZE);
		// Bad sizes are clamped rather than rejected, and the warnings above only report it: a
		// minimum of 0 becomes 1, and with min 5 and max 3 both limits become 5.
		executorPool.setMinSize(Math.max(1, MIN_POOL_SIZE));
		executorPool.setMaxSize(Math.max(MAX_POOL_SIZE, MIN_POOL_SIZE));
		try {
			executorPool.start();
		} catch (PoolException e) {
			throw new NmeConfigException("Cannot start pool for "+planFileName, e);
		}
	}

	/**
	 * Each call borrows one executor, and any pool failure is rethrown unchecked; the caller owns
	 * the returned runner and should dispose it.
	 */
	public IPlanRunner getRunner() {
		try {
			return new PooledPlanRunner(executorPool.getResource());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void dispose() {
		executorPool.removeStale();
		executorPool.stop();
	}

	/**
	 * Keeps one borrowed executor for its whole life; the input and output steps are looked up
	 * once and reused by every read, write and reset.
	 */
	private static class PooledPlanRunner implements IPlanRunner {
		public static final String STEP_NAME_OUT = "out";

		private final PlanExecutor planExecutor;
		private final IResourceHandle<PlanExecutor> resourceHandle;
		private volatile boolean disposed = false;
		private final IRecordCacheInputStep in;
		private final IRecordCacheOutputStep out;

		public PooledPlanRunner(IResourceHandle<PlanExecutor> resourceHandle) {
			this.resourceHandle = resourceHandle;
			this.planExecutor = resourceHandle.getResource();
			in = planExecutor.getInputs().values().iterator().next();
			// Null when no output is named "out", which isSimple reports as not simple.
			out = planExecutor.getOutputs().get(STEP_NAME_OUT);
		}

		@Override
		public void addInputRecord(StepDataRecord dataRecord) throws NmeException {
			try {
				in.addDataRecord(dataRecord);
			} catch (ProcessingException e) {
				throw new NmeException(e);
			}
		}

		@Override
		public StepDataRecord readOutputRecord() throws NmeException {
			try {
				return out.getDataRecord();
			} catch (ProcessingException e) {
				throw new NmeException(e);
			}
		}

		@Override
		public IRecordCacheOutputStep getOutput(String name) {
			return planExecutor.getOutputs().get(name);
		}

		@Override
		public IRecordCacheInputStep getInput(String name) {
			return planExecutor.getInputs().get(name);
		}

		@Override
		@Deprecated
		public void run() throws NmeException {
			planExecutor.run();
		}

		@Override
		public void run(Map<String, Object> attrs, INmeTaskExecutionContext taskContext) throws NmeException {
			planExecutor.run(attrs, taskContext);
		}

		@Override
		public <T> Map<String, T> getSteps(Class<T> stepClass) {
			return planExecutor.getSteps(stepClass);
		}

		@Override
		public void reset() throws NmeException {
			try {
				in.reset();
				out.reset();
			} catch (ProcessingException e) {
				throw new NmeException(e);
			}
		}

		@Override
		public void dispose() {
			// A repeated call returns without resetting the steps or disposing the handle again.
			if(disposed)
				return;
			try{
				in.reset();
				out.reset();
			} catch (Exception e) {
				NmeLog.warn(PlanExecutorPool.class, "Failed to reset IO steps", e);
			}
			disposed = true;
			resourceHandle.dispose();
		}

		@Override
		public boolean isSimple() {
			// Exactly one input and one output named "out" is the shape that addInputRecord and
			// readOutputRecord rely on.
			return planExecutor.getInputs().size() == 1 && planExecutor.getOutputs().size() == 1 && out != null;
		}
	}
}
