/*
 * Describes a dependent entity whose data is split into partitions, each naming an origin id, a
 * central entity and a key column. createProcessor checks only that the entity exists. It passes
 * the whole descriptor, the model, the central entity registry and ctx to the processor, and no
 * partition value is checked in this class.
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
import com.garnolor.nme.internal.engine.batch.load.IEntityDeltaProccessor;
import com.garnolor.nme.internal.engine.batch.load.PartitionedDependentEntityDeltaProcessor;

import java.util.Map;

/**
 * Partitioned dependent entity delta processing definition.
 *
 * @see PartitionedDependentEntityDeltaProcessor
 */
public class PartitionedDependentEntity extends AbstractEntity {

    /**
     * Starts as an empty array, so a descriptor configured without partitions returns a
     * zero-length array rather than null. setPartitions can still store null.
     */
    private Partition[] partitions = new Partition[0];

    @Override
    public IEntityDeltaProccessor createProcessor(
            final INmeInstanceModel model,
            final INmeConfigContext ctx,
            final INmeSourceSystem sourceSystem,
            final Map<String, CentralEntity> centralEntities,
            final NmeColumnSelector ignoredCols,
            final SourceDeletionStrategy deletionStrategy) throws NmeConfigException {
        // The lookup uses the name set through AbstractEntity.setName.
        final INmeInstanceEntity entity = model.getEntity(getName());
        NmeConfigUtil.assertNotNull(entity, "Entity '" + getName() + "' does not exist on instance level", ctx);
        // Unlike DependentEntity, no key column or central entity is validated here. This
        // descriptor itself goes to the processor, together with centralEntities and ctx.
        return new PartitionedDependentEntityDeltaProcessor(entity, this, model, centralEntities, sourceSystem, ctx, ignoredCols, deletionStrategy, this.getColumns(entity, ctx));
    }

    public Partition[] getPartitions() {
        return partitions;
    }

    public void setPartitions(final Partition[] partitions) {
        this.partitions = partitions;
    }

    /**
     * One partition entry whose fields are plain strings set by configuration. None of them is
     * validated in this class.
     */
    public static class Partition {

        private String originId;
        private String centralEntity;
        private String keyColumn;

        public String getOriginId() {
            return originId;
        }

        public void setOriginId(String originId) {
            this.originId = originId;
        }

        public String getCentralEntity() {
            return centralEntity;
        }

        public void setCentralEntity(String centralEntity) {
            this.centralEntity = centralEntity;
        }

        public String getKeyColumn() {
            return keyColumn;
        }

        public void setKeyColumn(String keyColumn) {
            this.keyColumn = keyColumn;
        }

    }
}
