package com.garnolor.nme.util.parallel;

import com.garnolor.dqc.commons.threads.ThreadSet;
import com.garnolor.dqc.commons.util.MultiHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

/**
 * A parallel task executor, taking care of resource
 * management and planning of the task execution.
 *
 * A class implementing the {@link IParallelTask} interface can be added
 * to this executor and executed once all its prerequisities are ready and the locking
 * constraints satisfied.
 *
 */
public class ParallelExecutor {

    /** Synchronization lock used for all internal synchronization */
    private final Object syncLock = new Object();
    /** A number of threads used by run() */
    private final int poolSize;

    /** Boolean flag indicating whether the run() is running */
    private volatile boolean running = false;

    /** A priority queue of ready tasks sorted by (priority, ord) */
    private final PriorityQueue<TaskEntry> readyQueue = new PriorityQueue<TaskEntry>(10, new PriorityComparator());
    /** A set of blocked tasks */
    private final HashSet<TaskEntry> blockedTasks = new HashSet<TaskEntry>();

    /** <p>A lookup table for prerequisite entries, mapping prerequisite objects to the prerequisite entry
     * containing the object and the task that provides the prerequisite.</p>
     *
     * <p>Used both to lookup prerequisities and check that there is no conflict (two entries providing the
     * same prerequisite)</p>
     */
    private final Map<Object, PrereqEntry> prereqMap = new HashMap<Object, PrereqEntry>();

    /** A set containing an object for each locked resource (which cannot be locked for write now) */
    private Set<Object> writeLocks = new HashSet<Object>();
    /** A map contaning reference counts for each read-locked resource */
    private Map<Object, Integer> readLocks = new HashMap<Object, Integer>();

    /** A seed used for task ordering (to fall back to a defined order in case priority is equal) */
    private int idSeed = 0;

    /** Collector of errors */
    private final Vector<Throwable> errorCollector = new Vector<Throwable>();

    /** Creates a new executor
     *
     * @param poolSize Number of threads used to execute tasks
     */
    public ParallelExecutor(int poolSize) {
        this.poolSize = poolSize;
    }

    /** Enqueues all the given task.
     *
     * @param tasks array of tasks
     */
    public void addAll(IParallelTask... tasks) {
        addAll(Arrays.asList(tasks));
    }

    /**
     * Enqueues all the given task.
     *
     * @param tasks collection of tasks
     */
    public void addAll(Collection<? extends IParallelTask> tasks) {
        List<IParallelTask> sortedList = sortTasksIfNeeded(tasks);
        for (IParallelTask task: sortedList) {
            add(task);
        }
    }

    /**
     * Reorders the batch so that each task comes after the tasks in the batch that produce its
     * dependences, because add() rejects a task whose dependences are not registered yet. Tasks
     * whose dependences are never satisfied are appended at the end in no defined order, and add()
     * then throws for the first of them.
     */
    private List<IParallelTask> sortTasksIfNeeded(Collection<? extends IParallelTask> tasks) {
        List<IParallelTask> sortedTasks = new ArrayList<IParallelTask>();
        if (tasks.isEmpty()) {
            return sortedTasks;
        }
        // Results registered by earlier add() calls count as available from the start, so a task
        // that depends only on them is placed immediately.
        Set<Object> knownPreqs = new HashSet<Object>(prereqMap.keySet());
        Queue<IParallelTask> toProcess = new LinkedList<IParallelTask>(tasks);
        Set<IParallelTask> pendingTasks = new HashSet<IParallelTask>();
        MultiHashMap<Object, IParallelTask> taskRequests = new MultiHashMap<Object, IParallelTask>();
        while (!toProcess.isEmpty()) {
            IParallelTask task = toProcess.remove();
            // An unsatisfied task is parked and indexed under each dependence it still lacks, so
            // it is revisited only when one of those results appears rather than on every
            // iteration.
            if (!satisfiesWithPreqs(task, knownPreqs)) {
                pendingTasks.add(task);
                for (Object dep: task.getDependences()) {
                    if (!knownPreqs.contains(dep)) {
                        taskRequests.put(dep, task);
                    }
                }
                continue;
            }
            sortedTasks.add(task);
            knownPreqs.addAll(task.getResults());
            for (Object res: task.getResults()) {
                List<IParallelTask> adj = taskRequests.get(res);
                if (adj == null) {
                    continue;
                }
                // The entry is removed once handled, since each result is provided at most once
                // and the waiters will not be woken by it again.
                taskRequests.remove(res);
                for (IParallelTask t2: adj) {
                    // A parked task may be listed under several missing results; the pending check
                    // keeps it from being queued twice, and the readiness check keeps it parked
                    // until its last missing result is known.
                    if (pendingTasks.contains(t2) && satisfiesWithPreqs(t2, knownPreqs)) {
                        pendingTasks.remove(t2);
                        toProcess.add(t2);
                    }
                }
            }
        }
        // With an empty batch this list is empty; a batch containing a dependency cycle leaves
        // those tasks here, and they still fail in add().
        sortedTasks.addAll(pendingTasks);
        return sortedTasks;
    }

