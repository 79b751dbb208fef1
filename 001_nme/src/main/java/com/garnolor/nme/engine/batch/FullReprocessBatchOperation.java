package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.load.FullReprocessBatchProc;

/**
 * <p>Batch operation that reprocesses data that were already imported.</p>
 */
public class FullReprocessBatchOperation implements INmeBatchLoadProcessorConfig {

    /** Name of the batch operation */
    private String name;
    /** List of the entities that must be reprocessed */
    private EntityEntry[] processedEntities = new EntityEntry[0];
    /** If true, all entities are processed, regardless of what indicated in {@link #processedEntities} */
    private boolean processAllEntities;
    /** When set to <code>true</code> the processing is performed without loading required entities from the persistence layer. */
    private Boolean ignorePersistence;
    /** If set to true, metadata columns are populated using the information contained in the database. */
    private boolean preserveMetadataColumns = false;

    /** If set to <code>true</code>, all matching processing will be re-run on every instance which is involved in processing. */
    private boolean rematchAll = false;

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Unlike the load operations, nothing is validated here, so a missing name reaches the
        // processor unchecked.
        return new FullReprocessBatchProc(this, model, ctx);
    }

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Setter for the field <code>name</code>.</p>
     *
     * @param name Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>Getter for the field <code>processedEntities</code>.</p>
     *
     * @return Processed Entities
     */
    public EntityEntry[] getProcessedEntities() {
        return processedEntities;
    }

    /**
     * <p>Setter for the field <code>processedEntities</code>.</p>
     *
     * @param importedEntities Processed entities
     */
    public void setProcessedEntities(EntityEntry[] importedEntities) {
        // Null becomes an empty array; the parameter keeps its name from the load operations, but
        // it sets the processed entities.
        if (importedEntities == null) {
            importedEntities = new EntityEntry[0];
        }
        this.processedEntities = importedEntities;
    }

    /**
     * <p>Getter for the field <code>processAllEntities</code>.</p>
     *
     * @return Process All Entities
     */
    public boolean isProcessAllEntities() {
        return processAllEntities;
    }

    /**
     * <p>Setter for the field <code>processAllEntities</code>.</p>
     *
     * @param processAllEntities Process All Entities
     */
    public void setProcessAllEntities(boolean processAllEntities) {
        this.processAllEntities = processAllEntities;
    }

    /**
     * <p>Getter for the field <code>ignorePersistence</code>.</p>
     *
     * @return Ignore Persistence
     */
    public Boolean getIgnorePersistence() {
        // The boxed type lets "not set" (null) differ from an explicit false; how null is read is
        // up to the processor.
        return ignorePersistence;
    }

    /**
     * <p>Setter for the field <code>ignorePersistence</code>.</p>
     *
     * @param ignorePersistence Ignore Persistence
     */
    public void setIgnorePersistence(Boolean ignorePersistence) {
        this.ignorePersistence = ignorePersistence;
    }

    /**
     * <p>Getter for the field <code>preserveMetadataColumns</code>.</p>
     *
     * @return Preserve Metadata Columns
     */
    public boolean isPreserveMetadataColumns() {
        // Defaults to false.
        return preserveMetadataColumns;
    }

    /**
     * <p>Setter for the field <code>preserveMetadataColumns</code>.</p>
     *
     * @param preserveMetadataColumns Preserve Metadata Columns
     */
    public void setPreserveMetadataColumns(boolean preserveMetadataColumns) {
        this.preserveMetadataColumns = preserveMetadataColumns;
    }

    /**
     * <p>Getter for the field <code>rematchAll</code>.</p>
     *
     * @return Rematch All
     */
    public boolean isRematchAll() {
        // Defaults to false, so rematching stays limited unless enabled.
        return rematchAll;
    }

    /**
     * <p>Setter for the field <code>rematchAll</code>.</p>
     *
     * @param rematchAll Rematch All
     */
    public void setRematchAll(boolean rematchAll) {
        this.rematchAll = rematchAll;
    }
}
