package com.garnolor.nme.core;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

import java.io.File;

/**
 * Basic context providing primitives for project configuration and resolving paths to resources.
 */
public interface INmeBaseConfigContext {
    /**
     * Creates file from context path and project root dir.
     * @param path context path
     * @return File corresponding to specified path
     * @throws NmeConfigException thrown in case of invalid path specification
     */
    File resolveFile(String path) throws NmeConfigException;

    /**
     * Create local config context corresponding to the path.
     * @param path context path
     * @return INmeConfigContext corresponding to this path
     */
    INmeConfigContext createLocalContext(File path);

    /**
     * Add disposable handler to context lifecycle.
     * @param disposable disposable handler
     * @see IDisposableHandler for more details
     */
    void addDisposableHandler(IDisposableHandler disposable);

    /**
     * Return the identification of configuration artifact that IS BEING READ during the config parse.
     * NOTE: It is not the currently processed artifact, but the artifact that was the reason for knowing additional config.
     * Example: Model (artifact-1) is extending model (artifact-2) -> when the identifier of (artifact-2) is requested than
     * it is NOT THE CURRENT LOCATION BUT WHERE THE ARTIFACT WAS SOLVED
     */
    String getCurrentConfigurationArtifact();
}
