/*
 * Builds the model of one configured dataset from its bean. The columns are kept by name, ignoring
 * case. The same column names and types, together with the SQL source, are registered with the
 * persistence layer as a persistent dataset. The dataset may also link to a detail entity in the
 * instance or master model. The constructor does all the work in a fixed order: columns, then
 * registration, then the detail link, then the id column. Relationship lookups and engine column
 * accessors throw, and the relationship list is always empty.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.api.IMdmEntityId;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDatasetColumn;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.dataset.DatasetLayerBean;
import com.garnolor.nme.shared.MdmEntityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implements {@code INmeDatasetEntity} interface.
 *
 * @see INmeDatasetEntity
 */
public class NmeDatasetEntity implements INmeDatasetEntity {

    private final String name;
    private final NmeEntityId entityId;
    /**
     * Keys ignore case, so columns named "Id" and "ID" collide and addColumn rejects the second
     * one.
     */
    private final CaseInsensitiveKeyMap<NmeDatasetColumn> columns = new CaseInsensitiveKeyMap<>();
    private final INmePersistentDataset dataset;
    /**
     * Empty both when the bean has no detail and when the named detail entity cannot be found in
     * the model; a lookup miss is not reported as an error.
     */
    private final Optional<IMdmEntityId> detailEntity;
    /**
     * Null unless the detail bean names an id column that passed the checks below.
     */
    private final String idColumn;

    public NmeDatasetEntity(DatasetLayerBean.DatasetBean datasetBean, INmeDataModel model, INmePersistenceLayer persistence, Map<String, INmePersistentTable> placeholders, INmeConfigContext ctx) throws NmeException {
        name = datasetBean.getName();
        entityId = NmeEntityId.create(name, "dataset");
        for (DatasetLayerBean.DatasetColumnBean column : datasetBean.getColumns()) {
            // A duplicate column name throws here, so the constructor stops before anything is
            // registered with the persistence layer.
            addColumn(new NmeDatasetColumn(column, ctx), ctx);
        }
        // Persistent columns follow the bean's declared order and carry only name and type;
        // anything else NmeDatasetColumn reads from the bean is not passed on.
        List<INmePersistentColumn> persistenceColumns = Arrays.stream(datasetBean.getColumns())
                .map(c -> new NmePersistentColumnImpl(c.getName(), c.getType()))
                .collect(Collectors.toList());
        // The placeholder map is handed over as a lookup function, so any name the map lacks
        // resolves to null rather than failing at this point.
        dataset = persistence.registerDataset(datasetBean.getName(), persistenceColumns, datasetBean.getSqlSource(), placeholders::get);
        this.detailEntity = computeDetail(datasetBean.getDetail(), model);

        if (datasetBean.getDetail() != null && datasetBean.getDetail().getIdColumn() != null) {
            // The lookup ignores case, but the stored idColumn keeps the spelling from the detail
            // bean, not the column's own spelling.
            NmeDatasetColumn idColumnDef = columns.get(datasetBean.getDetail().getIdColumn());
            NmeConfigUtil.assertNotNull(idColumnDef, "Unknown idColumn " + datasetBean.getDetail().getIdColumn() + " in dataset " + name, ctx);
            // Both LONG_INT and LONG columns pass this check.
            NmeConfigUtil.assertTrue(idColumnDef.getType() == EntityColumnType.LONG_INT || idColumnDef.getType() == EntityColumnType.LONG, "idColumn " + datasetBean.getDetail().getIdColumn() + " in dataset " + name + " is not of type LONG_INT", ctx);
            idColumn = datasetBean.getDetail().getIdColumn();
        } else {
            idColumn = null;
        }
    }

    /**
     * Resolves the detail by its type: INSTANCE looks up the name in the instance layer, and
     * MASTER first finds the master view named by getMasterLayer and then the entity in it. A
     * missing view, a missing entity or any other type yields empty.
     */
    private Optional<IMdmEntityId> computeDetail(DatasetLayerBean.DatasetDetailBean detail, INmeDataModel model) {
        if (detail == null) {
            return Optional.empty();
        }
        if (detail.getType() == MdmEntityType.INSTANCE) {
            INmeInstanceEntity entity = model.getInstanceLayer().getEntity(detail.getName());
            if (entity != null) {
                return Optional.of(entity.getEntityId());
            }
        }
        if (detail.getType() == MdmEntityType.MASTER) {
            INmeMasterView masterView = model.getMasterModel().getMasterView(detail.getMasterLayer());
            if (masterView != null) {
                INmeMasterEntity entity = masterView.getEntity(detail.getName());
                if (entity != null) {
                    return Optional.of(entity.getEntityId());
                }
            }
        }
        return Optional.empty();
    }

    private void addColumn(NmeDatasetColumn column, INmeConfigContext ctx) throws NmeConfigException {
        // The map's put returns the previous mapping, so a non-null result means the name,
        // compared without case, was already taken.
        Object old = columns.put(column.getName(), column);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate column " + column.getName() + " in " + name);
        }
    }

    public INmePersistentDataset getPersistentDataset() {
        return dataset;
    }

    public String getName() {
        return name;
    }

    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public INmeDatasetColumn getColumnByName(String name) {
        return columns.get(name);
    }

    public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
        throw new UnsupportedOperationException();
    }

    public Collection<INmeDatasetColumn> getColumns() {
        // Callers get a read-only view over the map's values and cannot add or remove columns
        // through it.
        return Collections.unmodifiableCollection(columns.values());
    }

    public INmeRelationshipBase getRelationshipByName(String name) {
        throw new UnsupportedOperationException();
    }

    public EntityUsageType getEntityUsage() {
        // Every dataset reports DATA_ENTITY.
        return EntityUsageType.DATA_ENTITY;
    }

    public NmeEntityId getEntityId() {
        return entityId;
    }

    public Collection<? extends INmeRelationshipBase> getRelationships() {
        return Collections.emptyList();
    }

    public Optional<IMdmEntityId> getDetailEntity() {
        return detailEntity;
    }

    @Override
    public String getIdColumn() {
        return idColumn;
    }
}
