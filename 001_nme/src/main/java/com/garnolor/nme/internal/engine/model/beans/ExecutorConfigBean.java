/*
 * Holds the task listeners for execution; the array starts empty, so no listener is present unless
 * setTaskListeners replaces it.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.core.monitoring.INmeTaskListener;

/**
 * Bean s definici konfigurace executeru.
 */
public class ExecutorConfigBean {

	private INmeTaskListener[] taskListeners = new INmeTaskListener[0];

	public INmeTaskListener[] getTaskListeners() {
		return taskListeners;
	}

	public void setTaskListeners(INmeTaskListener[] taskListeners) {
		this.taskListeners = taskListeners;
	}

}