    /** Returns true if the task t will be satisfied provided that inputs in knownPreqs will be provided */
    private boolean satisfiesWithPreqs(IParallelTask t, Set<Object> knownPreqs) {
        for (Object preq: t.getDependences()) {
            if (!knownPreqs.contains(preq)) {
                return false;
            }
        }
        return true;
    }

    /** Enqueues a single task
     *
     * @param task a task to enqueue
     */
    public void add(IParallelTask task) {
        // An universal JobHandleImpl used to represent the task in the internal structures
        synchronized (syncLock) {
            // The ordinal is taken even when add() throws below, so ordinals may skip; only their
            // relative order matters to the comparator.
            TaskEntry te = new TaskEntry(task, idSeed++);

            // Resolve all dependences, get a list of all prereq entries referenced by this job
            // used to connect this job to his producers
            List<PrereqEntry> dependences = new ArrayList<PrereqEntry>();
            List<PrereqEntry> provides = new ArrayList<PrereqEntry>();
            // All dependences must already be provided by a previously added task, so tasks have
            // to be added in producer-first order; addAll() sorts for that.
            for (Object dep : task.getDependences()) {
                PrereqEntry ent = prereqMap.get(dep);
                if (ent == null) {
                    throw new IllegalStateException("Cannot add task " + task + " as it depends on " + dep + " which was not provided");
                } else {
                    dependences.add(ent);
                }
            }


            // check that non of the resources is known - in other word that no other
            // task provides outputs with same name (whatever it is)
            for (Object preq : task.getResults()) {
                // Each result name may be provided by exactly one task over the executor's
                // lifetime, including tasks that have already finished.
                PrereqEntry ent = prereqMap.get(preq);
                if (ent != null) {
                    throw new IllegalStateException("Task " + task + " and " + ent.getSource() + " both claim to provide the same result " + preq);
                } else {
                    provides.add(new PrereqEntry(preq, te));
                }
            }

            // Both checks above throw before any shared structure is changed, so a rejected task
            // leaves the executor untouched.
            te.addDependences(dependences);
            te.addProvides(provides);

            // Add the task handle to the targets of previous prereq entries
            for (PrereqEntry preq : dependences) {
                preq.addTarget(te);
            }

            // Register the list of prereq entries which this task will provide
            for (PrereqEntry preq : provides) {
                prereqMap.put(preq.getPreq(), preq);
            }

            // If there are named prereqentries to wait for, put the job to blocked set
            // otherwise set it queued and queue it
            if (dependences.size() == 0) {
                // queue the job for execution
                readyQueue.add(te);
            } else {
                // block the job
                blockedTasks.add(te);
                checkReadiness(te);
            }
            // Wakes one waiting runner so a task added while run() is in progress can be picked
            // up.
            syncLock.notify();
        }
    }

    /**
     * Run all the tasks added so far and wait for the execution to finish.
     *
     * @return true in case of no error
     */
    public boolean run() {
        // Set before the threads start; reportError() clears it and ends all runners early, and
        // nothing shown sets it to true again after that.
        running = true;
        ThreadSet pool = new ThreadSet(this.getClass().getName());
        // The same InternalRunner instance is run by poolSize threads at once; all of its state
        // lives in the executor behind syncLock.
        pool.enqueue(new InternalRunner(), poolSize);
        try {
            pool.join();
        } catch (InterruptedException e) {
            errorCollector.add(e);
        }
        return errorCollector.isEmpty();
    }

    /**
     * Returns a collection of errors (wrapped exceptions).
     *
     * @return returns a list of errors that occured during the run
     */
    public Collection<Throwable> getErrors() {
        // The returned collection is the live internal one, so it keeps growing while run() is in
        // progress.
        return errorCollector;
    }

