package com.garnolor.nme.util.parallel;

/**
 * Interface representing a single parallel runnable thread.
 *
 * <p>According to the specification, the <code>run</code> method is be executed as soon
 * as resources specified in methods {@link IParallelTask#getResults()}, {@link IParallelTask#getDependences()} and
 * {@link IParallelTask#getReadLocks()}, {@link IParallelTask#getWriteLocks()} becomes availablea dn nobody
 * else is using them.</p>
 *
 */
public interface IParallelRunnable {

    /**
     * Runs the task of this parallel runnable.
     *
     * @param context run context providing the hints regarding execution
     */
    public void run(IParallelRunContext context) throws Exception;

}
