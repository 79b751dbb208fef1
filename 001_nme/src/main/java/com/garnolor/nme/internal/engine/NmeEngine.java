/*
 * Builds the engine from a config file and wires its parts together. The constructor reads and
 * checks a ConfigBean, then creates health monitoring, the parallel strategy, security, the single
 * persistence layer, the executor and the models, and passes these shared objects into the batch,
 * stream, service, purge and draft parts. Construction only creates objects. init() must be called
 * afterwards to start the parts in dependency order, and stop() shuts them down. Extra persistence
 * layers can be added through registerPersistenceLayer before startup.
 */
package com.garnolor.nme.internal.engine;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.drafts.INmeDraftService;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.persistence.INmePersistenceSet;
import com.garnolor.nme.core.plugin.INmePluginFactory;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.stream.INmeStreamInterface;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.monitoring.health.NmeHealth;
import com.garnolor.nme.engine.security.INmeSecurityEx;
import com.garnolor.nme.engine.security.NmeNoSecurity;
import com.garnolor.nme.engine.security.NmeSecurity;
import com.garnolor.nme.internal.engine.batch.NmeBatchInterface;
import com.garnolor.nme.internal.engine.drafts.NmeDraftService;
import com.garnolor.nme.internal.engine.exec.NmeExecutor;
import com.garnolor.nme.internal.engine.exec.NmeLoggingListener;
import com.garnolor.nme.internal.engine.exec.NmeReadWriteModeSwitcher;
import com.garnolor.nme.internal.engine.exec.parallel.NmeExclusiveBatchParallelStrategy;
import com.garnolor.nme.internal.engine.exec.parallel.NmeFullParallelStrategy;
import com.garnolor.nme.internal.engine.exec.parallel.NmeNoParallelStrategy;
import com.garnolor.nme.internal.engine.exec.parallel.NmeSingleBatchParallelStrategy;
import com.garnolor.nme.internal.engine.model.NmeModels;
import com.garnolor.nme.internal.engine.model.beans.ConfigBean;
import com.garnolor.nme.internal.engine.model.beans.ExecutorConfigBean;
import com.garnolor.nme.internal.engine.routines.NmePurger;
import com.garnolor.nme.internal.engine.services.NmeServiceEngine;
import com.garnolor.nme.internal.engine.stream.NmeStreamInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class NmeEngine implements INmeEngine {

    /**
     * The one layer built from the config. It is registered as the INmePersistenceService
     * component and becomes the main layer of persistenceSet.
     */
    private final INmePersistenceLayer     persistence;
    private final NmePersistenceSet        persistenceSet;
    private final NmeHealth                health;
    private final INmeParallelStrategy     parallelStrategy;
    private final NmeModels                models;
    private final INmeSecurityEx           security;
    private final NmeExecutor              executor;
    private final NmeReadWriteModeSwitcher readWriteModeSwitcher;
    private final INmeBatchInterface       batchInterface;
    private final NmeStreamInterface       streamInterface;
    private final NmeServiceEngine         serviceEngine;
    private final NmePurger                purger;
    /**
     * Filled by preparePlugins in ascending order. init() and stop() walk it in that same order.
     */
    protected final List<INmePluginFactory.INmePlugin> plugins = new ArrayList<>();
    protected final INmeConfigContext      ctx;
    private final NmeDraftService          draftService;

    public NmeEngine(final INmeConfigContext parentCtx, final String configFile) throws NmeException {
        // Passes a null Spring context on to the full constructor.
        this(parentCtx, configFile, (ApplicationContext) null);
    }

    public NmeEngine(final INmeConfigContext parentCtx, final String configFile, final ApplicationContext springContext) throws NmeException {
        // The config path is resolved through the parent context. The local context created from
        // the file is the one used for all later setup and assertions.
        final File f = parentCtx.resolveFile(configFile);
        this.ctx = parentCtx.createLocalContext(f);
        // Registers this engine as the INmeEngine component service before any part is built.
        this.ctx.registerComponentService(INmeEngine.class, this);
        final ConfigBean cb = NmeConfigUtil.setUpBean(f, new ConfigBean(), this.ctx);

        NmeConfigUtil.assertNotNull(cb.getPersistenceLayers(), "persistenceLayer was not set", this.ctx);
        // Index 0 below is used as the only layer, so this check requires the array to have
        // exactly one entry.
        NmeConfigUtil.assertTrue(cb.getPersistenceLayers().length == 1, "there must be exactly one persistenceLayer", this.ctx);

        // A null file means none is configured. It skips the existence check, and the null is
        // passed on to the service engine.
        if (cb.getServiceDefinitionFile() != null) {
            NmeConfigUtil.assertFileExists(cb.getServiceDefinitionFile(), "ServiceDefinitionFile {0} does not exist", this.ctx);
        }

        if (cb.getBatchLayerDefinitionFile() != null) {
            NmeConfigUtil.assertFileExists(cb.getBatchLayerDefinitionFile(), "BatchLayerDefinitionFile {0} does not exist", this.ctx);
        }

        this.health = new NmeHealth(this.ctx);
        // Created before the executor and the models because both take it. The executor also takes
        // its task locker from it.
        this.parallelStrategy = createParallelStrategy();
        this.security = createSecurity(cb.getSecurityConfigFile(), this.ctx);

        // Registered right away, so every part built after this line can find the persistence
        // service in the context.
        this.persistence = cb.getPersistenceLayers()[0].createLayer(this.ctx);
        this.ctx.registerComponentService(INmePersistenceService.class, this.persistence);
        this.persistenceSet = new NmePersistenceSet(this.persistence);
        this.executor = createExecutor(cb.getTaskExecutorConfigFile(), this.parallelStrategy, this.ctx);
        this.readWriteModeSwitcher = new NmeReadWriteModeSwitcher(this.persistenceSet, this.executor, this.ctx);
        this.models = new NmeModels(cb.getModel().getModels(), this.persistenceSet, this.security, this.parallelStrategy, this.ctx);
        // Plugins receive this engine while batchInterface, streamInterface, serviceEngine, purger
        // and draftService are still unassigned. Their getters return null until the constructor
        // finishes.
        preparePlugins(cb, springContext);
        this.batchInterface = new NmeBatchInterface(cb.getBatchLayerDefinitionFile(), this.models.getDataModel(), this.executor, this.persistence, this.security, this.ctx);
        this.streamInterface = new NmeStreamInterface(cb.getStreamDefinitionFile(), this.models, this.executor, this.security, this.ctx);
        this.serviceEngine = new NmeServiceEngine(cb.getServiceDefinitionFile(), this.executor, this.models, this.security, this.ctx);
        // Built last among the engine parts because it needs both the data model and the batch
        // interface.
        this.purger = new NmePurger(this.models.getDataModel(), this.batchInterface, this.executor);
        this.draftService = new NmeDraftService(this.persistence, cb.isDraftCustomField());
    }

    protected void preparePlugins(final ConfigBean cb, final ApplicationContext springContext) throws NmeException {
        final INmePluginFactory[] pluginFactories = cb.getPlugins();
        // plugins are created in ascending order of their configured order
        Arrays.sort(pluginFactories, (p1, p2) -> p1.getOrder() - p2.getOrder());
        for (final INmePluginFactory pluginFactory : pluginFactories) {
            this.ctx.getLogger().info("Creating " + pluginFactory.getClass().getSimpleName());
            // For factories with orders 5, 1 and 3, the plugins are created as 1, 3, 5.
            this.plugins.add(pluginFactory.createPlugin(this, this.ctx));
        }
    }

    /**
     * Order matters here. Persistence startup runs before plugin init. Security gets the data
     * model, batch interface and service engine before the executor, models, services and streams
     * start.
     */
    public void init() throws NmeException {
        this.readWriteModeSwitcher.init();
        // Notifies both the registered layers and the main layer, so layers should be registered
        // before init runs.
        this.persistenceSet.onStartupComplete();

        for (final INmePluginFactory.INmePlugin plugin : this.plugins) {
            plugin.init();
        }

        this.security.init(this.models.getDataModel(), this.batchInterface, this.serviceEngine);
        this.executor.init(this.persistence);
        this.models.init();
        this.serviceEngine.init();
        this.streamInterface.init();
    }

    public void registerPersistenceLayer(final INmePersistenceLayer persistence) throws NmeConfigException {
        // A second layer with the same storage key but a different instance causes
        // NmeConfigException.
        this.persistenceSet.registerPersistence(persistence, this.ctx);
    }

    private INmeParallelStrategy createParallelStrategy() {
        // Matching ignores case, so "full" selects the full strategy. A null, empty or unknown
        // value falls to the final branch and behaves like NONE.
        final String strategy = NmeRuntimeParameters.PARALLEL_STRATEGY.getValue();
        if ("FULL".equalsIgnoreCase(strategy)) {
            return new NmeFullParallelStrategy();
        } else if ("NONE".equalsIgnoreCase(strategy)) {
            return new NmeNoParallelStrategy();
        } else if ("SINGLE_BATCH".equalsIgnoreCase(strategy)) {
            return new NmeSingleBatchParallelStrategy();
        } else if ("EXCLUSIVE_BATCH".equalsIgnoreCase(strategy)) {
            return new NmeExclusiveBatchParallelStrategy();
        } else {
            return new NmeNoParallelStrategy();
        }
    }

    private INmeSecurityEx createSecurity(final String fileName, final INmeConfigContext ctx) throws NmeConfigException {
        // Without a security config file, NmeNoSecurity is used.
        if (fileName != null) {
            return new NmeSecurity(fileName, ctx);
        }
        return new NmeNoSecurity();
    }

    private NmeExecutor createExecutor(final String fileName, final INmeParallelStrategy parallelStrategy, INmeConfigContext ctx)
            throws NmeConfigException {
        // Without an executor config file, the only listener is the logging listener.
        if (fileName == null) {
            final NmeExecutor executor = new NmeExecutor(parallelStrategy.createTaskLocker(), ctx);
            executor.addListener(new NmeLoggingListener());
            return executor;
        }
        NmeConfigUtil.assertFileExists(fileName, "File {0} does not exist", ctx);

        final File f = ctx.resolveFile(fileName);
        // Reassigns ctx to the executor file's own local context. Both the executor and its bean
        // use that context, not the engine's.
        ctx = ctx.createLocalContext(f);
        final NmeExecutor executor = new NmeExecutor(parallelStrategy.createTaskLocker(), ctx);
        final ExecutorConfigBean bean = NmeConfigUtil.setUpBean(f, new ExecutorConfigBean(), ctx);
        // The logging listener is added first, then the configured listeners in the order the bean
        // returns them.
        executor.addListener(new NmeLoggingListener());
        for (final INmeTaskListener listener : bean.getTaskListeners()) {
            executor.addListener(listener);
        }
        return executor;
    }

    @Override
    public INmeModels getModels() {
        return this.models;
    }

    @Override
    public INmeDataModel getDataModel() {
        return this.models.getDataModel();
    }

    @Override
    public NmePurger getPurger() {
        return this.purger;
    }

    public INmeServiceExecutor getServiceEngine() {
        return this.serviceEngine;
    }

    @Override
    public INmeStreamInterface getStreamInterface() {
        return this.streamInterface;
    }

    @Override
    public INmeBatchInterface getBatchInterface() {
        return this.batchInterface;
    }

    @Override
    public INmeExecutor getTaskExecutor() {
        return this.executor;
    }

    @Override
    public INmeReadWriteModeSwitcher getReadWriteModeSwitcher() {
        return this.readWriteModeSwitcher;
    }

    public INmePersistenceService getPersistenceService() {
        return this.persistence;
    }

    public INmeSecurity getSecurity() {
        return this.security;
    }

    public INmePersistenceSet getPersistenceSet() {
        return this.persistenceSet;
    }

    /**
     * Plugins stop first, in creation order. Persistence stops last, after the models that use it.
     */
    public void stop() {
        for (final INmePluginFactory.INmePlugin plugin : this.plugins) {
            // Any Throwable from a plugin is logged and swallowed, so one failing plugin does not
            // block the other plugins or the rest of the shutdown.
            try {
                plugin.stop();
            } catch (final Throwable t) {
                this.ctx.getLogger().warn("Cannot stop plugin " + plugin.getClass(), t);
            }
        }
        this.health.stop();
        this.serviceEngine.stop();
        this.streamInterface.stop();
        this.models.stop();
        this.persistenceSet.stop();
    }

    public Map<String, Map<String, Object>> getRuntimeParameters() {
        // LinkedHashMap keeps "Runtime Parameters" ahead of "Persistence Parameters" when the
        // result is iterated.
        final Map<String, Map<String, Object>> allParams = new LinkedHashMap<>();
        allParams.put("Runtime Parameters", NmeRuntimeParameters.getAllStaticFieldsValues(NmeRuntimeParameters.class));
        // Only the main layer's parameters are reported. Layers added through
        // registerPersistenceLayer are not included.
        allParams.put("Persistence Parameters", this.persistence.getRuntimeParameters());
        return allParams;
    }

    @Override
    public IDataSource getDataSource() {
        // Comes from the main persistence layer only.
        return persistence.getDataSource();
    }

    @Override
    public INmeDraftService getDraftService() {
        return draftService;
    }

}
