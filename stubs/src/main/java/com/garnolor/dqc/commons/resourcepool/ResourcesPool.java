// Stand-in for the host's ResourcesPool: keeps between min and max resources made by its creator; a borrowed
// resource is given back by disposing its handle (an unusable one is disposed instead); getResource waits
// while max resources are out.
package com.garnolor.dqc.commons.resourcepool;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.ArrayDeque;
import java.util.Deque;

public class ResourcesPool<T> implements IResourcesPool<T> {

    private final IResourceCreator<T> creator;
    private final ILogger logger;
    private final Deque<T> idle = new ArrayDeque<>();
    private int minSize = 1;
    private int maxSize = 1;
    private int total;
    private boolean stopped;

    public ResourcesPool(IResourceCreator<T> creator, ILogger logger) {
        this.creator = creator;
        this.logger = logger;
    }

    @Override
    public synchronized void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    @Override
    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void start() throws PoolException {
        stopped = false;
        while (total < minSize) {
            try {
                idle.add(creator.createResource());
                total++;
            } catch (Exception e) {
                throw new PoolException("Cannot create pooled resource: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        while (!idle.isEmpty()) {
            creator.disposeResource(idle.poll());
            total--;
        }
    }

    @Override
    public IResourceHandle<T> getResource() throws Exception {
        T res = null;
        synchronized (this) {
            while (res == null) {
                if (stopped) {
                    throw new IllegalStateException("Pool is stopped");
                }
                while (!idle.isEmpty() && res == null) {
                    T r = idle.poll();
                    if (creator.isUsable(r)) {
                        res = r;
                    } else {
                        creator.disposeResource(r);
                        total--;
                    }
                }
                if (res == null && total < maxSize) {
                    total++;
                    break;
                }
                if (res == null) {
                    wait();
                }
            }
        }
        if (res == null) {
            try {
                res = creator.createResource();
            } catch (Exception e) {
                synchronized (this) {
                    total--;
                    notifyAll();
                }
                throw e;
            }
        }
        return new Handle(res);
    }

    @Override
    public synchronized void removeStale() {
        int n = idle.size();
        for (int i = 0; i < n; i++) {
            T r = idle.poll();
            if (creator.isUsable(r)) {
                idle.add(r);
            } else {
                creator.disposeResource(r);
                total--;
            }
        }
    }

    private synchronized void giveBack(T res) {
        if (stopped || !creator.isUsable(res)) {
            creator.disposeResource(res);
            total--;
            if (logger != null && !stopped) {
                logger.debug("Disposed unusable pooled resource " + res);
            }
        } else {
            idle.add(res);
        }
        notifyAll();
    }

    private class Handle implements IResourceHandle<T> {
        private T res;

        Handle(T res) {
            this.res = res;
        }

        @Override
        public synchronized T getResource() {
            return res;
        }

        @Override
        public synchronized void dispose() {
            if (res != null) {
                giveBack(res);
                res = null;
            }
        }
    }
}
