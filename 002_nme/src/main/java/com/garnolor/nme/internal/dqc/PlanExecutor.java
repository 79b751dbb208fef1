/*
 * Loads a plan file into a processor engine runner and runs it on demand, turning reported
 * failures into NmeExecutionException. The constructor resolves the file against the parent
 * context, builds and validates the model through buildModel, creates the runner, then scans the
 * runner's runtime nodes once to cache record cache input and output steps by node id. Each run
 * resets one shared ErrorDetectionReporter, hands it to the runner, and throws if an error-level
 * report arrived. dispose stops the runner and empties the caches, after which isUsable is false;
 * run and getSteps need a runner that has not been disposed.
 */
package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.SecurityParamHandler;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.PathVariablesChangingFileSystem;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.engine.IProcessorEngineReporter;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.InvalidLicenseException;
import com.garnolor.dqc.processor.engine.InvalidPluginConfigurationException;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for locating record cache steps in plan.
 */
public class PlanExecutor implements IDisposableHandler {

	/**
	 * Null only after a successful dispose; isUsable tests exactly this.
	 */
	private ProcessorEngine.Runner planRunner;
	/**
	 * Filled once in the constructor from the runtime model, keyed by node id, and cleared in
	 * place by dispose.
	 */
	private final Map<String, IRecordCacheInputStep> inputs;
	private final Map<String, IRecordCacheOutputStep> outputs;
	/**
	 * Resolved plan file, kept for the absolute path shown in execution failure messages.
	 */
	private final File planFile;

	/**
	 * One reporter shared by every run call on this executor; each run resets it first so it
	 * reports only its own errors.
	 */
	private final ErrorDetectionReporter errorDetectionReporter = new ErrorDetectionReporter();

	/**
	 * Creates new plan executor for the specified file.
	 *
	 * @param planFileName path to the plan file to execute, resolved against current configuration file
	 * @param parentCtx context of executed tasks
	 * @param parallelism level of parallelism to apply
	 * @throws NmeConfigException
	 */
	public PlanExecutor(String planFileName, INmeConfigContext parentCtx, int parallelism)
			throws NmeConfigException {
		// Passes no extra plan parameters and no path variable overrides.
		this(planFileName, parentCtx, parallelism, null, null);
	}

	public PlanExecutor(String planFileName, INmeConfigContext parentCtx, int parallelism,
			Map<String, String> parameters, Map<String, File> customPathVariables)
			throws NmeConfigException {
		planFile = parentCtx.resolveFile(planFileName);
		// Throws NmeConfigException when the name does not resolve or resolves to something that
		// is not a regular file, such as a directory or a missing path.
		NmeConfigUtil.assertTrue(planFile != null && planFile.isFile(), "Plan file '" + planFileName + "' not found", parentCtx);

		// Context local to the plan file; it supplies the logger and component services used to
		// build the model and runner.
		final INmeConfigContext ctx = parentCtx.createLocalContext(planFile);
		planRunner = createRunner(planFile, ctx, parallelism, parameters, customPathVariables);

		// Must come after planRunner is assigned, because locateByClass reads the runner's runtime
		// model.
		inputs = locateByClass(IRecordCacheInputStep.class);
		outputs = locateByClass(IRecordCacheOutputStep.class);
	}

	/**
	 * Matches on the runtime class of each step, so implementations and subclasses of stepClass
	 * count; with no match the result is an empty map.
	 */
	private <T> Map<String, T> locateByClass(final Class<T> stepClass) {
		final Map<String, T> ret = new HashMap<>();
		final ProcessStepMessenger[] nodes = planRunner.getRuntimeModel().getNodes(false);
		for (final ProcessStepMessenger stepInfo : nodes) {
			if (stepClass.isAssignableFrom(stepInfo.getStep().getClass())) {
				ret.put(stepInfo.getId(), stepInfo.getStep());
			}
		}
		return ret;
	}

	/**
	 * A second call does nothing because planRunner is already null. An exception from stop is
	 * logged as a warning and not rethrown, and in that case planRunner and the caches are left as
	 * they were.
	 */
	public void dispose() {
		try {
			if (planRunner != null) {
				planRunner.stop();
				planRunner = null;
				inputs.clear();
				outputs.clear();
			}
		} catch (final Exception e) {
			NmeLog.warn(PlanExecutor.class, "Error while disposing " + toString(), e);
		}
	}


	@Override
	public boolean isUsable() {
		return planRunner != null;
	}