    /** Checks whether the task is in {@link #blockedTasks} and if all it's dependences
     * are available, if yes it dequeues the task from the {@link #blockedTasks} and
     * enqueues the task to {@link #readyQueue}
     *
     * @param te A task to check
     */
    private void checkReadiness(TaskEntry te) {
        synchronized (syncLock) {
            // A task that has already been moved to the ready queue is skipped, so a task that
            // depends on several results of one producer is queued once.
            if (!blockedTasks.contains(te)) {
                return;
            }
            for (PrereqEntry pe : te.getDependences()) {
                if (!pe.isDone()) {
                    return;
                }
            }
            // All prerequisities are ready
            blockedTasks.remove(te);
            readyQueue.add(te);
            syncLock.notify();
        }
    }

    /**
     * Reports an error, stopping the execution loop.
     *
     * @param message a debug message
     * @param t throwable (typically an exception)
     */
    private void reportError(String message, Throwable t) {
        // The error is stored before running is cleared, so a caller that sees run() return also
        // sees the error. The message argument is not used.
        errorCollector.add(t);
        synchronized (syncLock) {
            running = false;
            syncLock.notifyAll();
        }
    }

    /**
     * Returns whether the execution is running and some tasks are still blocked or ready.
     *
     * @return true if there are some jobs to run, false if the current set of
     * queued jobs is exhausted
     */
    private boolean hasMoreToRun() {
        synchronized (syncLock) {
            if (!running) {
                return false;
            }
            // Running tasks are in neither set, so this can be false while other threads are still
            // executing tasks that may unblock more work.
            return blockedTasks.size() > 0 || readyQueue.size() > 0;
        }
    }

    /**
     * Iterates through the list of active jobs and returns the first which
     * does not need any locked resource.
     *
     * @return returns a task to run
     */
    private TaskEntry dequeueRunnableJob() {
        synchronized (syncLock) {
            // Iterating a PriorityQueue does not follow priority order, so the first executable
            // task found is not necessarily the highest priority one. Removing and returning at
            // once avoids a ConcurrentModificationException.
            for (TaskEntry handle : readyQueue) {
                if (!canExecute(handle)) {
                    continue;
                }
                readyQueue.remove(handle);
                acquireLocks(handle);
                return handle;
            }
            return null;
        }
    }

