package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataSourceConfig;
import com.garnolor.nme.core.batch.INmeBatchLoadProcessorConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.beans.NmeSelectedColumnBean;

/**
 * <p>Base class for batch load operation configuration. Contains common attributes and logic.</p>
 */
public abstract class BatchLoadConfigBase implements INmeBatchLoadProcessorConfig {
    /** Identification of the data provider used as source of batch load */
    private INmeBatchLoadDataSourceConfig dataProvider;
    /** Name of the batch operation */
    private String name;
    /** Strategy to follow when a source record is marked for deletion */
    private SourceDeletionStrategy sourceDeletionStrategy = SourceDeletionStrategy.DEACTIVATE;
    /** Columns that should not be include in the comparison between two version of a same source during the detection of changes */
    private NmeSelectedColumnBean[] ignoredComparisonColumns = new NmeSelectedColumnBean[0];

    /**
     * Performs validation of this code to ensure that all mandatory are correctly set
     *
     * @param model Plan data model to which this configuration and batch operations will be applied
     * @param ctx Current configuration context
     * @throws NmeConfigException If some of the attributes are not valid
     */
    protected void validateCommonFields(INmeDataModel model, INmeConfigContext ctx) throws NmeConfigException {
        // The strategy defaults to deactivation and becomes null only when set to null explicitly.
        NmeConfigUtil.assertNotNull(sourceDeletionStrategy, "sourceDeletionStrategy is missing", ctx);
        // Each assert reports through the context; the first missing field stops validation, so
        // later ones are not checked.
        NmeConfigUtil.assertNotNull(name, "batch operation name must be present", ctx);
        // The model is accepted but not used by these common checks.
        NmeConfigUtil.assertNotNull(dataProvider, "dataProvider must be present", ctx);
    }

    /**
     * <p>Getter for the field <code>dataProvider</code>.</p>
     *
     * @return Data Provider
     */
    public INmeBatchLoadDataSourceConfig getDataProvider() {
        return dataProvider;
    }

    /**
     * <p>Setter for the field <code>dataProvider</code>.</p>
     *
     * @param dataProvider Data Provider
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
     * <p>Getter for the field <code>sourceDeletionStrategy</code>.</p>
     *
     * @return Source deletion strategy
     */
    public SourceDeletionStrategy getSourceDeletionStrategy() {
        return sourceDeletionStrategy;
    }

    /**
     * <p>Setter for the field <code>sourceDeletionStrategy</code>.</p>
     *
     * @param sourceDeletionStrategy Source deletion strategy
     */
    public void setSourceDeletionStrategy(SourceDeletionStrategy sourceDeletionStrategy) {
        this.sourceDeletionStrategy = sourceDeletionStrategy;
    }

    /**
     * <p>Getter for the field <code>ignoredComparisonColumns</code>.</p>
     *
     * @return Ignored comparison columns
     */
    public NmeSelectedColumnBean[] getIgnoredComparisonColumns() {
        // Returns the internal array itself, not a copy.
        return ignoredComparisonColumns;
    }

    /**
     * <p>Setter for the field <code>ignoredComparisonColumns</code>.</p>
     *
     * @param ignoredComparisonColumns Ignored comparison columns
     */
    public void setIgnoredComparisonColumns(NmeSelectedColumnBean[] ignoredComparisonColumns) {
        // A null from configuration becomes an empty array, so callers never have to handle null.
        if (ignoredComparisonColumns == null) {
            ignoredComparisonColumns = new NmeSelectedColumnBean[0];
        }
        this.ignoredComparisonColumns = ignoredComparisonColumns;
    }
}
