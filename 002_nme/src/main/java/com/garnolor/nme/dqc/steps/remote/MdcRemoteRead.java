/*
 * Defines the configuration of a pipeline step that reads records of one entity from a remote data
 * service. The instance's settings are the URL resource name, the entity type, the master layer
 * and the entity name, regular and engine columns, row conditions with an AND/OR operator, sort
 * columns and a row limit. recalculateFormat turns the regular, engine and shadow columns into the
 * output record format. createComplexStep hands the step to MdcRemoteReadInstance, which does the
 * reading at run time. validate adds a check that rejects shadow columns.
 */
package com.garnolor.nme.dqc.steps.remote;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.column.ShadowColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBase;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider;
import com.garnolor.nme.dqc.steps.remote.to.ConditionColumnDef;
import com.garnolor.nme.dqc.steps.remote.to.OperatorType;
import com.garnolor.nme.dqc.steps.remote.to.SortColumnDef;

/**
 * The step is listed under the input algorithm category and is marked unsupported for the
 * MapReduce and Spark launch types.
 */
@Algorithm(category = @AlgorithmCategory(value = "category.input"), largeIcon = "icons/MDCRemoteRead.png")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
@DisplayName("label.MdcRemoteRead")
public class MdcRemoteRead extends ReaderBase {

	// These shared empty arrays are the defaults, so a new step starts with no columns, sorts or
	// conditions instead of null.
	private static final ColumnDef[] NOCOLUMN = ColumnDef.EMPTY;
	private static final SortColumnDef[] NOSORTCOLUMN = SortColumnDef.EMPTY;
	private static final ConditionColumnDef[] NOFILTERCOLUMN = ConditionColumnDef.EMPTY;

	// Regular and engine columns both become fields of the output format and columns of the remote
	// request. Engine columns are sent with isEngine set to true.
	private ColumnDef[] columns = NOCOLUMN;
	private ColumnDef[] engineColumns = NOCOLUMN;
	private SortColumnDef[] sortColumns = NOSORTCOLUMN;
	private ConditionColumnDef[] conditionColumns = NOFILTERCOLUMN;
	// Combines the row conditions, and AND is the default when nothing is set.
	private OperatorType operator = OperatorType.AND;
	// Holds the name of a URL resource, not an address. The instance resolves it through the
	// context's URL resource support.
	private String url;
	private NmeModelConfigProvider.ModelLayer entityType;
	private String masterLayerName;
	private String entityName;
	// The instance sends -1 unchanged as the request limit. Only a null limit is replaced, and it
	// becomes 0.
	private Integer limit = -1;

	public MdcRemoteRead() {
		super("Fohjof0Joqvu");
	}

	/**
	 * Returns {@link #url}
	 *
	 * @return the value of {@link #url}
	 */
	@Server
	@SupportedAuthentications({"basic", "internaljwt"})
	@Required
	@DisplayName("mdc.url_property")
	@PropertyCategory(value = "propertyCategory.general", priority = 1)
	@DisplayPriority(priority = 2)
	public String getUrl() {
		return url;
	}

	/**
	 * Set {@link #url}
	 *
	 * @param url {@link #url}
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	// Required property. Its columns are the first fields of the output record format and are also
	// reported as the step's input columns.
	@Required
	@PropertyTab(value = "propertyTab.columns", priority = 150)
	@Expanded
	public ColumnDef[] getColumns() {
		return columns;
	}

	public void setColumns(ColumnDef[] columns) {
		// Null falls back to the shared empty array, so the loops in recalculateFormat and in the
		// request builder never meet a null array.
		this.columns = columns == null ? NOCOLUMN : columns;
	}

	@PropertyTab(value = "propertyTab.engineColumns", priority = 150)
	@Expanded
	public ColumnDef[] getEngineColumns() {
		return engineColumns;
	}

	@PropertyTab(value = "propertyTab.rowFilter", priority = 120)
	@PropertyCategory(value = "propertyCategory.rowFilter", priority = 21)
	public OperatorType getOperator() {
		return operator;
	}

	public void setOperator(OperatorType operator) {
		this.operator = operator;
	}

	@PropertyTab(value = "propertyTab.rowFilter", priority = 120)
	@PropertyCategory(value = "propertyCategory.rowFilter", priority = 22)
	public ConditionColumnDef[] getConditionColumns() {
		return conditionColumns;
	}

	public void setConditionColumns(ConditionColumnDef[] conditionColumns) {
		this.conditionColumns = conditionColumns;
	}

	@PropertyTab(value = "propertyTab.rowFilter", priority = 120)
	@PropertyCategory(value = "propertyCategory.sortRows", priority = 22)
	public SortColumnDef[] getSortColumns() {
		return sortColumns;
	}

	public void setSortColumns(SortColumnDef[] sortColumns) {
		this.sortColumns = sortColumns;
	}

	@PropertyTab(value = "propertyTab.rowFilter", priority = 120)
	@PropertyCategory(value = "propertyCategory.rowLimits", priority = 23)
	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setEngineColumns(ColumnDef[] engineColumns) {
		this.engineColumns = engineColumns == null ? NOCOLUMN : engineColumns;
	}

	/**
	 * Returns {@link #entityType}
	 *
	 * @return the value of {@link #entityType}
	 */
	@Required
	@DisplayPriority(priority = 21)
	@PropertyCategory(value = "propertyCategory.parameters", priority = 21)
	public NmeModelConfigProvider.ModelLayer getEntityType() {
		return entityType;
	}

