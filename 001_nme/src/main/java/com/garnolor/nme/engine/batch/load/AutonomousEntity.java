/*
 * Builds a delta processor for an entity that needs no key column or central entity. It resolves
 * the configured name in the instance model and fails configuration when the name is absent. It
 * then passes the entity, the shared ignored columns, the deletion strategy and the resolved
 * columns to the processor.
 */
package com.garnolor.nme.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.load.AutonomousEntityDeltaProcessor;
import com.garnolor.nme.internal.engine.batch.load.IEntityDeltaProccessor;

import java.util.Map;

/**
 * Autonomous entity delta processing definition.
 */
public class AutonomousEntity extends AbstractEntity {
    public IEntityDeltaProccessor createProcessor(
            final INmeInstanceModel model,
            final INmeConfigContext ctx,
            final INmeSourceSystem sourceSystem,
            final Map<String, CentralEntity> centralEntities,
            final NmeColumnSelector ignoredCols,
            final SourceDeletionStrategy deletionStrategy) throws NmeConfigException {
        // Unlike CentralEntity and DependentEntity, this method neither reads nor adds to
        // centralEntities, so it does not depend on which definitions ran before it.
        final INmeInstanceEntity entity = model.getEntity(this.getName());
        NmeConfigUtil.assertNotNull(entity, "Entity '" + this.getName() + "' does not exist on instance level", ctx);
        return new AutonomousEntityDeltaProcessor(
                entity, model, sourceSystem, ignoredCols, deletionStrategy, this.getColumns(entity, ctx));
    }
}
