/*
 * Models a master entity of external type that belongs to a master view. It holds the entity's
 * columns and external relationships, both keyed by name without regard to case. For each external
 * relationship it also registers a mirrored relationship on the parent entity. Consolidation,
 * lifecycle, authoring, override, table, foreign-key, related-record and relationship-by-name
 * methods throw UnsupportedOperationException. The relationship, consolidation-action and
 * override-column collections are always empty.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterExternalRelationship;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.PersistentMasterEntity;
import com.garnolor.nme.engine.model.external.ExternalMasterEntity;
import com.garnolor.nme.engine.model.external.ExternalRelationshipConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Implementation of entity which is {@link MasterEntityType#EXTERNAL}.
 */
public class NmeExternalMasterEntity implements INmeMasterEntity {
    private final INmeMasterView nmeMasterView;
    private final NmeEntityId nmeEntityId;
    private final String name;
    /**
     * Keys ignore case; a name that collides with an existing column throws in the constructor.
     */
    private final CaseInsensitiveKeyMap<INmeMasterColumn> columns = new CaseInsensitiveKeyMap<>();
    /**
     * Only the relationships that come from this entity's own configuration; the mirrored copies
     * live on the parent entities.
     */
    private final CaseInsensitiveKeyMap<INmeMasterExternalRelationship> externalRelationship = new CaseInsensitiveKeyMap<>();

    /**
     * Columns are read before relationships. The entities map must already hold the parent entity
     * named by each relationship, because that parent is called to take the mirrored relationship
     * and cannot be null.
     */
    NmeExternalMasterEntity(ExternalMasterEntity bean, INmeMasterView view, INmeDataModel dataModel, INmeConfigContext ctx, CaseInsensitiveKeyMap<AbstractMasterEntity> entities) throws NmeConfigException {
        this.nmeMasterView = view;
        this.name = bean.getName();
        // The id has type "master" and is qualified by the view name, so entities with the same
        // name in different views get distinct ids.
        this.nmeEntityId = NmeEntityId.create(name, "master", view.getName());
        for (PersistentMasterEntity.MasterColumnBean col : bean.getColumns()) {
            // A missing column name is rejected before it is used as a map key.
            NmeConfigUtil.assertNotNull(col.getName(), "column name is missing on a master type " + getName(), ctx);
            NmeMasterColumn mcl = new NmeMasterColumn(col, ctx, false);
            Object old = columns.put(col.getName(), mcl);
            if (old != null) {
                // Duplicate column names throw IllegalStateException rather than a configuration
                // exception.
                throw new IllegalStateException("Duplicate column name '" + col.getName() + "' in " + name);
            }
        }
        for (ExternalRelationshipConfig rel : bean.getRelationships()) {
            AbstractMasterEntity abstractMasterType = entities.get(rel.getParentEntity());
            // Two separate relationship objects are built from the same config: this one, with
            // false, stays here, and a second one, with true, is given to the parent.
            NmeMasterExternalRelationship relationship = new NmeMasterExternalRelationship(rel, this, abstractMasterType, dataModel, false, ctx);
            Object old = externalRelationship.put(relationship.getName(), relationship);
            // A repeated relationship name, compared without case, throws before the parent
            // receives anything for it.
            if (old != null) {
                throw new IllegalStateException("Duplicate column name '" + relationship.getName() + "' in " + name);
            }
            // Changes the parent entity, so building this entity also adds relationships to
            // entities that already exist in the map.
            abstractMasterType.addExternalRelationship(new NmeMasterExternalRelationship(rel, this, abstractMasterType, dataModel, true, ctx), ctx);
        }


    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public INmeMasterColumn getColumnByName(String name) {
        return columns.get(name);
    }

    @Override
    public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<INmeMasterColumn> getColumns() {
        // Returned as the map's values collection, with no read-only wrapper around it.
        return columns.values();
    }

    @Override
    public INmeMasterView getView() {
        return nmeMasterView;
    }

    @Override
    public Collection<INmeMasterRelationship> getRelationships() {
        return Collections.emptyList();
    }

    @Override
    public void setRestartColumns(Set<String> columnNames) {
    }

    @Override
    public INmeRelatedRecordResolver getRelatedRecordResolver() {
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    public INmeMasterRelationship getRelationshipByName(String name) {
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    public EntityUsageType getEntityUsage() {
        return EntityUsageType.DATA_ENTITY;
    }

    @Override
    public NmeEntityId getEntityId() {
        return nmeEntityId;
    }

    @Override
    public Collection<INmeConsolidationAction> getConsolidationActions() {
        return Collections.emptyList();
    }

    @Override
    public INmeConsolidationAction getValidateAction() {
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    public INmePersistentTable getTable() {
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    public Collection<NmeOverrideColumn> getOverrideColumns() {
        return Collections.emptyList();
    }

    @Override
    public NmeOverrideColumn getOverrideColumnByName(String name) {
        // Null for every name, which matches the empty getOverrideColumns.
        return null;
    }


    @Override
    public boolean isColumnDirectlyOverrideable(String name) {
        // False for every column, because this entity supports no overrides.
        return false;
    }

    @Override
    public Collection<String> getForeignKeyColumnsToIds() {
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    public INmeMasterExternalRelationship getExternalRelationshipByName(String name) {
        // The lookup ignores case and covers only the relationships held locally.
        return externalRelationship.get(name);
    }

    @Override
    public Collection<INmeMasterExternalRelationship> getExternalRelationships() {
        return externalRelationship.values();
    }

    @Override
    public MasterEntityType getMasterType() {
        // Fixed for every instance of this class.
        return MasterEntityType.EXTERNAL;
    }

    @Override
    public INmeMasterLifeCycleConfig.INmeMasterLifeCycle getLifeCycle() {
        throw new UnsupportedOperationException("external master type does not lifeCycle");
    }

    @Override
    public INmeMasterEntity.INmeMasterConsolidation getConsolidation() {
        throw new UnsupportedOperationException("External master does not support consolidation.");
    }

    @Override
    public INmeMasterEntity.INmeMasterAuthoring getAuthoring() {
        throw new UnsupportedOperationException("External master does not support authoring.");
    }

    @Override
    public INmeOverridableEntity.INmeOverridable getOverridable() {
        throw new UnsupportedOperationException("External master does not support overrides.");
    }

    @Override
    public INmePersistentTable getOverrideTable() {
        throw new UnsupportedOperationException("External master does not support overrides.");
    }
}
