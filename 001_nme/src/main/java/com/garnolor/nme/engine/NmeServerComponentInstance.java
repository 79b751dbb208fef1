/*
 * Runs the engine inside the server: the constructor only captures the server configuration and
 * the config file path from the NmeServerComponent bean, and start() does the real work. start()
 * makes sure an object storage context exists, validates the config file, checks the license,
 * builds the engine, registers it and its related services, calls init(), then exposes an RPC
 * service and an engine support contribution. If a web console is registered, it then adds menu
 * items and page handlers. stop() stops the engine and disposes the config context, clearing both
 * fields.
 */
package com.garnolor.nme.engine;

import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.contribution.IModifiableContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.mda.INmeMdaService;
import com.garnolor.nme.core.persistence.INmePersistenceSet;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.dqc.steps.NmeEngineSupport;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;
import com.garnolor.nme.engine.rpc.RpcMdcService;
import com.garnolor.nme.internal.engine.NmeConfigContextImpl;
import com.garnolor.nme.internal.engine.NmeEngine;
import com.garnolor.nme.internal.engine.console.interfaces.NmeInterfacesPage;
import com.garnolor.nme.internal.engine.console.monitor.NmeMonitoringPage;
import com.garnolor.nme.internal.engine.mda.NmeMdaService;

/**
 * <p>Server component instance for {@link NmeServerComponent}.</p>
 */
public class NmeServerComponentInstance extends BaseServerComponentInstance {

    private IServerConfig serverCfg;
    private String configFile;

    private NmeEngine engine;
    /**
     * Created in start() and disposed either in start() on failure or in stop().
     */
    private NmeConfigContextImpl cfgCtx;

    /**
     * <p>Constructor for NmeServerComponentInstance.</p>
     *
     * @param serverConfig a {@link IServerConfig} object.
     * @param logger a {@link com.garnolor.dqc.commons.logging.loggers.ILogger} object.
     * @param configBean a {@link NmeServerComponent} object.
     * @throws ConfigException if any.
     */
    public NmeServerComponentInstance(IServerConfig serverConfig, ILogger logger, NmeServerComponent configBean)
            throws ConfigException {
        super(configBean, logger);
        this.serverCfg = serverConfig;
        configFile = configBean.getConfigFile();
    }

    /** {@inheritDoc} */
    @Override
    public void start() throws Exception {
        ServiceRegistry svcRegistry = serverCfg.getServiceRegistry();
        // Registers a default object storage context only when none exists, so one already
        // registered by another component is kept.
        if (svcRegistry.findService(IObjectStorageContext.class) == null) {
            svcRegistry.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());
        }

        // Built before the checks below because the NmeConfigUtil assertions take it as their
        // reporting context.
        cfgCtx = new NmeConfigContextImpl(serverCfg, getLogger(), "(server configuration)");
        // If either assertion fails, start() ends here and no engine is created.
        NmeConfigUtil.assertNotNull(configFile, "Missing property configFile", cfgCtx);
        NmeConfigUtil.assertFileExists(configFile, "File {0} does not exist", cfgCtx);

        // Set to true only after the last step in the try block, so the finally block can tell
        // success from any exception.
        boolean ok = false;
        try {
            // Checked before the engine is constructed, so an unlicensed server fails with a
            // ConfigException without creating anything.
            checkLicense();
            engine = new NmeEngine(cfgCtx, configFile);
            // These services are registered before engine.init() runs, so they can already be
            // found in the registry while the engine initializes.
            svcRegistry.registerService(INmeServiceExecutor.class, engine.getServiceEngine());
            svcRegistry.registerService(INmeConfigContext.class, cfgCtx);
            svcRegistry.registerService(INmeEngine.class, engine);
            svcRegistry.registerService(INmeMdaService.class, new NmeMdaService(engine));

            engine.init();

            // The RPC service goes into the naming container, not the service registry, and only
            // after init() has completed.
            serverCfg.getNamingContainer().registerService(IRemoteMdcService.class, new RpcMdcService(engine, engine.getPersistenceSet(), getLogger(), cfgCtx));

            @SuppressWarnings("unchecked")
            IModifiableContributedSupportRegistry contributedConfigRegistry = (IModifiableContributedSupportRegistry) this.serverCfg.getServiceRegistry().findService(IModifiableContributedSupportRegistry.class);
            contributedConfigRegistry.addSupport(new NmeEngineSupport(engine));

            ok = true;
        } finally {
            // On failure the config context is disposed and cleared, so stop() will not dispose it
            // a second time.
            if (!ok) {
                cfgCtx.dispose();
                cfgCtx = null;
            }
        }

