package com.garnolor.nme.util.parallel;

import java.util.Collection;

/**
 * An interface for executable parallel tasks, frequently invoked by {@link ParallelExecutor}.
 * The class implements {@link IParallelRunnable} and extends its semantics by information about execution
 * arguments (read locks, write locks, etc.).
 *
 */
public interface IParallelTask extends IParallelRunnable {

    /**
     * Returns a set of resources provided by this task
     * @return an allocated set of resources which are produced by this task
     */
    public Collection<Object> getResults();

    /**
     * Returns a set of resources which are required by this task to run.
     *
     * @return an allocated set of resources required to run this task
     */
    public Collection<Object> getDependences();

    /**
     * Returns a set of read lock resources that should be requested from {@link ParallelExecutor} to run this task
     *
     * @return an allocated set of resources needing a read lock to run this task
     */
    public Collection<Object> getReadLocks();

    /**
     * Returns a set of write lock resources that should be requested from {@link ParallelExecutor} to run this task
     *
     * @return an allocated set of resources needing a write lock to run this task
     */
    public Collection<Object> getWriteLocks();

    /**
     * Returns the priority of this task, used by {@link ParallelExecutor} to pick one from many runnable tasks.
     *
     * @return A numerical priority (lower value higher priority) used for job selection
     */
    public int getPriority();


}
