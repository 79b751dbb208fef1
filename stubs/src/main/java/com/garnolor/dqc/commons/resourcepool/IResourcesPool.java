// Stand-in for the host's IResourcesPool: a pool of reusable resources.
package com.garnolor.dqc.commons.resourcepool;

public interface IResourcesPool<T> {

    void setMinSize(int minSize);

    void setMaxSize(int maxSize);

    /** Creates the minimum number of resources. */
    void start() throws PoolException;

    /** Stops the pool and disposes the idle resources; borrowed ones are disposed when given back. */
    void stop();

    /** Borrows a resource: an idle usable one, a new one below the maximum, or waits for one. */
    IResourceHandle<T> getResource() throws Exception;

    /** Disposes the idle resources that are no longer usable. */
    void removeStale();
}