	/**
	 * Set {@link #entityType}
	 *
	 * @param entityType {@link #entityType}
	 */
	public void setEntityType(NmeModelConfigProvider.ModelLayer entityType) {
		this.entityType = entityType;
	}

	/**
	 * Returns {@link #masterLayerName}
	 *
	 * @return the value of {@link #masterLayerName}
	 */
	@DisplayPriority(priority = 22)
	@PropertyCategory(value = "propertyCategory.parameters", priority = 22)
	public String getMasterLayerName() {
		return masterLayerName;
	}

	/**
	 * Set {@link #masterLayerName}
	 *
	 * @param masterLayerName {@link #masterLayerName}
	 */
	public void setMasterLayerName(String masterLayerName) {
		this.masterLayerName = masterLayerName;
	}



	/**
	 * Returns {@link #entityName}
	 *
	 * @return the value of {@link #entityName}
	 */
	@Required
	@DisplayPriority(priority = 23)
	@PropertyCategory(value = "propertyCategory.parameters", priority = 23)
	public String getEntityName() {
		return entityName;
	}

	/**
	 * Set {@link #entityName}
	 *
	 * @param entityName {@link #entityName}
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	// Only regular columns count as input columns. Engine columns reach the format separately in
	// recalculateFormat.
	@Override
	protected ColumnDef[] getInputColumns() {
		return columns;
	}

	// Builds the format field by field: regular columns, then engine columns, then shadow columns.
	// For example, columns [id, name] with engine column [score] give fields id, name, score. The
	// request lists columns in the same order, and each returned row is deserialized with this
	// format, so the two orders must stay in step.
	@Override
	protected void recalculateFormat() {
		StandardRecordFormat format = new StandardRecordFormat();
		for (ColumnDef column : this.columns) {
			addColumnToFormat(column, format);
		}
		for (ColumnDef column : this.engineColumns) {
			addColumnToFormat(column, format);
		}
		for (ShadowColumnDef shadowColumn : this.shadowColumns) {
			addColumnToFormat(shadowColumn, format);
		}
		// The format is locked before being set on the output endpoint. The instance later reads
		// it back through out.getRecordFormat().
		format.lock();
		this.out.setRecordFormat(format);
	}

	@Override
	public IComplexStep createComplexStep(EndPointMapping[] endPointMappings, IAlgorithmContext context) throws Exception {
		// Finds the queue endpoint that feeds the output from the mappings. The runtime instance
		// batches the records it reads into that queue.
		IQueueInputEndpoint in = findInQueue(this.out, endPointMappings, true);
		return new MdcRemoteReadInstance(this, context, in, this.out);
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		super.validate(ctx, path);

		// Shadow columns are added to the output format, but the request built by the instance
		// never asks for them. Any configured shadow column is therefore reported as an error,
		// with the array as the message argument and /shadowColumns as the path.
		if (this.shadowColumns.length > 0) {
			ctx.addMessage(
					Severity.ERROR,
					"lunch.error.mdc_remote_reader.shadow_columns",
					new Object[] {this.shadowColumns},
					"/shadowColumns");
		}
	}
}