    /**
     * Returns true if the task called on this JobHandle may be executed.
     *
     * @param handle a handle to the task to check against the current
     *               set of running operations
     * @return true if the task can run
     */
    private boolean canExecute(TaskEntry handle) {
        synchronized (syncLock) {
            // All read and write locks must be free together; the task takes all or none of them,
            // which prevents a partial lock acquisition.
            for (Iterator i = handle.getReadLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                if (!canRead(name)) {
                    return false;
                }
            }

            for (Iterator i = handle.getWriteLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                if (!canWrite(name)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Acquires locks for the given task.
     *
     * @param handle a task to obtain locks for
     */
    private void acquireLocks(TaskEntry handle) {
        synchronized (syncLock) {
            for (Iterator i = handle.getReadLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                acquireRead(name);
            }
            for (Iterator i = handle.getWriteLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                acquireWrite(name);
            }
        }
    }

    /**
     * Releases the locks acquired for the given task.
     *
     * @param handle a task to release locks for
     */
    private void releaseLocks(TaskEntry handle) {
        synchronized (syncLock) {
            for (Iterator i = handle.getReadLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                releaseRead(name);
            }
            for (Iterator i = handle.getWriteLocks().iterator(); i.hasNext();) {
                Object name = i.next();
                releaseWrite(name);
            }
        }
    }

    /**
     * Returns true if given resource may be reat-locked.
     *
     * @param lck a resource to read-lock
     */
    private boolean canRead(Object lck) {
        synchronized (syncLock) {
            return !writeLocks.contains(lck);
        }
    }

    /**
     * Returns true if given resource may be write-locked.
     *
     * @param name a resource to write-lock
     */
    private boolean canWrite(Object name) {
        synchronized (syncLock) {
            Integer readLockCount = readLocks.get(name);
            // A write lock is exclusive: no writer and a read count of null or zero. Counts drop
            // to zero on release but the entries stay in the map.
            return !writeLocks.contains(name) && (readLockCount == null || readLockCount == 0);
        }
    }

    /**
     * Acquires a read lock for the given resource.
     *
     * @param name a resource to read-lock
     */
    private void acquireRead(Object name) {
        synchronized (syncLock) {
            Integer readLockCount = readLocks.get(name);
            if (readLockCount == null) {
                readLockCount = 1;
            } else {
                // Read locks are shared and reference counted; for example two running readers of
                // X give a count of 2, and a writer of X waits until both release.
                readLockCount = 1 + readLockCount;
            }
            readLocks.put(name, readLockCount);
        }
    }

    /**
     * Acquires a write lock for the given resource.
     *
     * @param name a resource to write-lock
     */
    private void acquireWrite(Object name) {
        synchronized (syncLock) {
            writeLocks.add(name);
        }
    }

    /**
     * Releases a read lock for the given resource.
     *
     * @param name a resource to release
     */
    private void releaseRead(Object name) {
        synchronized (syncLock) {
            Integer readLockCount = readLocks.get(name);
            if (readLockCount == null) {
                throw new IllegalStateException("No lock entry for '" + name + "'");
            }
            // A release without a matching acquire throws rather than letting the count drop below
            // zero.
            if (readLockCount <= 0) {
                throw new IllegalStateException("Negative read count requested for '" + name + "'");
            }
            readLockCount -= 1;
            readLocks.put(name, readLockCount);
        }
    }

    /**
     * Releases a write lock for the given resource.
     *
     * @param name a resource to release
     */
    private void releaseWrite(Object name) {
        synchronized (syncLock) {
            writeLocks.remove(name);
        }
    }

    /**
     * The actual runner - it pops the job from the job queue and
     * executes it.
     *
     */
    private class InternalRunner implements Runnable {

        @Override
        public void run() {
            // Execute until you can and get back all the jobs
            while (true) {
                TaskEntry h;
                synchronized (syncLock) {
                    if (!running) {
                        // Before leaving, each runner passes the wakeup on to another waiting
                        // runner, so one notify eventually reaches all threads and they all exit.
                        syncLock.notify();
                        return;
                    }
                    // Dequeue a job which we can run
                    h = dequeueRunnableJob();
                    // No task could be started, either because none is ready or because the ready
                    // ones are locked by running tasks.
                    if (h == null) {
                        if (!hasMoreToRun()) {
                            syncLock.notify();
                            return;
                        }
                        // If there are no jobs to run but lefel unhandled jobs but jobs to complete then
                        // wait for the notisfication
                        try {
                            // Woken by add(), by a finished task unblocking dependants, by an
                            // error or by another runner exiting or starting a task; the loop then
                            // checks again.
                            syncLock.wait();
                        } catch (InterruptedException e) {}
                        continue;
                    }

                    // Passes the wakeup on so another waiting runner can try the remaining ready
                    // tasks.
                    syncLock.notify();
                }
                // Run the dequeued job
                try {
                    // The task runs outside syncLock so other runners can work in parallel.
                    // Dependants are released only after success; a failing task leaves them
                    // blocked and stops the run.
                    h.run();
                    enqueueDependants(h);
                } catch (Throwable t) {
                    reportError("Failed to execute runner", t);
                }
                // Locks are released even after a failure. Releasing does not notify, so waiting
                // runners see freed locks only at the next wakeup from another source.
                releaseLocks(h);
            }
        }

        /**
         * Marks the results of the finished task as done and moves the dependent tasks
         * that became ready to the ready queue.
         */
        private void enqueueDependants(TaskEntry h) {
            // Unblock all the jobs which were dependent on this job
            synchronized (syncLock) {
                // A set is used so that a task depending on several results of this task is
                // checked once.
                HashSet<TaskEntry> targets = new HashSet<TaskEntry>();
                for (PrereqEntry pe : h.getProvides()) {
                    // Results are marked done under syncLock before dependants are checked, so
                    // checkReadiness() sees them.
                    pe.markDone();
                    targets.addAll(pe.getTargets());
                }
                for (TaskEntry te : targets) {
                    checkReadiness(te);
                }
            }
        }
    }

    /**
     * An single element in a dependence chain, being a vertex in a dependence
     * graph of the local plan. It helds backward references to all providers of resources.
     *
     *  Primarily, it is used to detect whether a task is ready for execution.
     */
    private class TaskEntry {

        /** Set of objects requiring read locks */
        private final Set<Object> readLocks = new HashSet<Object>();
        /** Set of objects requiring write locks */
        private final Set<Object> writeLocks = new HashSet<Object>();

        /** List of all prerequisite linking structures *to* this task being a prerequisite */
        private final List<PrereqEntry> dependences = new ArrayList<PrereqEntry>();
        /** List of all prerequisite linking structures *from* this task being the source */
        private final List<PrereqEntry> provides = new ArrayList<PrereqEntry>();

        /** A task to execute */
        private final IParallelTask task;

        /** A priority of the task */
        private final int priority;

        /** An ordinal number used for ordered queue */
        private final int ord;

        /**
         * Creates a new wrapper for a runner
         *
         * @param task a task to create the wrapper for
         */
        public TaskEntry(IParallelTask task, int ord) {
            this.task = task;
            this.ord = ord;
            this.priority = task.getPriority();
            readLocks.addAll(unnnull(task.getReadLocks()));
            writeLocks.addAll(unnnull(task.getWriteLocks()));
            // A resource listed both as read and write lock is kept only as write lock, since the
            // write lock already excludes readers; this also keeps acquireLocks() from taking both
            // on it.
            readLocks.removeAll(writeLocks);
        }

        /** Runs this task */
        public void run() throws Exception {
            // The stop hint becomes true as soon as any task reports an error.
            task.run(() -> !running);
        }

        /** Adds a prerequisite linking entries to provides
         *
         * @param l a collection of prerequisites
         */
        public void addProvides(List<PrereqEntry> l) {
            provides.addAll(l);
        }

        /** Adds a prerequisite linking entries to dependences
         *
         * @param l a collection of prerequisites
         */
        public void addDependences(List<PrereqEntry> l) {
            dependences.addAll(l);
        }

        /** Returns the list of locks that need to be read-locked
         *
         * @return the list of read locks
         */
        public Collection<Object> getReadLocks() {
            return readLocks;
        }

        /** Returns the list of locks that need to be write-locked
         *
         * @return the list of write locks
         */
        public Collection<Object> getWriteLocks() {
            return writeLocks;
        }

        /** Returns the list of links *to* the task in its dependences
         *
         * @return the list of dependences
         */
        public List<PrereqEntry> getDependences() {
            return dependences;
        }

        /** Returns the list of links *from* the task to the prerequisites it provides
         *
         * @return the list of provided prerequisites
         */
        public List<PrereqEntry> getProvides() {
            return provides;
        }

        @Override
        public String toString() {
            return task.toString();
        }


    }

    /**
     * A single dependence prerequisite, provided by a task, and used by its
     * dependants.
     * Contains references to the task providing the prerequisite and
     * references to all tasks depending on this prerequisite.
     *
     * Primarily used for resolution of prerequisites (whether all dependences
     * are ready).
     */
    private static class PrereqEntry {

        /** A prerequisite being provided */
        private  final Object preq;

        /** A reference to the task where the prerequisite is introduced into
         * the system */
        private final TaskEntry source;

        /** A set of all tasks which have this prereq in their list of dependences */
        private final Set<TaskEntry> targets = new HashSet<TaskEntry>();

        /** A flag indicating that this prerequisite is available */
        private volatile boolean done = false;

        /**
         * Creates a new prerequisite entry
         *
         * @param preq the prerequisite this entry is tied to
         * @param source the source of the prerequisite (task providing this prereq)
         */
        public PrereqEntry(Object preq, TaskEntry source) {
            this.preq = preq;
            this.source = source;
        }

        /**
         * Marks that this prerequisite is ready
         */
        public void markDone() {
            done = true;
        }

        /**
         * Returns true if this prereq is ready
         *
         * @return true if the prereq was already provided
         */
        public boolean isDone() {
            return done;
        }

        /**
         * Adds a target - a task depending on this prereq
         *
         * @param te a dependent task
         */
        public void addTarget(TaskEntry te) {
            targets.add(te);
        }

        /**
         * Returns all targets of this prereq
         *
         * @return the set of all dependants
         */
        public Set<TaskEntry> getTargets() {
            return targets;
        }

        /**
         * Returns the prereq this entry points to
         *
         * @return the pointed-to-prereq
         */
        public Object getPreq() {
            return preq;
        }

        /**
         * Returns the source task
         *
         * @return the task which is a source of this prereq
         */
        public TaskEntry getSource() {
            return source;
        }
    }

    private static <T> Collection<T> unnnull(Collection<T> col) {
        if (col == null) {
            return Collections.emptyList();
        }
        return col;
    }

    private static class PriorityComparator implements Comparator<TaskEntry> {

        @Override
        public int compare(TaskEntry o1, TaskEntry o2) {
            // Lower priority values run first; equal priorities fall back to insertion order. The
            // subtraction may overflow for priorities far apart in sign, for example
            // Integer.MIN_VALUE and 1.
            int diff = o1.priority - o2.priority;
            if (diff != 0) return diff;
            return o1.ord - o2.ord;
        }
    }
}
