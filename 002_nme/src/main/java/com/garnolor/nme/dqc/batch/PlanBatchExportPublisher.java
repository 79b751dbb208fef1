/*
 * Exports data by feeding it into the inputs of a plan that has no outputs. The config bean
 * mirrors the batch load one: createBatchInterface checks the plan file, builds the parameter maps
 * and creates PlanPublisherImpl. Its constructor checks that every plan input matches a data
 * source the provider defines. execute creates a fresh plan run and first fills every input step
 * through one DataTransferTask per input, either in sequence or on a ParallelExecutor with private
 * transactions. It then runs the plan with the merged attributes, and disposes the run and
 * finishes progress in a finally block.
 */
package com.garnolor.nme.dqc.batch;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.collections.CollectionSupport;
import com.garnolor.dqc.commons.util.collections.ITransformer;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportPublisher;
import com.garnolor.nme.core.batch.INmeBatchExportPublisherConfig;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.OnDemandPlanExecutor;
import com.garnolor.nme.internal.dqc.PlanExecutor;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.NmeLog;
import com.garnolor.nme.util.parallel.IParallelRunContext;
import com.garnolor.nme.util.parallel.ParallelExecutor;
import com.garnolor.nme.util.parallel.ParallelTaskBase;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A batch publisher using a DQC plan.
 *
 */
public class PlanBatchExportPublisher implements INmeBatchExportPublisherConfig
{
    /**
     * Sets the pool size for parallel input loading; parallel loading is only considered when this
     * value is greater than 1.
     */
    private static final int E_PARALLEL = NmeRuntimeParameters.EXPORT_READ_PARALLEL;
    
	private String planFileName;
	
	private PathVariableDef[] pathVariables = new PathVariableDef[0];

	private AdditionalParameterDef[] additionalParameters = new AdditionalParameterDef[0];

