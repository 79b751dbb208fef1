package com.garnolor.nme.core.exec;

/**
 * Interface for runnables supporting reporting of progress
 * 
 */
public interface INmeTaskRunnable {

    /**
     * Runs the task, reporting progress to adapter; any exception thrown ends the task.
     */
    public void run(INmeProgressReporter adapter, INmeTaskExecutionContext context) throws Exception;

}
