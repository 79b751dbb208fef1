/*
 * Creates the history plugin for an engine from three settings supplied through setters: a
 * persistence layer factory, a config file path and a storage directory. The inner implementation
 * reads those outer fields, so the setters must run before createPlugin. Its constructor creates
 * the persistence layer and registers it with the engine. It then loads the history config bean
 * from the resolved file, builds the history model and registers itself as the INmeHistory
 * component service, which is how the batch export providers find the model. Event handling is
 * added to the data model only when the model has entities, and init adds one lookup service per
 * historized entity.
 */
package com.garnolor.nme.history;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.core.plugin.INmePluginFactory;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.history.beans.NmeHistoryConfigBean;
import com.garnolor.nme.history.events.NmeHistoryEventHandler;
import com.garnolor.nme.history.model.NmeHistoryInstanceEntity;
import com.garnolor.nme.history.model.NmeHistoryMasterEntity;
import com.garnolor.nme.history.model.NmeHistoryModel;
import com.garnolor.nme.history.services.GetInstanceHistoryByIdService;
import com.garnolor.nme.history.services.GetMasterHistoryByIdService;

import java.io.File;

public class NmeHistoryPlugin implements INmePluginFactory {

    private INmePersistenceLayerFactory persistenceLayer;
    private String configFile;
    private String storageDirectory;
    

    public INmePersistenceLayerFactory getPersistenceLayer() {
        return persistenceLayer;
    }

    public void setPersistenceLayer(INmePersistenceLayerFactory persistenceLayer) {
        this.persistenceLayer = persistenceLayer;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public String getStorageDirectory() {
        return storageDirectory;
    }

    public void setStorageDirectory(String storageDirectory) {
        this.storageDirectory = storageDirectory;
    }

    public int getOrder() {
        return 100;
    }

    @Override
    public INmePlugin createPlugin(INmeEngine engine, INmeConfigContext context) throws NmeException {
        return new NmeHistoryPluginImpl(engine, context);
    }
    
    
    /**
     * The class is non-static so it can read persistenceLayer, configFile and storageDirectory
     * from the enclosing factory.
     */
    private class NmeHistoryPluginImpl implements INmePlugin, INmeHistory {
        
        private final INmeEngine engine;
        private final INmeConfigContext ctx;
        private final INmePersistenceLayer persistence;
        private final NmeHistoryModel historyModel; 

        public NmeHistoryPluginImpl(INmeEngine engine, INmeConfigContext context) throws NmeException {
            this.engine = engine;
            // The persistence layer is created and registered with the engine before the config
            // file path is checked. An empty or missing configFile therefore fails only after that
            // registration.
            persistence = persistenceLayer.createLayer(context);
            engine.registerPersistenceLayer(persistence);
            NmeConfigUtil.assertNotEmpty(configFile, "configFile is not set", context);
            NmeConfigUtil.assertFileExists(configFile, "File {0} does not exist", context);
            File f = context.resolveFile(configFile);
            // The local context built from the config file is kept in ctx, which is used for bean
            // setup and later for service registration. The original context goes to the history
            // model and to component registration.
            ctx = context.createLocalContext(f);
            NmeHistoryConfigBean configBean = NmeConfigUtil.setUpBean(f, new NmeHistoryConfigBean(), ctx);
            historyModel = new NmeHistoryModel(persistence, engine.getDataModel(), engine.getSecurity(), configBean, context);
            // With zero historized entities, no event handler config is added, so data model
            // events are not routed to history.
            if (historyModel.getEntities().size() > 0) {
                // only add active handler, if there is at least one entity to be saved
                engine.getDataModel().addEventHandler(new NmeHistoryEventHandlerConfig());
            }
            // This registration is what makes getComponentService(INmeHistory.class) return this
            // instance for the batch data source providers.
            context.registerComponentService(INmeHistory.class, this);
        }
        

        @Override
        public void init() throws NmeConfigException {
            INmeServiceExecutor serviceExecutor = engine.getServiceEngine();
            // There is one service per entity. The cast relies on isInstance() agreeing with the
            // entity's concrete class: instance entities get the instance lookup service, and all
            // others are treated as master entities.
            for (INmeHistoryEntity entity : historyModel.getEntities()) {
                INmeService service;
                if (entity.isInstance()) {
                    service = new GetInstanceHistoryByIdService(historyModel, (NmeHistoryInstanceEntity) entity);
                } else {
                    service = new GetMasterHistoryByIdService(historyModel, (NmeHistoryMasterEntity) entity);
                }
                serviceExecutor.addService(service, ctx);
            }
        }

        @Override
        public void stop() {
            // no-op
        }

        @Override
        public INmeHistoryModel getModel() {
            return historyModel;
        }
        
        private class NmeHistoryEventHandlerConfig implements INmeEventHandlerConfig {

            @Override
            public INmeEventHandler initialize(INmeDataModel dataModel, INmeEventHandlerMonitoring monitoring, INmeConfigContext ctx) throws NmeConfigException {
                // storageDirectory is read when the handler is initialized, not when the plugin
                // was created. A later setter change would therefore still be seen here.
                return new NmeHistoryEventHandler(engine, historyModel, storageDirectory, monitoring, ctx);
            }
        }
        
    }
}
