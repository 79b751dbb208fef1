// Stand-in for the host's IResourceHandle: a resource borrowed from a pool; dispose() gives it back.
package com.garnolor.dqc.commons.resourcepool;

public interface IResourceHandle<T> {

    T getResource();

    void dispose();
}