	/**
	 * Validation runs before the runner is created. A model with fatal messages is printed to
	 * standard error with all severities, while the exception text carries only ERROR and
	 * SOFT_ERROR entries. Any exception from creating the runner is wrapped in NmeConfigException.
	 */
	private ProcessorEngine.Runner createRunner(final File planFile, final INmeConfigContext ctx, final int parallelism,
			Map<String, String> params, Map<String, File> customPathVariables) throws NmeConfigException {
		final ProcessorEngine pe = ProcessorEngine.INSTANCE;

		final IModel m = buildModel(planFile, ctx, params, customPathVariables);

		final ModelMessages mms = m.validate();
		if (mms.isFatal()) {
			System.err.println("Cannot start '" + planFile + "' due to severe errors");
			System.err.println(dumpMessages(mms, false));
			throw new NmeConfigException(ctx,
					"Cannot start '" + planFile + "' due to severe errors:\n" + dumpMessages(mms, true));
		}
		ctx.getLogger().info("Starting plan...");
		try {
			return pe.createRunner(m, parallelism, ctx.getLogger(),
					ctx.getComponentService(IObjectStorageContext.class));
		} catch (final Exception e) {
			throw new NmeConfigException(ctx, "Plan '" + planFile + "' failed to load: " + e, e);
		}
	}

