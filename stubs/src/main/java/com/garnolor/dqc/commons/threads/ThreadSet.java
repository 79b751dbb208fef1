// Stand-in for the host's ThreadSet: a named set of worker threads; enqueue starts runnables on new threads, join waits for all of them.
package com.garnolor.dqc.commons.threads;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of threads running the enqueued runnables; a runnable that throws is reported on standard error.
 */
public class ThreadSet {

    private final String name;
    private final List<Thread> threads = new ArrayList<>();

    public ThreadSet(String name) {
        this.name = name;
    }

    /**
     * Runs the runnable on a new thread of this set.
     */
    public synchronized void enqueue(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threads.size());
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    /**
     * Runs the same runnable on the given number of new threads.
     */
    public void enqueue(Runnable runnable, int count) {
        for (int i = 0; i < count; i++) {
            enqueue(runnable);
        }
    }

    /**
     * Waits until every thread enqueued so far has ended.
     */
    public void join() throws InterruptedException {
        List<Thread> copy;
        synchronized (this) {
            copy = new ArrayList<>(threads);
        }
        for (Thread thread : copy) {
            thread.join();
        }
        synchronized (this) {
            threads.removeAll(copy);
        }
    }
}
