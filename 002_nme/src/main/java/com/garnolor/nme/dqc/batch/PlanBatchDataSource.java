/*
 * Runs a plan that only produces data and hands each record it outputs to a batch load receiver.
 * The config bean holds the plan file name plus path variable and additional parameter
 * definitions. createBatchInterface checks these, turns the definitions into maps and builds the
 * private implementation. That implementation checks at construction that the plan has no inputs
 * and that each output name is an entity of the model. On every execute call it starts a fresh
 * plan run, drains each output step into the receiver under the output's name, and then disposes
 * the run.
 */
package com.garnolor.nme.dqc.batch;

import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSource;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.OnDemandPlanExecutor;
import com.garnolor.nme.internal.dqc.PlanExecutor;

import java.util.Collection;
import java.util.Map;

/**
 * Batch load data source implementation which invokes a data quality plan.
 *
 */
public class PlanBatchDataSource implements INmeBatchLoadDataSourceConfig
{
	private String planFileName;
	
	private PathVariableDef[] pathVariables = new PathVariableDef[0];

	private AdditionalParameterDef[] additionalParameters = new AdditionalParameterDef[0];
	
	public INmeBatchLoadDataSource createBatchInterface(IModelValidator modelValidator, INmeConfigContext ctx) throws NmeException
	{
		// Both checks run before any map is built, so a missing property or plan file fails while
		// the configuration is being set up, not during a load.
		NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
		NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);
		Map<String,String> pathVars = PathVariableDef.asMap(pathVariables, planFileName, ctx);
		Map<String,String> params = AdditionalParameterDef.asMap(additionalParameters, planFileName, ctx);
		return new PlanDataSourceImpl(planFileName, params, pathVars, modelValidator, ctx);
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
		// A null array is replaced by an empty one, so createBatchInterface can pass pathVariables
		// to asMap without a null check.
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
	 * Batch load implementation - interface towards a data plan.
	 *
	 */
	private static class PlanDataSourceImpl implements INmeBatchLoadDataSource
	{
		private OnDemandPlanExecutor executor;

		public PlanDataSourceImpl(String planFileName, Map<String,String> parameters, Map<String,String> pathVars, IModelValidator model, INmeConfigContext ctx) throws NmeConfigException
		{
			executor = new OnDemandPlanExecutor(planFileName, parameters, ctx, 1, pathVars);
			// execute never feeds any input, so a plan that declares even one input is rejected as
			// a configuration error.
			NmeConfigUtil.assertTrue(executor.getInputNames().isEmpty(), "Batch load plan '" + planFileName + "' must not have any inputs", ctx);
			
			Collection<String> names = executor.getOutputNames();
			// Each output name later becomes the first argument of addRecord, so every name must
			// be an entity of the model or construction fails.
			for (String outputName: names)
				if (!model.containsEntity(outputName))
					throw new NmeConfigException(ctx, "batch load plan " + planFileName + " contains output '" + outputName + "' which does not map to the instance model");
		}

		public void execute(Map<String, String> params, INmeBatchLoadDataReceiver dataReceiver, INmeProgressReporter progress) throws NmeException
		{
			progress.taskStarted();
			PlanExecutor exec = executor.createExecutor(params);
			try
			{
				// The whole plan runs to completion first; only then are records pulled from each
				// output step until getDataRecord returns null.
				exec.run();
				
				for (Map.Entry<String, IRecordCacheOutputStep> ent: exec.getOutputs().entrySet())
				{
					String name = ent.getKey();
					IRecordCacheOutputStep step = ent.getValue();
                    try
                    {
                        StepDataRecord rec;
                        while ((rec = step.getDataRecord()) != null)
                            dataReceiver.addRecord(name, rec.asMap());
                    }
                    catch (ProcessingException e)
                    {
                        // The wrapped message names the output whose step failed, so the failing
                        // endpoint can be found among several outputs.
                        throw new NmeException("Failed to read data from endpoint '" + name + "': " + e.getMessage(), e);
                    }
				}
			}
			finally
			{
				// Disposal sits in finally, so the run is released even when reading or the
				// receiver throws; taskFinished is reached only after a successful run.
				exec.dispose();
			}
			progress.taskFinished();
		}
	}
}