	public INmeBatchExportPublisher createBatchInterface(INmeDataModel model, INmeBatchExportDataProvider dataProvider,
		INmeConfigContext ctx) throws NmeException
	{
		NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
		NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);
		Map<String,String> pathVars = PathVariableDef.asMap(pathVariables, planFileName, ctx);
		Map<String,String> params = AdditionalParameterDef.asMap(additionalParameters, planFileName, ctx);
		return new PlanPublisherImpl(planFileName, params, pathVars, dataProvider, model, ctx);
	}

	/**
	 * @return the planFileName
	 */
	public String getPlanFileName()
	{
		return planFileName;
	}

	/**
	 * @param planFileName the planFileName to set
	 */
	public void setPlanFileName(String planFileName)
	{
		this.planFileName = planFileName;
	}

	/**
	 * @return the pathVariables
	 */
	public PathVariableDef[] getPathVariables()
	{
		return pathVariables;
	}

	/**
	 * @param pathVariables the pathVariables to set
	 */
	public void setPathVariables(PathVariableDef[] pathVariables)
	{
		// A null array becomes an empty one, so asMap in createBatchInterface never receives null.
		if (pathVariables == null) pathVariables = new PathVariableDef[0];
		this.pathVariables = pathVariables;
	}

	/**
	 * @return the additionalParameters
	 */
	public AdditionalParameterDef[] getAdditionalParameters()
	{
		return additionalParameters;
	}

	/**
	 * @param additionalParameters the additionalParameters to set
	 */
	public void setAdditionalParameters(AdditionalParameterDef[] additionalParameters)
	{
		if (additionalParameters == null) additionalParameters = new AdditionalParameterDef[0];
		this.additionalParameters = additionalParameters;
	}

	/**
	 * Publisher implementation which forwards data to a DQC plan.
	 *
	 */
	public static class PlanPublisherImpl implements INmeBatchExportPublisher
	{
		private final OnDemandPlanExecutor executor;
		private final INmeBatchExportDataProvider dataProvider;
	
		public PlanPublisherImpl(String planFileName, Map<String,String> parameters, Map<String,String> pathVariables,
			INmeBatchExportDataProvider dataProvider, INmeDataModel model, INmeConfigContext ctx) throws NmeConfigException
		{
			this.dataProvider = dataProvider;
			this.executor = new OnDemandPlanExecutor(planFileName, parameters, ctx, 1, pathVariables);
			// execute only fills inputs and never reads results, so a plan with any output is
			// rejected.
			NmeConfigUtil.assertTrue(executor.getOutputNames().isEmpty(), "Batch export plan '" + planFileName + "' must not have any outputs", ctx);
			
			Collection<String> inputs = executor.getInputNames();
			Set<String> dsNames = dataProvider.getDefinedDataSourceNames();
			for (Iterator iterator = new CaseInsensitiveSet(inputs).iterator(); iterator.hasNext();)
			{
				String inputName = (String)iterator.next();
				// An input that the provider cannot serve would leave its step empty at run time,
				// so it is reported here as a configuration error.
				if (!dsNames.contains(inputName))
					throw new NmeConfigException(ctx, "batch export plan " + planFileName + " contains input '" + inputName + "' which does not map to the provided data");
			}
		}
		
		public void execute(final Map<String, String> params, final INmeBatchTransaction transaction, 
		    INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException
		{
			progress.taskStarted();
			PlanExecutor exec = executor.createExecutor(params);
			try
			{
				INmeProgressReporter subTask = progress.createSubtask("Preparing data");
				// All input steps must be filled before exec.run, because the plan reads them
				// during the run.
				setupSteps(exec, transaction, params, subTask);
				subTask = progress.createSubtask("Exporting");
				subTask.taskStarted();
				Map<String,Object> attrs = new HashMap<String,Object>();
				attrs.putAll(ctx.getProperties());
				// Context properties go in first and parameters second, so a parameter overrides a
				// property with the same key: with property x=a and parameter x=b, the plan sees
				// x=b.
				attrs.putAll(params);
				exec.run(attrs, ctx);
				subTask.taskFinished();
			}
			finally
			{
				// Unlike the load side, taskFinished is also called on failure, because it sits in
				// the finally block.
				exec.dispose();
				progress.taskFinished();
			}
		}
		
		private void setupSteps(PlanExecutor exec, INmeBatchTransaction transaction, Map<String,String> params, INmeProgressReporter progRep) throws NmeException
        {
		    progRep.taskStarted();

		    List<DataTransferTask> tasks = new ArrayList<DataTransferTask>();
            for (Map.Entry<String,IRecordCacheInputStep> ent: exec.getInputs().entrySet())
            {
                // Each task creates its progress subtask in its constructor, so the subtasks
                // appear in input order, before the sort.
                final DataTransferTask dataTransferTask = new DataTransferTask(dataProvider, ent.getKey(), params, ent.getValue(), progRep);
                tasks.add(dataTransferTask);
            }
		    // reverse order by column count
		    tasks.sort((t1, t2) -> -(t1.getColumnCount() - t2.getColumnCount()));

            // After the sort, inputs with 5, 12 and 3 columns are handled in the order 12, 5, 3,
            // whether they run in sequence or in parallel.
            if (useParallel(transaction, params))
            {
                runParallel(transaction, tasks);
            }
            else
            {
                for (DataTransferTask t: tasks)
                    t.run(transaction);
            }
            progRep.taskFinished();
        }
		
		private boolean useParallel(INmeBatchTransaction transaction, Map<String,String> params)
		{
		    // All three conditions must hold. The flag is compared ignoring case, so "TRUE" also
		    // enables it, and a missing parameter yields null, which equalsIgnoreCase treats as
		    // false.
		    return transaction.supportsParallelExecution() && E_PARALLEL > 1 && "true".equalsIgnoreCase(params.get("export.read.parallel.enabled"));
		}
		
		private void runParallel(final INmeBatchTransaction transaction, List<DataTransferTask> tasks) throws NmeException
		{
		    // Each task is wrapped so that it runs through runPrivately, which gives it its own
		    // accessor derived from the shared transaction.
		    List<ParallelTaskBase> parTasks = CollectionSupport.map(tasks, new ITransformer<DataTransferTask, ParallelTaskBase>()
		    {
                @Override
                public ParallelTaskBase transform(final DataTransferTask task)
                {
                    return new ParallelTaskBase()
                    {
                        @Override
                        public void run(IParallelRunContext ctx) throws Exception
                        {
                            task.runPrivately(transaction);
                        }
                    };
                }
            });
		    ParallelExecutor pe = new ParallelExecutor(E_PARALLEL);
		    pe.addAll(parTasks);
		    if (!pe.run())
		    {
		        // something went wrong
		        Throwable cause = (Throwable)pe.getErrors().iterator().next();
		        cause = ExceptionUtil.unwrapException(cause);
		        if (cause instanceof NmeException) throw (NmeException)cause;
		        ExceptionUtil.throwUncheckedThrowable(cause);
		    }
		}
	}
	
	private static class DataTransferTask
	{
	    private final String dataSourceName;
	    private final Map<String,String> params;
	    private final IRecordCacheInputStep targetStep;
	    private final INmeProgressReporter progressRep;
	    private final INmeBatchExportDataProvider dataProvider;
	    /**
	     * Computed once from the step's declared input columns. It drives the sort by width and is
	     * passed to the provider as the set of columns to fetch.
	     */
	    private final Collection<String> columns;
	    
	    public DataTransferTask(INmeBatchExportDataProvider dataProvider, String dataSourceName, Map<String,String> params, 
	        IRecordCacheInputStep targetStep, INmeProgressReporter parentProgressReporter)
	    {
	        this.dataProvider = dataProvider;
	        this.dataSourceName = dataSourceName;
	        this.params = params;
	        this.targetStep = targetStep;
	        this.progressRep = parentProgressReporter.createSubtask(dataSourceName);
	        this.columns = determineColumnNames(targetStep);
        }

        public void run(INmeBatchTransaction tran) throws NmeException
	    {
	        progressRep.taskStarted();
            long count = 0;
            try
            {
                // The step is reset before it is filled, so records left in it from earlier use
                // are not mixed into this load.
                targetStep.reset();
                // The provider's result is cast without a check, so it must really be an
                // IDisposableIterable of maps; null is rejected on the next line.
                IDisposableIterable<Map<String,Object>> ds = (IDisposableIterable<Map<String,Object>>)dataProvider.getDataSourceFor(getDataSourceName(), params, columns, tran);
                AssertUtil.assertNotNull(ds, "No data source for '" + getDataSourceName() + "'");
                try
                {
                    for (Map<String,Object> map: ds)
                    {
                        targetStep.addDataRecord(makeRecord(map));
                        count++;
                        // Progress is updated every 10000 records; MessageFormat formats the count
                        // with the locale's grouping, so after 20000 records an English locale
                        // shows "20,000+ record(s)".
                        if ((count % 10000) == 0) 
                        {
                            progressRep.setDetail(MessageFormat.format("{0}+ record(s)", count));
                            progressRep.setVolumeMeasure(count);
                        }
                    }
                }
                finally
                {
                    // The source is disposed even when adding a record fails.
                    DisposableHolder.safeDispose(ds);
                }
            }
            catch (ProcessingException e)
            {
                // Only ProcessingException is wrapped. The message uses the step's string form,
                // and other NmeExceptions pass through unchanged.
                throw new NmeException("Failed to set up endpoint endpoint '" + targetStep + "': " +
                    e.getMessage(), e);
            }
            // The final count is reported only on success; a failure skips these three calls.
            progressRep.taskFinished();
            progressRep.setVolumeMeasure(count);
            progressRep.setDetail(MessageFormat.format("{0} record(s)", count));
	    }
	    
	    public int getColumnCount()
	    {
	        return columns.size();
	    }
	    
	    public void runPrivately(INmeBatchTransaction mainTran) throws NmeException
	    {
	        // Each parallel task loads through its own accessor from createParallelAccessor
	        // instead of the shared transaction.
	        INmePrivateBatchTransaction priv = mainTran.createParallelAccessor();
            boolean ok = false;
            try
            {
                run(priv);
                ok = true;
            }
            finally
            {
                // After success, an error from dispose propagates. After a failure, an error from
                // dispose is only logged, so the exception from run is not replaced.
                if (ok)
                    priv.dispose();
                else
                {
                    try
                    {
                        priv.dispose();
                    }
                    catch (Throwable t)
                    {
                        NmeLog.warn(PlanBatchExportPublisher.class, "Failed to dispose private transaction in cleanup", t);
                    }
                }
            }
	    }
	    
        private Collection<String> determineColumnNames(IRecordCacheInputStep step)
        {
            List<String> ret = new ArrayList<String>();
            for (ColumnInfo ci: step.getInputColumns())
                ret.add(ci.getName());
            return ret;
        }

        private StepDataRecord makeRecord(Map<String, Object> map)
        {
            StepDataRecord sdr = new StepDataRecord();
            for (Map.Entry<String,Object> pair: map.entrySet())
            {
                Object value = pair.getValue();
                // Long values become BigInteger (for example 42L becomes BigInteger 42); all other
                // values, including null, are stored unchanged under their key.
                if (value instanceof Long)
                    value = BigInteger.valueOf((Long)value);
                sdr.setValue(pair.getKey(), value);
            }
            return sdr;
        }

        public String getDataSourceName()
        {
            return dataSourceName;
        }
	}
}
