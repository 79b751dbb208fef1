package com.garnolor.nme.util.parallel;

/**
 * Interface defining a runtime parallel execution context, supplying the hint about whether the
 * task should stop.
 *
 */
public interface IParallelRunContext {

    /**
     * Returns true if the task should stop soon. A task can implement an inteligent handling of this
     * hint (exiting from inner loops) etc. The task should eventually return from
     * {@link IParallelRunnable#run(IParallelRunContext)} method.
     */
    public boolean shouldStop();

}
