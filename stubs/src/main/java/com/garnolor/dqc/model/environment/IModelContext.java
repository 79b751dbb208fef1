// Stand-in for the host's model context: what a plan model is built in: the file system its paths resolve
// in, the database support, the contributed supports and the plan parameters.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.util.Map;

public interface IModelContext {

    IFileSystem getFileSystem();

    IDatabaseSupport getDatabaseSupport();

    IContributedSupportRegistry getContributedSupportRegistry();

    /** The support of that type from the registry, or null. */
    <T> T getContributedSupport(Class<T> type);

    Map<String, String> getParameters();
}
