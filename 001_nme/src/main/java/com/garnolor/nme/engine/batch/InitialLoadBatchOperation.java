package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.beans.NmeSelectedColumnBean;
import com.garnolor.nme.internal.engine.batch.load.InitialLoadBatchProc;

/**
 * <p>Initial load of values to be imported into plan.</p>
 */
public class InitialLoadBatchOperation implements INmeBatchLoadProcessorConfig {

    /** Identification of the data provider used as source of batch load */
    private INmeBatchLoadDataSourceConfig dataProvider;

    /** Name of the batch operation */
    private String name;

    /** Name of the source system providing the data */
    private String sourceSystem;

    /**
     * <p>Flag indicating use of persistence for current import operation</p>
     */
    private Boolean ignorePersistence;

    /**
     * If this flag is set to true, records are imported in re-match mode.
     */
    private boolean reMatchMode = false;

    /** If set to <code>true</code>, the processing is performed without any search of existing entities.
     *
     * @see #isReMatchMode() */
    private boolean noMatchMode = false;

    /** If set to true, metadata columns are populated using the information contained in the database. */
    private boolean preserveMetadataColumns = false;

    /** If this flag is set to <code>true</code>, ids listed in {@link #preserveColumns} are preserved. */
    private boolean preserveIds = false;

    /** List of preserved columns */
    private NmeSelectedColumnBean[] preserveColumns = new NmeSelectedColumnBean[0];

    /**
     * <p>Getter for the field <code>dataProvider</code>.</p>
     */
    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    /**
     * <p>Setter for the field <code>dataProvider</code>.</p>
     */
    public void setDataProvider(INmeBatchLoadDataSourceConfig dataProvider) {
        this.dataProvider = dataProvider;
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
     * <p>Getter for the field <code>ignorePersistence</code>.</p>
     *
     * @return Ignore Persistence
     */
    public Boolean getIgnorePersistence() {
        // Boxed, so null means not configured, as distinct from an explicit false.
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
     * <p>Getter for the field <code>reMatchMode</code>.</p>
     *
     * @return Re-match Mode
     */
    public boolean isReMatchMode() {
        // Re-match and no-match are separate flags; nothing here stops both being true at once.
        return reMatchMode;
    }

    /**
     * <p>Setter for the field <code>reMatchMode</code>.</p>
     *
     * @param reMatchMode Re-match Mode
     */
    public void setReMatchMode(boolean reMatchMode) {
        this.reMatchMode = reMatchMode;
    }

    /**
     * <p>Getter for the field <code>noMatchMode</code>.</p>
     *
     * @return No-match Mode
     */
    public boolean isNoMatchMode() {
        return noMatchMode;
    }

    /**
     * <p>Setter for the field <code>noMatchMode</code>.</p>
     *
     * @param noMatchMode No-match Mode
     */
    public void setNoMatchMode(boolean noMatchMode) {
        this.noMatchMode = noMatchMode;
    }

    /**
     * <p>Getter for the field <code>preserveMetadataColumns</code>.</p>
     *
     * @return Preserve Metadata Columns
     */
    public boolean isPreserveMetadataColumns() {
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
     * <p>Getter for the field <code>preserveIds</code>.</p>
     *
     * @return Preserve Id
     */
    public boolean isPreserveIds() {
        return preserveIds;
    }

    /**
     * <p>Setter for the field <code>preserveIds</code>.</p>
     *
     * @param preserveIds Preserve Id
     */
    public void setPreserveIds(boolean preserveIds) {
        this.preserveIds = preserveIds;
    }

    /**
     * <p>Getter for the field <code>preserveColumns</code>.</p>
     *
     * @return preserve external id columns
     */
    public NmeSelectedColumnBean[] getPreserveColumns() {
        // May return null, since the setter below does not replace null with an empty array as the
        // others do.
        return preserveColumns;
    }

    /**
     * <p>Setter for the field <code>preserveColumns</code>.</p>
     *
     * @param preserveColumns Preserve external ids
     */
    public void setPreserveColumns(NmeSelectedColumnBean[] preserveColumns) {
        // Null is stored as given, unlike the other array setters, which turn null into an empty
        // array.
        this.preserveColumns = preserveColumns;
    }

    /** {@inheritDoc} */
    @Override
    public INmeBatchLoadProcessor createProcessor(INmeDataModel model, INmeConfigContext ctx)
            throws NmeException {
        // Only the name and data provider are checked; the source system may still be null here.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        // The name is concatenated into the message, so the check above guarantees it is non-null
        // here.
        NmeConfigUtil.assertNotNull(dataProvider, "Attribute dataProvider must be present on batch operation " + name, ctx);
        return new InitialLoadBatchProc(this, model, ctx);
    }
}
