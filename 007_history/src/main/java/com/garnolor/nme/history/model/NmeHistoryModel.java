/*
 * Builds and holds the history model. For each configured entity it resolves the matching instance
 * or master entity in the data model, wraps it in a history entity that shares one format
 * provider, and registers its tables right away. History entities can then be looked up by core
 * entity, by layer-specific type, or by name. The model also hands out write transactions, plain
 * or security-wrapped read transactions, and purge actions, all over the same persistence layer.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.history.beans.NmeHistoryConfigBean;
import com.garnolor.nme.history.beans.NmeHistoryEntityBean;
import com.garnolor.nme.history.model.trans.NmeHistoryReadTransaction;
import com.garnolor.nme.history.model.trans.NmeHistorySecuredReadTransaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NmeHistoryModel implements INmeHistoryModel{

    private final INmePersistenceLayer persistenceLayer;
    private final INmeSecurity security;
    private final NmeHistoryFormatProvider formatProvider;
    /**
     * Keeps configuration order for getEntities; a core entity configured twice keeps its first
     * position but takes the later history entity.
     */
    private final Map<INmeEntityBase,INmeHistoryEntityEx> entities=new LinkedHashMap<INmeEntityBase,INmeHistoryEntityEx>();
    private final Map<INmeInstanceEntity,INmeHistoryInstanceEntity> instanceEntities=new LinkedHashMap<INmeInstanceEntity,INmeHistoryInstanceEntity>();
    private final Map<INmeMasterEntity,INmeHistoryMasterEntity> masterEntities=new LinkedHashMap<INmeMasterEntity,INmeHistoryMasterEntity>();
    /**
     * Filled only after every entity is built; if two history entities share a name, the later one
     * replaces the earlier.
     */
    private final Map<String,INmeHistoryEntityEx> entitiesByName=new HashMap<String,INmeHistoryEntityEx>();
    
    public NmeHistoryModel(INmePersistenceLayer persistenceLayer,INmeDataModel model,INmeSecurity security,NmeHistoryConfigBean modelConfigBean,INmeConfigContext ctx) throws NmeException{
        this.persistenceLayer=persistenceLayer;
        this.security=security;
        // A single format provider is shared by every history entity, so all blob formats are
        // registered through it.
        formatProvider=new NmeHistoryFormatProvider(persistenceLayer, ctx);
        for (NmeHistoryEntityBean entity:modelConfigBean.getModel().getEntities()){
            NmeConfigUtil.assertNotEmpty(entity.getName(), "Missing name of entity", ctx);
            // The layer is required and must be exactly instance or master; any other value fails
            // with the error below.
            NmeConfigUtil.assertNotEmpty(entity.getLayer(), MessageFormat.format("Entity {0} is missing layer",entity.getName()), ctx);
            INmeHistoryEntityEx he=null;
            if(entity.getLayer().equals("instance")){
                INmeInstanceEntity nmeType = model.getInstanceLayer().getEntity(entity.getName());
                if(nmeType==null){
                    throw new NmeConfigException(ctx, MessageFormat.format("Cannot find instance entity {0}",entity.getName()));
                }
                he=new NmeHistoryInstanceEntity(formatProvider,entity, nmeType, ctx);
                entities.put(nmeType, he);
                instanceEntities.put(nmeType, (INmeHistoryInstanceEntity) he);
            }else if(entity.getLayer().equals("master")){
                // Master entities are resolved in two steps, the view first and then the entity
                // within that view, and each step fails with its own configuration error.
                INmeMasterView mv = model.getMasterModel().getMasterView(entity.getMasterView());
                if(mv==null){
                    throw new NmeConfigException(ctx, MessageFormat.format("Cannot find masterView {0}",entity.getMasterView()));
                }
                INmeMasterEntity nmeType = mv.getEntity(entity.getName());
                if(nmeType==null){
                    throw new NmeConfigException(ctx, MessageFormat.format("Cannot find master entity {0} on masterView {1}",entity.getName(),entity.getMasterView()));
                }
                he=new NmeHistoryMasterEntity(formatProvider,entity, nmeType, ctx);
                entities.put(nmeType, he);
                masterEntities.put(nmeType, (INmeHistoryMasterEntity) he);
                
            }else{
                throw new NmeConfigException(ctx, MessageFormat.format("Layer must be {0} or {1} but entity {2} has {3}","instance","master",entity.getName(),entity.getLayer()));
            }
            // Tables are registered as soon as each entity is built, before the next config entry
            // is read, so a later config error can leave earlier tables already registered.
            he.initPersistence(persistenceLayer);
        }
        // The name index is built from entities.values(), so replacements made there for duplicate
        // core entities are already applied.
        for (INmeHistoryEntityEx he:entities.values()){
            entitiesByName.put(he.getName(),he);
        }
    }
    
    @Override
    public List<INmeHistoryEntity> getEntities() {
        // Returns a fresh copy in configuration order; changing it does not affect the model.
        return new ArrayList<INmeHistoryEntity>(entities.values());
    }

    @Override
    public INmeHistoryEntityEx getHistoryEntity(INmeEntityBase nmeEntity) {
        return entities.get(nmeEntity);
    }

    @Override
    public INmeHistoryInstanceEntity getHistoryEntity(INmeInstanceEntity nmeEntity) {
        return instanceEntities.get(nmeEntity);
    }

    @Override
    public INmeHistoryMasterEntity getHistoryEntity(INmeMasterEntity nmeEntity) {
        return masterEntities.get(nmeEntity);
    }

    @Override
    public INmeHistoryEntityEx getHistoryEntity(String name) {
        return entitiesByName.get(name);
    }

    @Override
    public INmePersistentTransaction createWriteTransaction() throws NmeException {
        // Writes get a raw persistence transaction created with the flag false; the read paths
        // below pass true and wrap the result.
        return persistenceLayer.createTransaction(false);
    }

    @Override
    public INmeHistoryReadTransaction createReadTransaction() throws NmeException {
        return new NmeHistoryReadTransaction(this,persistenceLayer.createTransaction(true));
    }

    @Override
    public INmeHistoryReadTransaction createReadTransaction(INmeServiceRequestInfo requestInfo)throws NmeException {
        // The secured variant builds the same plain read transaction and wraps it with the
        // security service and the caller's request info.
        INmeHistoryReadTransaction roTran=new NmeHistoryReadTransaction(this,persistenceLayer.createTransaction(true));
        return new NmeHistorySecuredReadTransaction(roTran,security,requestInfo);
    }
    
    public INmeHistoryModel.INmeHistoryPurgeAction createPurge(){
        // Each call creates a new purge action bound to this model and its persistence layer.
        return new NmeHistoryPurgeAction(persistenceLayer, this);
    }

}
