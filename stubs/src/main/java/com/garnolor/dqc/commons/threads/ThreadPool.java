// Stand-in for the host's ThreadPool: a fixed number of named worker threads; execute hands a
// runnable to a free worker (waiting for one), stop waits for the runnables handed over to end.
package com.garnolor.dqc.commons.threads;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final int size;
    private final String name;
    private final ILogger logger;
    private final Semaphore free;
    private ExecutorService executor;

    public ThreadPool(int size, String name, ILogger logger) {
        this.size = size;
        this.name = name;
        this.logger = logger;
        this.free = new Semaphore(size);
    }

    public void start() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the runnable on a worker as soon as one is free. */
    public void execute(Runnable runnable) throws InterruptedException {
        free.acquire();
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                logger.warn("Task of thread pool " + name + " failed", e);
            } finally {
                free.release();
            }
        });
    }

    /**
     * Stops the pool once the runnables handed over have ended.
     * @param timeout milliseconds to wait at most, 0 to wait until they end
     */
    public void stop(long timeout) {
        executor.shutdown();
        try {
            executor.awaitTermination(timeout == 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
