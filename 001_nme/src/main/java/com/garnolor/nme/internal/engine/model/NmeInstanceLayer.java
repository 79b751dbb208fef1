/*
 * Builds and holds the instance layer of the model: instance entities, the match-proposal entities
 * they expose, and source systems, each kept in a map whose keys ignore case. The constructor runs
 * in a fixed order. Entities are loaded first, then an origin registry is built over all of them,
 * then source systems that need that registry are created, then relationships are resolved across
 * the full entity map, and last each entity resolves override columns and computed content.
 * Persistence is set up in a separate later call to initPersistence. The getters return read-only
 * views of the maps.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.internal.engine.model.beans.InstanceEntityBean;
import com.garnolor.nme.internal.engine.model.beans.ModelBean;
import com.garnolor.nme.internal.engine.model.beans.SourceSystemBean;

import java.util.Collection;
import java.util.Collections;

public class NmeInstanceLayer implements INmeInstanceModel {
    private final CaseInsensitiveKeyMap<NmeInstanceEntity> entities = new CaseInsensitiveKeyMap<>();
    /**
     * Filled as a side effect of loading entities; a later proposal entity with the same name
     * replaces the earlier one without error, unlike entities and systems, which reject
     * duplicates.
     */
    private final CaseInsensitiveKeyMap<INmeMatchProposalEntity> mpEntities = new CaseInsensitiveKeyMap<>();

    private final CaseInsensitiveKeyMap<NmeSourceSystem> systems = new CaseInsensitiveKeyMap<>();

    private final NmeOriginRegistry originRegistry;

    public NmeInstanceLayer(ModelBean.InstanceLayer bean, INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
        for (InstanceEntityBean instBean : bean.getEntities()) {
            NmeInstanceEntity entity = new NmeInstanceEntity(instBean, ctx);
            // Keys ignore case, so 'Party' and 'PARTY' count as one name and the second is
            // rejected.
            Object old = this.entities.put(entity.getName(), entity);

            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate instance entity: '" + entity.getName() + "'");
            }

            for (INmeMatchingOperation.INmeMatchingColumns mc : entity.getMatchings()) {
                // An entity may return null for a matching, in which case nothing is registered.
                INmeMatchProposalEntity mpEntity = entity.getMatchProposalEntity(mc);

                if (mpEntity != null) {
                    this.mpEntities.put(mpEntity.getName(), mpEntity);
                }
            }
        }

        // Built only after every entity is loaded, because the registry is given the whole entity
        // map.
        this.originRegistry = new NmeOriginRegistry(this.entities, ctx);

        for (SourceSystemBean sysBean : bean.getSourceSystems()) {
            NmeSourceSystem system = new NmeSourceSystem(sysBean, this.originRegistry, ctx);

            Object old = this.systems.put(system.getName(), system);
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate source system: '" + system.getName() + "'");
            }
        }
        // Resolved in a second pass so an entity can refer to any other entity whatever the load
        // order; the layer itself is passed as the model.
        for (NmeInstanceEntity instType : this.entities.values()) {
            instType.resolveRelationships(this.entities, this, ctx);
        }

        // Runs only after all relationships are resolved; within each entity, override columns
        // come before computed content.
        for (NmeInstanceEntity instType : this.entities.values()) {
            instType.resolveOverrideColumns();
            instType.resolveComputedContent(ctx);
        }
    }

    /**
     * Meant to be called after construction; delegates to each entity in map iteration order.
     */
    public void initPersistence(INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
        for (NmeInstanceEntity instType : this.entities.values()) {
            instType.initializePersistence(persistence, ctx);
        }
    }

    @Override
    public NmeInstanceEntity getEntity(String name) {
        return this.entities.get(name);
    }

    @Override
    public Collection<INmeInstanceEntity> getEntities() {
        return Collections.unmodifiableCollection(this.entities.values());
    }

    @Override
    public Collection<INmeMatchProposalEntity> getMatchProposalEntities() {
        return Collections.unmodifiableCollection(this.mpEntities.values());
    }

    @Override
    public INmeMatchProposalEntity getMatchProposalEntity(String name) {
        return this.mpEntities.get(name);
    }

    @Override
    public Collection<INmeSourceSystem> getSourceSystems() {
        return Collections.unmodifiableCollection(this.systems.values());
    }

    @Override
    public INmeSourceSystem getSourceSystemByName(String name) {
        return this.systems.get(name);
    }
}
