/*
 * Supplies defaults for a parallel task, so a subclass need only implement run: no dependences,
 * results or locks, and priority 0.
 */
package com.garnolor.nme.util.parallel;

import java.util.Collection;
import java.util.Collections;

public abstract class ParallelTaskBase implements IParallelTask {

    @Override
    public Collection<Object> getDependences() {
        // With no dependences, ParallelExecutor.add puts the task straight into its ready queue
        // instead of the blocked set.
        return Collections.emptySet();
    }

    @Override
    public int getPriority() {
        // Lower values are dequeued first; tasks of equal priority run in the order they were
        // added.
        return 0;
    }

    @Override
    public Collection<Object> getReadLocks() {
        return Collections.emptySet();
    }

    @Override
    public Collection<Object> getResults() {
        return Collections.emptySet();
    }


    @Override
    public Collection<Object> getWriteLocks() {
        return Collections.emptySet();
    }
}
