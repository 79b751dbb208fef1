/*
 * Validates a central entity definition and builds its delta processor. It also registers itself
 * in the shared centralEntities map, so dependent definitions handled later can find it and check
 * their key column against its key. The checks run in order: the entity exists, a key column is
 * named, and that column exists on the entity. The first failure raises NmeConfigException through
 * ctx.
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
import com.garnolor.nme.internal.engine.batch.load.CentralEntityDeltaProcessor;
import com.garnolor.nme.internal.engine.batch.load.IEntityDeltaProccessor;

import java.util.Map;

/**
 * Central entity delta processing definition.
 */
public class CentralEntity extends AbstractEntity {

    private String keyColumn;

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
        NmeConfigUtil.assertNotNull(keyColumn, "Key column not specified on entity  " + this.getName() + " delta definition", ctx);
        // The processor receives the column's name as the model reports it, not the configured
        // string.
        final INmeInstanceColumn keyColumnInfo = entity.getColumnByName(keyColumn);
        NmeConfigUtil.assertNotNull(keyColumnInfo, "Key column '" + keyColumn + "' does not exist on entity  " + this.getName(), ctx);
        // Registration happens only after all checks pass. It is keyed by the model's entity name,
        // which is the key DependentEntity looks up. A second definition for the same entity
        // replaces the first. It precedes getColumns, so a failing column list still leaves this
        // definition registered.
        centralEntities.put(entity.getName(), this); // register entity so it can be referenced in other entities
        return new CentralEntityDeltaProcessor(entity, keyColumnInfo.getName(), sourceSystem, ignoredCols, deletionStrategy, this.getColumns(entity, ctx));
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(final String keyColumn) {
        this.keyColumn = keyColumn;
    }
}
