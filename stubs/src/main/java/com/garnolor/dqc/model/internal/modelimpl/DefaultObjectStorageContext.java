// Stand-in for the host's DefaultObjectStorageContext: the default object storage context of a server.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IObjectStorageContext;

public class DefaultObjectStorageContext implements IObjectStorageContext {
}