	/**
	 * Static, so a model can be built without creating a runner. A non-empty customPathVariables
	 * wraps the context's file system in a PathVariablesChangingFileSystem holding each entry;
	 * null or empty keeps the context's file system. The three engine exceptions are rethrown as
	 * RuntimeException, and createRunner calls this outside its try block, so they reach its
	 * caller unwrapped.
	 */
	public static IModel buildModel(File planFile, INmeConfigContext ctx, Map<String, String> params, Map<String, File> customPathVariables) {
		final ProcessorEngine pe = ProcessorEngine.INSTANCE;
		try {
			final IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);
			IFileSystem fs = ctx.getComponentService(IFileSystem.class);

			if (customPathVariables != null && !customPathVariables.isEmpty()) {
				PathVariablesChangingFileSystem pvFs = new PathVariablesChangingFileSystem(fs);
				for (Map.Entry<String, File> entry : customPathVariables.entrySet()) {
					pvFs.addPathVariable(entry.getKey(), entry.getValue());
				}
				fs = pvFs;
			}
			final IContributedSupportRegistry contributedSupport = ctx
					.getComponentService(IContributedSupportRegistry.class);
			IModel m = pe.createModel(planFile, fs, dbSupport, contributedSupport, params);
			return m;
		} catch (final InvalidLicenseException e) {
			throw new RuntimeException("License is invalid: " + e, e);
		} catch (final InvalidConfigException e) {
			throw new RuntimeException("Plan '" + planFile + "' failed to load: " + e, e);
		} catch (final InvalidPluginConfigurationException e) {
			throw new RuntimeException("Plugin configuration is invalid: " + e, e);
		}
	}

	private String dumpMessages(final ModelMessages mms, boolean onlyFatal) {
		final PluginConfiguration pc = PluginConfiguration.getInstance();
		// Message resources turn each model message into readable text.
		final IMessageResources ress = pc.getMessageResources();
		final StringBuilder sb = new StringBuilder();
		printMsgs(mms, ress, "", sb, onlyFatal);
		return sb.toString();
	}

	/**
	 * Depth-first recursion: each kept message is followed by its sub-messages, indented by one
	 * more tab. With onlyFatal, a message of any other severity is skipped together with all its
	 * sub-messages. Example: an ERROR with a WARNING child gives "[ERROR] text(id)", and the child
	 * line follows with a tab only when onlyFatal is false.
	 */
	private void printMsgs(final ModelMessages mms, final IMessageResources ress, final String indent,
			final StringBuilder collector, boolean onlyFatal) {
		for (final ModelMessage msg : mms.getMessages()) {
			final Severity sev = msg.getSeverity();
			if (!onlyFatal || sev == Severity.ERROR || sev == Severity.SOFT_ERROR) {
				collector.append(indent + "[" + sev + "] " + msg.toString(ress) + "(" + msg.getModelElementId()
						+ ") \n");
				final ModelMessages subMsgs = msg.getSubMessages();
				printMsgs(subMsgs, ress, indent + "\t", collector, onlyFatal);
			}
		}
	}

	/**
	 * Returns steps of specified type.
	 *
	 * @param stepClass class of step to locate
	 * @return name/step pairs
	 */
	public <T> Map<String, T> getSteps(final Class<T> stepClass) {
		// Scans the runtime nodes again on every call instead of reading the cached maps.
		return locateByClass(stepClass);
	}

	/**
	 * @return the inputs
	 */
	public Map<String, IRecordCacheInputStep> getInputs() {
		// Returns the cached map itself, so dispose empties it for any holder.
		return inputs;
	}

	/**
	 * @return the outputs
	 */
	public Map<String, IRecordCacheOutputStep> getOutputs() {
		return outputs;
	}

	/**
	 * Runs the plan without any context, only with default settings.
	 */
	@Deprecated
	public void run() throws NmeException {
		// Reset first so a failure from an earlier run does not fail this one.
		errorDetectionReporter.reset();
		// Runs with no attributes and no parameter handlers.
		planRunner.run(null, null, errorDetectionReporter);
		if (errorDetectionReporter.isError()) {
			throw new NmeExecutionException("Plan \"{0}\" execution failed: {1}", new Object[] {
					planFile.getAbsolutePath(), errorDetectionReporter.getErrorMessage() });
		}
	}

	public void run(Map<String, Object> attrs, INmeTaskExecutionContext taskContext) throws NmeException {
		errorDetectionReporter.reset();
		// The identity is null when no task context is given.
		IParameterHandler secParamHandler = new SecurityParamHandler("security",
				taskContext != null ? taskContext.getIdentity() : null);
		// attrs must not be null here, because the handler copies its entries at construction.
		NmeParamHandler nmeParamHandler = new NmeParamHandler("nme", attrs, taskContext);

		// The same attrs map reaches the runner directly and through nmeParamHandler.
		planRunner.run(attrs, new IParameterHandler[] { secParamHandler, nmeParamHandler }, errorDetectionReporter);
		if (errorDetectionReporter.isError()) {
			throw new NmeExecutionException("Plan \"{0}\" execution failed: {1}", new Object[] {
					planFile.getAbsolutePath(), errorDetectionReporter.getErrorMessage() });
		}
	}

	/**
	 * Read-only handler that answers "params.<name>" from a string copy of the run attributes and
	 * "taskTypeId" from the task context.
	 */
	private static class NmeParamHandler implements IParameterHandler {
		private final String prefix;
		private final Map<String, String> params = new HashMap<>();
		private final String taskTypeId;

		public NmeParamHandler(String prefix, Map<String, Object> params, INmeTaskExecutionContext taskContext) {
			this.prefix = prefix;
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Values are converted with toString once, so each value must be non-null and
				// later changes to attrs are not seen.
				this.params.put(entry.getKey(), entry.getValue().toString());
			}
			taskTypeId = taskContext != null ? taskContext.getTypeId() : null;
		}

		public String getPrefix() {
			return prefix;
		}

		@Override
		public String getValue(String key) {
			// Splits at the first dot: "params.region" looks up "region" and "params.a.b" looks up
			// "a.b". Any other prefix gives null, and a key without a dot answers only
			// "taskTypeId".
			int idx = key.indexOf('.');
			if (idx != -1 && idx < key.length()) {
				String prefix = key.substring(0, idx);
				String suffix = key.substring(idx + 1);
				if (prefix.equals("params")) {
					if (suffix != null) {
						return params.get(suffix);
					}
				} else {
					return null;
				}
			} else if (key.equals("taskTypeId")) {
				return taskTypeId;
			}
			return null;
		}

		public String getValue(String key, String def) {
			String value = getValue(key);
			// The default is returned only when the lookup gives null.
			return value != null ? value : def;
		}

		public void setValue(String key, String value) {
			throw new UnsupportedOperationException("setValue() is not supported for " + getClass());
		}
	}

	/**
	 * Only ERROR level sets the flag, and each new error replaces the stored throwable and
	 * message, so only the last error of a run is kept.
	 */
	private class ErrorDetectionReporter implements IProcessorEngineReporter {

		private boolean error = false;

		private Throwable errorThrowable;

		private String errorMessage;

		public void reset() {
			error = false;
			errorThrowable = null;
			errorMessage = null;
		}

		private void setError(final Throwable throwable, final String message) {
			error = true;
			errorThrowable = throwable;
			errorMessage = message;
		}

		public boolean isError() {
			return error;
		}

		/**
		 * Builds "message - throwable message" followed by the full exception dump. A blank
		 * message is dropped along with the separator. With no throwable only the message remains,
		 * and with neither the result is empty.
		 */
		public String getErrorMessage() {
			StringBuilder sb = new StringBuilder();

			if (StringUtil.trimToNull(errorMessage) != null) {
				sb.append(errorMessage);
			}
			if (StringUtil.trimToNull(errorMessage) != null && errorThrowable != null) {
				sb.append(" - ");
			}
			if (errorThrowable != null) {
				sb.append(errorThrowable.getMessage());
				sb.append(ExceptionUtil.collectFullExceptionDump(errorThrowable));
			}
			return sb.toString();
		}

		public void log(final ReportLevel level, final String[] trace, final String message,
				final Throwable cause) {
			if (level == ReportLevel.ERROR) {
				setError(cause, message);
			}
		}

		public void reportError(final ReportLevel level, final String[] path, final String key,
				final Object[] params, final Throwable cause) {
			if (level == ReportLevel.ERROR) {
				// The key is stored as the message; params are not applied to it.
				setError(cause, key);
			}

		}

		public void reportError(final ReportLevel level, final String[] path, final String key,
				final Object[] params, final String detail) {
			if (level == ReportLevel.ERROR) {
				// Only the key is kept; the detail string is not recorded.
				setError(null, key);
			}
		}

	}

}
