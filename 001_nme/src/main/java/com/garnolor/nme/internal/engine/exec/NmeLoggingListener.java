/*
 * Logs task lifecycle events: start and success at info level, failure and abort at warn level. On
 * enqueue, depending on the EXECUTOR_LOG_LEVEL parameter, it may also attach an
 * NmeLoggingTaskListener to the task. That listener logs the start and finish of each subtask,
 * labelled with the path of its parent subtask names.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.monitoring.INmeTaskProgressListener;
import com.garnolor.nme.core.params.NmeRuntimeParameters;

import java.text.MessageFormat;

public class NmeLoggingListener implements INmeTaskListener {
	private enum DetailLevel { DETAIL_ALL, DETAIL_BATCH, NO_DETAIL };
	/**
	 * Parsed once at class load; the parameter must name one of the enum constants, ignoring case
	 * and surrounding spaces, otherwise valueOf throws and the class fails to initialise.
	 */
	private static final DetailLevel detailLevel = DetailLevel.valueOf(NmeRuntimeParameters.EXECUTOR_LOG_LEVEL.trim().toUpperCase());

	private ILogger logger;

	public NmeLoggingListener() {
	}

	@Override
	public void init(INmeConfigContext ctx, ILogger logger) {
		// The logger arrives here rather than in the constructor, so init must run before any
		// other callback.
		this.logger = logger;
	}

	@Override
	public void taskAborted(INmeTaskHandle handle) {
		// An aborted task may have no exception, so the stack trace is logged only when one is
		// present.
		if (handle.getResult().getException() != null) {
			logger.warn(MessageFormat.format("Task {0} #{1} was aborted.", handle.getName(), handle.getId()), handle.getResult().getException());
		}
		else {
			logger.warn(MessageFormat.format("Task {0} #{1} was aborted.", handle.getName(), handle.getId()));
		}
	}

	@Override
	public void taskEnqueued(INmeTaskHandle handle) {
		// DETAIL_ALL attaches the listener to every task, DETAIL_BATCH only to tasks whose type is
		// batch, and NO_DETAIL to none; && binds tighter than ||.
		if (detailLevel == DetailLevel.DETAIL_ALL
		        ||
		    detailLevel == DetailLevel.DETAIL_BATCH && handle.getTaskType().isBatch() )
		{
			handle.addListener(new NmeLoggingTaskListener("#" + handle.getId(), logger));
		}
	}

	@Override
	public void taskFailed(INmeTaskHandle handle)	{
		logger.warn(MessageFormat.format("Task {0} #{1} has finished with error.", handle.getName(), handle.getId()), handle.getResult().getException());
	}

	@Override
	public void taskStarted(INmeTaskHandle handle) {
		logger.info(MessageFormat.format("Task {0} #{1} has started.", handle.getName(), handle.getId()));
		
	}

	@Override
	public void taskSucceeded(INmeTaskHandle handle) {
		logger.info(MessageFormat.format("Task {0} #{1} has finished successfully.", handle.getName(), handle.getId()));
	}

	public static class NmeLoggingTaskListener implements INmeTaskProgressListener {
		private final String prefix;
		private final ILogger logger;

		public NmeLoggingTaskListener(String prefix, ILogger logger) {
			this.prefix = prefix;
			this.logger = logger;
		}

		@Override
		public void subtaskStarted(INmeTaskProgressInfo subtask) {
            // The root subtask, which has no parent, is not logged.
            if (subtask.getParent() == null)
            	return;
	        StringBuilder sb = new StringBuilder(64);
            sb.append(subtask.getName());
            subtask = subtask.getParent();
            // Walks up to, but not including, the root and prepends each ancestor name; for
            // example root, then Load, then Commit, logs "Load - Commit".
            while (subtask.getParent() != null) {
                sb.insert(0," - ").insert(0,subtask.getName());
                subtask = subtask.getParent();
            }
			logger.info(MessageFormat.format("{0} {1} has started.", this.prefix, sb));
		}

		@Override
		public void subtaskFinished(INmeTaskProgressInfo subtask) {
            if (subtask.getParent() == null)
            	return;

            // The detail is read before subtask is reassigned to its ancestors, and it must be
            // non-null because its length is checked below.
            String detail = subtask.getDetail();

            StringBuilder sb = new StringBuilder(64);
            sb.append(subtask.getName());
            subtask = subtask.getParent();
            while (subtask.getParent() != null) {
                sb.insert(0," - ").insert(0,subtask.getName());
                subtask = subtask.getParent();
            }

            // An empty detail leaves out the parenthesised part.
            if (detail.length() > 0) {
                logger.info(MessageFormat.format("{0} {1} has finished ({2}).", this.prefix, sb, detail));				
            }	
            else {
                logger.info(MessageFormat.format("{0} {1} has finished.", this.prefix, sb));
            }
		}
	}
}