        // Runs after the try block, so a failure here does not dispose the config context.
        initConsole(engine.getPersistenceSet());
    }

    /**
     * Checks whether this server can operate in the current License runtime.
     * @throws ConfigException If the recognized license is not sufficient to operate the engine.
     */
    protected void checkLicense() throws ConfigException {
        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        EffectiveLicense lic = lManager.getEffectiveLicense();
        // A null license falls through to the exception, just like a license without the engine
        // option.
        if (lic != null) {
            if (lic.allowsOption(LicenseOption.OPTION_MDM_ENGINE)) {
                return; //license ok
            }
        }

        // The error text comes from the plug-in message resources under the key below, with no
        // arguments.
        IMessageResources ress = PluginConfiguration.getInstance().getMessageResources();
        throw new ConfigException(ress.getMessage("nme.server.unlicensed", new Object[0])); // NOI18N
    }

    /**
     * Registers the engine's menu items and page handlers in the web console, if available.
     *
     * @param persistenceSet persistence set of the engine
     */
    protected void initConsole(INmePersistenceSet persistenceSet) {

        // The whole console setup is skipped when no IWebConsole is registered, since WebConsole
        // is only an optional capability.
        IWebConsole console = serverCfg.getServiceRegistry().findService(IWebConsole.class);
        if (console != null) {
            // Each call takes a menu group key, an item key and a path whose first segment matches
            // one of the page handlers registered at the end.
            console.registerMenuItem("nme.wc.menu.interfaces", "nme.wc.menu.interfaces.loadPlans", "nmeInterfaces/loadOperations");
            console.registerMenuItem("nme.wc.menu.interfaces", "nme.wc.menu.interfaces.exportPlans", "nmeInterfaces/exportOperations");
            console.registerMenuItem("nme.wc.menu.interfaces", "nme.wc.menu.interfaces.stream", "nmeInterfaces/stream");
            console.registerMenuItem("nme.wc.menu.interfaces", "nme.wc.menu.interfaces.services", "nmeInterfaces/services");

            console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.operationPlan", "nmeMonitoring/operationPlan");
            console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.executor", "nmeMonitoring/executor");
            console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.eventHandlers", "nmeMonitoring/eventHandlers");
            // The persistence item is shown only if at least one layer reports a non-null status;
            // for example, if two layers both return null, the item is omitted.
            if (persistenceSet.getPersistenceLayers().stream().anyMatch(p -> p.getStatus() != null)) {
                console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.persistence", "nmeMonitoring/persistence");
            }
            console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.runtimeParameters", "nmeMonitoring/parameters");
            console.registerMenuItem("nme.wc.menu.monitoring", "nme.wc.menu.monitoring.statistics", "nmeMonitoring/statistics");

            // These two handlers serve the nmeInterfaces/... and nmeMonitoring/... paths
            // registered above.
            console.registerPageHandler("nmeInterfaces", new NmeInterfacesPage(engine));
            console.registerPageHandler("nmeMonitoring", new NmeMonitoringPage(engine, persistenceSet));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        // Stops the engine before its reference is cleared.
        engine.stop();
        engine = null;

        // cfgCtx is null when start() failed and already disposed it, so this check skips a second
        // dispose.
        if (cfgCtx != null) {
            cfgCtx.dispose();
        }
        cfgCtx = null;
    }
}
