/*
 * Builds a named master layer from its configuration bean by creating each master entity and each
 * external master entity, rejecting duplicate or clashing names with a configuration exception. It
 * then runs the internal entities through a fixed series of resolution passes. Both maps then
 * answer lookups by name, and persistence setup for the internal entities is a separate call.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.external.ExternalMasterEntity;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;
import com.garnolor.nme.internal.engine.model.beans.ModelBean;

import java.util.Collection;
import java.util.Collections;

public class NmeMasterView implements INmeMasterView {
	private final String name;
	/**
	 * Internal and external entities are kept in separate maps, so lookups, the resolution passes
	 * and persistence setup over this map never see the external ones.
	 */
	private final CaseInsensitiveKeyMap<AbstractMasterEntity> entities = new CaseInsensitiveKeyMap<>();
	private final CaseInsensitiveKeyMap<NmeExternalMasterEntity> externalEntities = new CaseInsensitiveKeyMap<>();

	public NmeMasterView(ModelBean.MasterLayer bean, INmeDataModel dataModel, INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
		NmeConfigUtil.assertNotNull(bean.getName(), "Missing name of a master layer", ctx);
		// A name needs at least two characters: "ab" passes and "a" fails.
		NmeConfigUtil.assertTrue(bean.getName().length() > 1, "Name of a master layer must be at least 2 letters", ctx);
		name = bean.getName();
		for (AbstractMasterEntityBean entBean : bean.getEntities()) {
			AbstractMasterEntity type = entBean.createType(dataModel.getInstanceLayer(), this, ctx);
			// put hands back any entity already stored under that name, so a non-null result means
			// the configuration names it twice.
			AbstractMasterEntity old = entities.put(type.getName(), type);
			if (old != null) {
				throw new NmeConfigException(ctx, "Duplicate master entity '" + type.getName() + "'");
			}
		}
		for (ExternalMasterEntity externalEntity : bean.getExternalEntities()) {
			// All internal entities are built before this loop, because each external entity is
			// given the internal map when it is constructed.
			NmeExternalMasterEntity type = new NmeExternalMasterEntity(externalEntity, this, dataModel, ctx, entities);
			// Names must be unique across both maps, so a clash with an internal entity is
			// rejected before the external duplicate check.
			if (entities.get(type.getName()) != null) {
				throw new NmeConfigException(ctx, "Same master external entity as master entity'" + type.getName() + "'");
			}
			NmeExternalMasterEntity old = externalEntities.put(type.getName(), type);
			if (old != null) {
				throw new NmeConfigException(ctx, "Duplicate master external entity '" + type.getName() + "'");
			}
		}
		// Each resolution step runs as its own pass over all entities, so a step starts only after
		// every entity has finished the previous one, from relationships through to life cycle.
		for (AbstractMasterEntity type : entities.values()) {
			type.resolveRelationships(entities, dataModel.getInstanceLayer(), ctx);
		}
		for (AbstractMasterEntity type : entities.values()) {
			type.resolveRelatedAuthoredEntities();
		}
		for (AbstractMasterEntity type : entities.values()) {
			type.resolveOverrideColumns();;
		}
		for (AbstractMasterEntity type : entities.values()) {
			type.resolveMasterMatching(ctx);
		}
		for (AbstractMasterEntity type : entities.values()) {
			type.resolveLifeCycle(ctx);
		}
	}

	/**
	 * Only internal entities are handed to the persistence layer here.
	 */
	public void initializePersistence(INmePersistenceLayer persistence) throws NmeException {
		for (AbstractMasterEntity type : entities.values()) {
			type.initializePersistence(persistence);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public INmeMasterEntity getEntity(String name) {
		return entities.get(name);
	}

	@Override
	public Collection<INmeMasterEntity> getEntities() {
		return Collections.unmodifiableCollection(entities.values());
	}

	public Collection<INmeMasterEntity> getExternalEntities() {
		return Collections.unmodifiableCollection(externalEntities.values());
	}

	public INmeMasterEntity getExternalEntity(String name) {
		return externalEntities.get(name);
	}
}
