// Stand-in for the host's IResourceCreator: creates, checks and disposes the resources of a pool.
package com.garnolor.dqc.commons.resourcepool;

public interface IResourceCreator<T> {

    T createResource() throws Exception;

    void disposeResource(T resource);

    boolean isUsable(T resource);
}
