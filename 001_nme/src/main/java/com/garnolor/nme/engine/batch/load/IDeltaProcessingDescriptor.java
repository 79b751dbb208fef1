package com.garnolor.nme.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.load.IEntityDeltaProccessor;

import java.util.Map;

/**
 * Interface for delta processor descriptor classes.
 * <p>
 * The classes describe how source records should be processed. {@link IDeltaProcessingDescriptor}
 * creates a delta processor that is used to process individual source records
 * for the described source instance entity.
 */
public interface IDeltaProcessingDescriptor {
    /**
     * The name identifies the instance entity this definition applies to.
     */
    String getName();
    void setName(String name);
    void setColumns(String[] columns);
    /**
     * The centralEntities map is shared across the calls of one run and is filled as the calls
     * happen. Central definitions add themselves to it, and dependent ones read from it, so the
     * order of the calls matters.
     */
    IEntityDeltaProccessor createProcessor(INmeInstanceModel model, INmeConfigContext ctx, INmeSourceSystem sourceSystem, Map<String, CentralEntity> centralEntities, NmeColumnSelector ignoredCols, SourceDeletionStrategy deletionStrategy) throws NmeConfigException;
}
