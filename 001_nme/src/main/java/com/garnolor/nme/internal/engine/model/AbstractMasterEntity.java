/*
 * Holds the configuration of one master entity in a view: its columns, relationships and external
 * relationships, each keyed by name without regard to case. Construction sets the name and entity
 * id. resolveRelationships then turns each relationship bean into a forward relationship on this
 * child and a reverse one on the parent entity, so it needs the full name-to-entity map of the
 * view. Subclasses supply accessors, persistence and the remaining resolution steps. Duplicate
 * names of any kind are rejected as they are added.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterExternalRelationship;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.CrossSystemRelationship;
import com.garnolor.nme.engine.model.INmeRelationshipTypeConfig;
import com.garnolor.nme.engine.model.SameSystemRelationship;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;
import com.garnolor.nme.internal.engine.model.trans.NmeOnlineTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchMasterAccessorBase;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeExtRecordHolder;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.NmePrivateBatchTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMasterEntity implements INmeMasterEntity {

    protected final String name;
    private final NmeEntityId entityId;
    private final CaseInsensitiveKeyMap<INmeMasterColumn> columns = new CaseInsensitiveKeyMap<>();
    private final NmeMasterView view;
    private final AbstractMasterEntityBean bean;
    private final CaseInsensitiveKeyMap<INmeMasterRelationship> relationships = new CaseInsensitiveKeyMap<>();
    /**
     * Child key columns of relationships where this entity is the child and the parent key is the
     * id column. The getter returns this list itself.
     */
    private final Collection<String> foreignKeyColumnsToIds = new ArrayList<>();
    private final CaseInsensitiveKeyMap<INmeMasterExternalRelationship> externalRelationship = new CaseInsensitiveKeyMap<>();
    private final List<INmeMasterColumn> restartColumns = new ArrayList<>();

    /**
     * Stays null until resolveRelatedAuthoredEntities runs.
     */
    private INmeRelatedRecordResolver relatedRecordResolver;

    protected AbstractMasterEntity(AbstractMasterEntityBean bean, NmeMasterView view, INmeConfigContext ctx)
            throws NmeConfigException {
        this.bean = bean;
        this.view = view;

        // The name is checked before the entity id is built from it. The id combines the name, the
        // fixed kind "master" and the view's name, so the view must be non-null here.
        NmeConfigUtil.assertNotNull(bean.getName(), "missing master entity name", ctx);
        name = bean.getName();

        entityId = NmeEntityId.create(name, "master", view.getName());
    }

    public void resolveRelationships(Map<String, AbstractMasterEntity> typeMap, INmeInstanceModel instanceModel,
            INmeConfigContext ctx) throws NmeConfigException {
        // Entities with consolidation register themselves with their corresponding instance entity
        // before any relationships are built.
        if (getMasterType().hasConsolidation()) {
            getConsolidation().getCorrespondingInstanceEntity().addMasterEntity(this);
        }

        // Each bean adds two relationships. For example, a bean named owner with no reverse name
        // adds owner to this entity and owner_rev to the parent. A name already used on either
        // entity raises NmeConfigException.
        for (AbstractMasterEntityBean.MasterRelationshipBean relBean : bean.getRelationships()) {
            NmeConfigUtil.assertNotNull(relBean.getParentEntity(), "parent entity must be present on relationship "
                    + relBean.getName(), ctx);
            NmeConfigUtil.assertNotNull(relBean.getParentColumn(), "parent column must be present on relationship "
                    + relBean.getName(), ctx);
            NmeConfigUtil.assertNotNull(relBean.getForeignKeyColumn(),
                    "foreign key column must be present on relationship " + relBean.getName(), ctx);

            // Parent lookup uses the plain map from the caller, so the bean's parent name must
            // match its key in that map exactly.
            AbstractMasterEntity parentEntity = typeMap.get(relBean.getParentEntity());
            NmeConfigUtil.assertNotNull(parentEntity,
                    "Parent entity '" + relBean.getParentEntity() + "' not found on relationship", ctx);

            addRelationship(makeRelationship(relBean.getName(), relBean, parentEntity, this, false, instanceModel,
                    ctx), ctx);

            String revName = relBean.getReverseName();
            if (revName == null) {
                revName = relBean.getName() + "_rev";
            }

            // The reverse side is built by the parent and marked backward, but keeps the same
            // parent and child roles as the forward one.
            parentEntity.addRelationship(
                    parentEntity.makeRelationship(revName, relBean, parentEntity, this, true, instanceModel, ctx), ctx);
        }
    }

    public void resolveRelatedAuthoredEntities() {
        relatedRecordResolver = new NmeRelatedRecordResolver(this);
    }

    @Override
    public INmeRelatedRecordResolver getRelatedRecordResolver() {
        return relatedRecordResolver;
    }

    private NmeMasterRelationship makeRelationship(String name, AbstractMasterEntityBean.MasterRelationshipBean relBean,
            AbstractMasterEntity parentEntity, AbstractMasterEntity childEntity, boolean backward,
            INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException {
        // With no explicit type, SameSystemRelationship is used only when neither end is an
        // NmePersistentMasterEntity; otherwise CrossSystemRelationship is used.
        INmeRelationshipTypeConfig typeConfig = relBean.getType();
        if (typeConfig == null) {
            if (!(parentEntity instanceof NmePersistentMasterEntity)
                    && !(childEntity instanceof NmePersistentMasterEntity)) {
                typeConfig = new SameSystemRelationship();
            } else {
                typeConfig = new CrossSystemRelationship();
            }
        }
        return new NmeMasterRelationship(name, relBean, parentEntity, childEntity, backward,
                typeConfig.createMasterHandler(parentEntity, childEntity, instanceModel, ctx), ctx);
    }

    private void addRelationship(INmeMasterRelationship rel, INmeConfigContext ctx) throws NmeConfigException {
        // put runs before the duplicate check, so when it throws, the map already holds the new
        // relationship.
        Object old = relationships.put(rel.getName(), rel);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate relationship '" + rel.getName() + "' on "
                    + getView().getName() + "." + getName());
        }

        // Compares the key name to id with case-sensitive equals. On the reverse side, added to
        // the parent, the child is usually another entity, so that side is skipped unless the
        // relationship points back to the same entity.
        if (rel.getParentKeyColumn().equals("id") && rel.getChild() == this) {
            foreignKeyColumnsToIds.add(rel.getChildKeyColumn());
        }
    }

    public void addExternalRelationship(INmeMasterExternalRelationship rel, INmeConfigContext ctx)
            throws NmeConfigException {
        Object old = externalRelationship.put(rel.getName(), rel);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate relationship '" + rel.getName() + "' on "
                    + getView().getName() + "." + getName());
        }
    }

    public abstract INmeMasterAccessor createMasterAccessor(NmeOnlineTransaction transaction) throws NmeException;

    public abstract INmeBatchMasterAccessorBase createBatchMasterAccessor(NmeBatchTransaction transaction,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator coordinator) throws NmeException;

    public abstract INmeBatchMasterAccessorBase createPrivateBatchMasterAccessor(NmePrivateBatchTransaction transaction,
            INmeExtRecordHolder<INmeBatchMasterRecord> holder,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator coordinator) throws NmeException;

    public abstract void initializePersistence(INmePersistenceLayer persistenceLayer) throws NmeException;

    public abstract INmePersistentTable getBackingTable();

    protected abstract void resolveOverrideColumns();

    protected abstract void resolveMasterMatching(INmeConfigContext ctx) throws NmeException;

    protected abstract void resolveLifeCycle(INmeConfigContext ctx) throws NmeConfigException;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Subclasses call this while building columns. A duplicate is detected without regard to case
     * and raises IllegalStateException, not a config exception.
     */
    protected void addColumn(INmeMasterColumn col) {
        Object old = columns.put(col.getName(), col);
        if (old != null) {
            throw new IllegalStateException("Duplicate column name '" + col.getName() + "' in " + name);
        }
    }

    @Override
    public INmeMasterColumn getColumnByName(String name) {
        return columns.get(name);
    }

    @Override
    public Collection<INmeMasterColumn> getColumns() {
        return columns.values();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public INmeMasterView getView() {
        return view;
    }

    @Override
    public Collection<INmeMasterRelationship> getRelationships() {
        return relationships.values();
    }

    @Override
    public INmeMasterRelationship getRelationshipByName(String name) {
        return relationships.get(name);
    }

    @Override
    public String toString() {
        String viewName;
        // Falls back to ? when no view is set, giving SimpleName(?.name); otherwise
        // SimpleName(view.name).
        if (view == null) {
            viewName = "?";
        } else {
            viewName = getView().getName();
        }
        return TypeUtils.getSimpleClassName(getClass()) + "(" + viewName + "." + getName() + ")";
    }

    @Override
    public NmeEntityId getEntityId() {
        return entityId;
    }

    @Override
    public Collection<String> getForeignKeyColumnsToIds() {
        return foreignKeyColumnsToIds;
    }

    @Override
    public INmeMasterExternalRelationship getExternalRelationshipByName(String name) {
        return externalRelationship.get(name);
    }

    @Override
    public Collection<INmeMasterExternalRelationship> getExternalRelationships() {
        return externalRelationship.values();
    }

    @Override
    public INmePersistentTable getTable() {
        return getBackingTable();
    }

    public Collection<INmeMasterColumn> getRestartColumns() {
        return restartColumns;
    }

    /**
     * Replaces the whole list, looking up each name in the case-insensitive column map. The
     * resulting order follows the iteration order of the given set.
     */
    @Override
    public void setRestartColumns(Set<String> columnNames) {
        restartColumns.clear();
        for (String colName : columnNames) {
            INmeMasterColumn col = columns.get(colName);
            restartColumns.add(col);
        }
    }
}
