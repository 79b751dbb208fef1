package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.internal.engine.batch.load.FullLoadBatchProc;

/**
 * <p>Description of batch operation performing full loads.</p>
 */
public class FullLoadBatchOperation extends BatchLoadConfigBase {

    /** Name of the source system providing the data */
    private String sourceSystem;
    /** List of the entities to import */
    private EntityEntry[] importedEntities = new EntityEntry[0];
    /** If true, all the entities in the data source are imported, regardless of what is indicated in {@link #importedEntities} */
    private boolean importAllEntities;

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Only the common fields are checked; an empty entity list with the import-all flag off is
        // allowed here.
        validateCommonFields(model, ctx);
        return new FullLoadBatchProc(this, model, ctx);
    }

    /**
     * <p>Getter for the field <code>sourceSystem</code>.</p>
     *
     * @return Source System
     */
    public String getSourceSystem() {
        return sourceSystem;
    }

    /**
     * <p>Setter for the field <code>sourceSystem</code>.</p>
     *
     * @param sourceSystem Source System
     */
    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    /**
     * <p>Getter for the field <code>importedEntities</code>.</p>
     *
     * @return Imported entities
     */
    public EntityEntry[] getImportedEntities() {
        return importedEntities;
    }

    /**
     * <p>Setter for the field <code>importedEntities</code>.</p>
     *
     * @param importedEntities Imported Entities
     */
    public void setImportedEntities(EntityEntry[] importedEntities) {
        // Null becomes an empty array, so an unset list means no listed entities, not an error.
        if (importedEntities == null) {
            importedEntities = new EntityEntry[0];
        }
        this.importedEntities = importedEntities;
    }

    /**
     * <p>Getter for the field <code>importAllEntities</code>.</p>
     *
     * @return True if all entities are imported
     */
    public boolean isImportAllEntities() {
        return importAllEntities;
    }

    /**
     * Setter for the field <code>importAllEntities</code>.
     *
     * @param importAllEntities True if all entities are imported
     */
    public void setImportAllEntities(boolean importAllEntities) {
        this.importAllEntities = importAllEntities;
    }
}
