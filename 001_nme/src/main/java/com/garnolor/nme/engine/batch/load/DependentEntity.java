/*
 * Validates a dependent entity definition against the instance model and the central entities
 * registered so far. It then builds a processor that ties the entity's key column to its central
 * entity. The central definition's createProcessor must already have run, because the lookup only
 * sees entries that CentralEntity.createProcessor has added. The order of the definitions
 * therefore matters.
 */
package com.garnolor.nme.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.load.DependentEntityDeltaProcessor;
import com.garnolor.nme.internal.engine.batch.load.IEntityDeltaProccessor;

import java.util.Map;

/**
 * Dependent entity delta processing definition.
 */
public class DependentEntity extends AbstractEntity {

    private String keyColumn;
    private String centralEntity;

    @Override
    public IEntityDeltaProccessor createProcessor(
            final INmeInstanceModel model,
            final INmeConfigContext ctx,
            final INmeSourceSystem sourceSystem,
            final Map<String, CentralEntity> centralEntities,
            final NmeColumnSelector ignoredCols,
            final SourceDeletionStrategy deletionStrategy) throws NmeConfigException {
        final INmeInstanceEntity entity = model.getEntity(this.getName());
        NmeConfigUtil.assertNotNull(entity, "Entity '" + this.getName() + "' does not exist on instance level", ctx);
        NmeConfigUtil.assertNotNull(keyColumn,"Key column not specified on entity  " + this.getName() + " delta definition", ctx);
        final INmeInstanceColumn keyColumnInfo = entity.getColumnByName(keyColumn);
        NmeConfigUtil.assertNotNull(keyColumnInfo, "Key column '" + keyColumn + "' does not exist on entity  " + this.getName(), ctx);
        // Checks move from the dependent entity outward: first its own entity and key column, then
        // the named central entity in the model, then that entity's registered definition. Each
        // failure raises NmeConfigException through ctx.
        NmeConfigUtil.assertNotNull(centralEntity, "Central entity not specified on entity  " + this.getName() + " delta definition", ctx);
        final INmeInstanceEntity centralEntityType = model.getEntity(centralEntity);
        NmeConfigUtil.assertNotNull(centralEntityType, "Central entity '" + centralEntity + "' specified for " + this.getName() + " does not exist in the model", ctx);
        // Looked up by the model entity's name, matching how CentralEntity registers itself. A
        // configured name therefore meets the registry key on both sides.
        final CentralEntity ce = centralEntities.get(centralEntityType.getName());
        NmeConfigUtil.assertNotNull(
                ce, "Definition of central entity " + centralEntity + "must appear before dependent entity " + this.getName(), ctx);
        // The central key column was checked to exist when its definition registered, so this
        // lookup finds a column. The two types are compared with ==. Example: a central key of one
        // type and a dependent key of another type fail here, even though both columns exist.
        NmeConfigUtil.assertTrue(centralEntityType.getColumnByName(ce.getKeyColumn()).getType() == keyColumnInfo.getType(),
                "Central entity key column " + centralEntity + "." + ce.getKeyColumn()
                        + " and dependent entity key column " + this.getName() + "." + keyColumn  + " do not match", ctx);
        // The processor gets the model's central entity, not the CentralEntity definition, which
        // was needed only for the checks above.
        return new DependentEntityDeltaProcessor(entity, keyColumnInfo.getName(), centralEntityType, sourceSystem, ignoredCols, deletionStrategy, this.getColumns(entity, ctx));
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(final String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(final String centralEntity) {
        this.centralEntity = centralEntity;
    }
}
