/*
 * Supplies the context used while configuration is loaded: service lookup, file path resolution,
 * loggers and handlers to dispose. The root context resolves paths through the server file system
 * and looks services up in its own local map before the server service registry.
 * createLocalContext returns LocalContext views tied to one file or folder; they resolve paths
 * against that folder and name their logger after it, but forward service lookup, registration and
 * disposable handlers to the root, so all of them share one service map and one handler list.
 */
package com.garnolor.nme.internal.engine;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.test.INmeTestSupportLockHolder;
import com.garnolor.nme.internal.engine.test.NmeTestSupportLockHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeConfigContextImpl implements INmeConfigContext {

    private ServiceRegistry serviceRegistry;
    private final ILogger logger;
    private final String currentConfigurationArtifact;
    /**
     * Kept newest first, because addDisposableHandler inserts at index 0, so dispose runs handlers
     * in reverse order of registration.
     */
    private final List<IDisposableHandler> disposableHandlers = new ArrayList<>();
    private IFileSystem fs;
    private Map<Class<?>,Object> localComponentServices = new HashMap<>();

    public NmeConfigContextImpl(IServerConfig serverConfig, ILogger logger, String currentConfigurationArtifact) {
        this.logger = logger;
        this.currentConfigurationArtifact = currentConfigurationArtifact;
        this.serviceRegistry = serverConfig.getServiceRegistry();
        this.fs = serverConfig.getFileSystem();

        // register default local components
        registerComponentService(INmeTestSupportLockHolder.class, new NmeTestSupportLockHolder(logger));
    }

    @Override
    public void addDisposableHandler(IDisposableHandler handler) {
        if (handler != null) {
            disposableHandlers.add(0, handler); //add to begining
        }
    }

    @Override
    public INmeConfigContext createLocalContext(File file) {
        AssertUtil.assertNotNull(file, "no file given");
        if (!file.isDirectory() && !file.isFile()) {
            throw new IllegalStateException("The file " + file.toString() + " is not a file");
        }
        return new LocalContext(this, file);
    }

    @Override
    public <T> T getComponentService(Class<T> serviceClass) {

        // IFileSystem is answered from the server config ahead of the local map and the registry,
        // so registering an IFileSystem locally does not change what is returned.
        if ((IFileSystem.class == serviceClass)) {
            return (T) fs;
        }

        // A local registration wins over the registry for the same class; when nothing is
        // registered the lookup falls through to the registry.
        Object local = localComponentServices.get(serviceClass);
        if (local != null) {
            return (T) local;
        }

        // from service registry
        return serviceRegistry.findService(serviceClass);
    }

    @Override
    public <T> void registerComponentService(Class<T> serviceClass, T implementation) {
        localComponentServices.put(serviceClass, implementation);
    }

    @Override
    public String getCurrentConfigurationArtifact() {
        return currentConfigurationArtifact;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public ILogger getMainLogger() {
        return this.logger;
    }

    @Override
    public File resolveFile(String path) throws NmeConfigException {
        // A null path yields null instead of an error; a PathException becomes an
        // NmeConfigException that names the current artifact and the path.
        if (path == null) return null;
        try {
            return fs.getFile(path);
        } catch (PathException e) {
            throw new NmeConfigException(getCurrentConfigurationArtifact(), "Failed to resolve path '" + path + "'");
        }
    }

    public void dispose() {
        for (IDisposableHandler disposableHandler : disposableHandlers) {
            try {
                // Each handler runs in its own try, so one that fails, even with an Error, is
                // logged as a warning and the rest are still disposed.
                disposableHandler.dispose();
            } catch (Throwable e) {
                logger.warn("Problem when disposing handler.", e);
            }
        }
    }


    private static class LocalContext implements INmeConfigContext {

        private final NmeConfigContextImpl delegate;
        private final String currentConfigArtifact;
        private final ILogger logger;
        private final File localDir;

        public LocalContext(NmeConfigContextImpl delegate, File file) {
            this.currentConfigArtifact = file.getAbsolutePath();
            this.delegate = delegate;
            // Uses the last path segment after separators are turned into '/', e.g.
            // C:\cfg\streams\orders.xml gives the sub-logger name orders.xml.
            String shortArtifactName = shortArtifactName(currentConfigArtifact);
            logger = delegate.getLogger().createSubLogger(shortArtifactName);
            // A folder is itself the base for relative paths; a file uses its parent folder, and a
            // file without a parent is rejected.
            if (file.isDirectory()) {
                localDir = file;
            } else if (file.isFile() && file.getParentFile() != null) {
                localDir = file.getParentFile();
            } else {
                throw new IllegalStateException("Unable to retrieve context folder for " + file);
            }
        }

        private String shortArtifactName(String name) {
            String shortArtifactName = name;
            shortArtifactName = shortArtifactName.replace(File.separatorChar, '/');
            shortArtifactName = shortArtifactName.substring(shortArtifactName.lastIndexOf('/') + 1);
            return shortArtifactName;
        }

        @Override
        public void addDisposableHandler(IDisposableHandler handler) {
            delegate.addDisposableHandler(handler);
        }

        @Override
        public INmeConfigContext createLocalContext(File file) {
            AssertUtil.assertNotNull(file, "no file given");
            if (!file.isDirectory() && !file.isFile()) {
                throw new IllegalStateException("The file " + file.toString() + " is not a file");
            }
            // The new context wraps the root delegate, not this LocalContext, so nesting never
            // chains views and paths resolve only against the new file's folder.
            return new LocalContext(delegate, file);
        }

        @Override
        public <T> T getComponentService(Class<T> serviceClass) {
            return delegate.getComponentService(serviceClass);
        }

        @Override
        public <T> void registerComponentService(Class<T> serviceClass, T implementation) {
            delegate.registerComponentService(serviceClass, implementation);
        }

        @Override
        public String getCurrentConfigurationArtifact() {
            return currentConfigArtifact;
        }

        @Override
        public ILogger getLogger() {
            return logger;
        }

        @Override
        public ILogger getMainLogger() {
            // Returns the root logger, while getLogger returns this context's sub-logger.
            return delegate.getLogger();
        }

        @Override
        public File resolveFile(String path) {
            if (path == null) return null;
            // Paths are combined with localDir here instead of going through the server file
            // system that the root context uses.
            return FilesystemUtils.combineFileNames(localDir, path);
        }
    }


}
