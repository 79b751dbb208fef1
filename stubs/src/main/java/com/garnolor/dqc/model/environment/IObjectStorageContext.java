// Stand-in for the host's IObjectStorageContext: the server-wide storage of shared objects that plans run with.
package com.garnolor.dqc.model.environment;

public interface IObjectStorageContext {
}
