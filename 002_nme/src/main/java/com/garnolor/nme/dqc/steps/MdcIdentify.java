/*
 * Configures and runs a step that identifies incoming records against master data. On the
 * configuration side, validate checks the input and output column mappings against the model, and
 * addOutputColumns appends match-info columns to the output format. createComplexStep gets the
 * engine through the contributed support registry and builds the MdcIdentifyStep runtime. At run
 * time, the step reads every input batch and builds one temporary instance record per input record
 * from the origin and input expressions. It enriches all of them in one transaction using the
 * identify plan. It then writes each converted record with match-info values and, when a master id
 * resolves, master column values.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DynamicValueList;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.ReadOnly;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IUpdateableRowFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The step is declared unsupported for the map-reduce and Spark launch types.
 */
@Algorithm(largeIcon = "icons/MDCIdentify.png", category = @AlgorithmCategory(value = "category.mdc", smallIcon = "icons/category.mdc.small.png"))
@UnsupportedStep(value = { LaunchType.MAP_REDUCE, LaunchType.SPARK })
@DisplayName("label.MdcIdentify")
public class MdcIdentify extends MdcStepBase implements IValidatedConfigElement {
	// Yields the origin name for each record; the runtime compiles it as a STRING expression.
	private ExpressionWrapper origin;
	// Starts as the shared empty array, so the validation and runtime loops can run before any
	// columns are set.
	private InputColumn[] inputColumns = InputColumn.EMPTY;
	// When true, the instance entity's matching columns for the master grouping column are added
	// to the output format and filled for each record.
	private boolean outputMatchInfo = true;

	public MdcIdentify() {
		super(null);
		onPropertiesChanged();
	}

	// Validation runs in this order: the output record format, the output columns against the
	// master entity, name clashes between output columns and matching columns, and the input
	// columns. Then comes a warning when the step would add no column of its own.
	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		if (out.getRecordFormat() != null) {
			ctx.getMessages().addMessages(out.getRecordFormat().validate(this));
		}

		NmeModelConfigProvider.ModelMasterEntity modelMasterEntity = getModelEntity();
		if (modelMasterEntity != null) {
			validateOutputColumns(modelMasterEntity, outputColumns, ctx,
					path.addProperty("outputColumns"));

			Set<String> columnNames = new HashSet<>();
			for (MdcStepBase.OutputColumn column : outputColumns) {
				columnNames.add(column.getName());
			}
			// These are the same columns addOutputColumns appends when match info is on.
			List<NmeModelConfigProvider.ModelColumn> matchingColumns = modelMasterEntity.getCorrespondingInstanceEntity()
					.getMatchingColumnsByMasterIdColumn(modelMasterEntity.getGroupingColumn());
			for (NmeModelConfigProvider.ModelColumn mc : matchingColumns) {
				// The clash is reported whether or not outputMatchInfo is set.
				if (columnNames.contains(mc.getName())) {
					ctx.addMessage(Severity.ERROR, "tasks.mdc.outputColumn.duplicate",
							new Object[] { mc.getName() }, path.addProperty("outputColumns"));
				}
			}

			validateInputColumns(ctx, path.addProperty("inputColumns"), modelMasterEntity.getCorrespondingInstanceEntity());
		}
		// With no output columns and match info off, the step assigns nothing to the output
		// records.
		if (outputColumns.length == 0 && !outputMatchInfo) {
			ctx.addMessage(Severity.WARNING, "tasks.mdc.outputColumn.empty",
					new Object[0], path.addProperty("outputColumns"));
		}
	}

	// An unknown column gets one error, and the rest of its checks are skipped by continue. A
	// column whose origin is not SOURCE, ignoring case, gets an error. Expressions are validated
	// only when not blank. For columns [A, B, A], one duplicate error is reported for A, at the
	// list path rather than at index 2.
	private void validateInputColumns(IValidationContext ctx, PathContext path,
			NmeModelConfigProvider.ModelInstanceEntity modelInstanceEntity) {
		Set<String> columnNames = new HashSet<>();

		for (int i = 0; i < inputColumns.length; i++) {
			InputColumn inputColumn = inputColumns[i];

			String columnName = inputColumn.getEntityColumn();
			NmeModelConfigProvider.ModelColumn nmeColumn = modelInstanceEntity
					.getColumnByName(columnName);

			if (nmeColumn == null) {
				ctx.addMessage(Severity.ERROR, "tasks.mdc.inputColumn.missing",
						new Object[] { columnName }, path.addIndex(i)
								.addProperty("entityColumn").getPath());
				continue;
			}

			if (!"SOURCE".equalsIgnoreCase(nmeColumn.getOrigin())) {
				ctx.addMessage(Severity.ERROR,
						"tasks.mdc.inputColumn.notOriginSource",
						new Object[] { columnName, nmeColumn.getOrigin() },
						path.addIndex(i).addProperty("entityColumn").getPath());
			}

			// A blank expression means its toString trims to null; such a column passes here
			// unchecked, and createInputMappers later skips it.
			boolean hasExpression = inputColumn.getExpression() != null &&
					StringUtil
							.trimToNull(inputColumn.getExpression().toString()) != null;

			if (hasExpression) {
				validateExpression(inputColumn.getExpression(), nmeColumn, ctx,
						path.addIndex(i));
			}

			// Set.add returns false on a repeat, so only the second and later occurrences are
			// reported.
			if (!columnNames.add(columnName)) {
				ctx.addMessage(Severity.ERROR, "tasks.mdc.inputColumn.duplicate",
						new Object[] { columnName }, path);
			}
		}
	}

	// Each matching column is appended at the end as a read-write column of the converted DQC
	// type. A column whose name already exists keeps its current definition. Nothing is added when
	// the model entity cannot be resolved.
	@Override
	protected void addOutputColumns(IUpdateableRowFormat urf) {
		NmeModelConfigProvider.ModelMasterEntity modelMasterEntity = getModelEntity();
		if (modelMasterEntity == null) {
			return;
		}
		NmeModelConfigProvider.ModelInstanceEntity modelInstanceEntity = modelMasterEntity.getCorrespondingInstanceEntity();
		if (outputMatchInfo) {
			List<NmeModelConfigProvider.ModelColumn> matchingColumns = modelInstanceEntity.getMatchingColumnsByMasterIdColumn(modelMasterEntity.getGroupingColumn());
			for (NmeModelConfigProvider.ModelColumn column : matchingColumns) {
				if (urf.getColumnByName(column.getName()) == null) {
					urf.addColumn(urf.getColumnCount(), new ColumnInfo(column.getType().toDqcColumnType(), column.getName(), AccessMode.RW));
				}
			}
		}
	}

	// Returns null when there is no provider, when the master view is unknown, or when the entity
	// is not in that view.
	@Override
	protected NmeModelConfigProvider.ModelMasterEntity getModelEntity() {
		if (modelConfigProvider == null) {
			return null;
		}
		NmeModelConfigProvider.ModelMasterView mv = modelConfigProvider
				.getMasterView(masterView);
		return mv == null ? null : mv.getEntityByName(entity);
	}

	// If the registry has no INmeEngineSupport, an IllegalStateException is thrown before anything
	// else is built. The converter maps input records into the output format, and the runtime then
	// assigns its own columns on top. The master entity is resolved from the engine's data model
	// by the same view and entity names used on the configuration side.
	@Override
	public IComplexStep createComplexStep(EndPointMapping[] epm,
			IAlgorithmContext context) {

		IContributedSupportRegistry contribSupport =
				context.getProcessContext().getModelContext()
						.getContributedSupportRegistry();
		INmeEngineSupport nmeSupport = (INmeEngineSupport) contribSupport
				.getSupport(INmeEngineSupport.class);

		if (nmeSupport == null) {
			throw new IllegalStateException("Cannot find "
					+ INmeEngine.class.getSimpleName());
		}

		INmeEngine nmeEngine = nmeSupport.getEngine();

		IQueueOutputEndpoint qIn = findOutQueue(in, epm);
		IQueueInputEndpoint qOut = findInQueue(out, epm, true);
		IRecordFormat outFmt = out.getRecordFormat();

		IRecordFormat.IOneWayRecordConverter recordConvertor =
				in.getRecordFormat().createConverter(outFmt);

		INmeMasterEntity masterEntity = nmeEngine.getModels().getDataModel()
				.getMasterModel().getMasterView(masterView).getEntity(entity);

		return new MdcIdentifyStep(nmeEngine, masterEntity, this, qIn, qOut, outFmt,
				recordConvertor, context.getProcessContext());
	}

	// Fixed to the master layer and shown read only.
	@Override
	@ReadOnly
	NmeModelConfigProvider.ModelLayer getLayer() {
		return NmeModelConfigProvider.ModelLayer.MASTER;
	}

	@Required
	@DisplayPriority(priority = 50)
	@Expression(simple = true, returnType = DataTypeEnum.STRING)
	public ExpressionWrapper getOrigin() {
		return origin;
	}

	public void setOrigin(ExpressionWrapper origin) {
		this.origin = origin;
	}

	@Required
	@Expanded
	@DisplayPriority(priority = 70)
	public InputColumn[] getInputColumns() {
		return inputColumns;
	}

	public void setInputColumns(InputColumn[] inputColumns) {
		this.inputColumns = inputColumns;
	}

	@DisplayPriority(priority = 50)
	@PropertyTab(value = "propertyCategory.mdc.outputColumns", priority = 107)
	public boolean isOutputMatchInfo() {
		return outputMatchInfo;
	}

	public void setOutputMatchInfo(boolean outputMatchInfo) {
		this.outputMatchInfo = outputMatchInfo;
	}

	@DisplayExpression(value="${entityColumn}")
	public static class InputColumn {
		public static final InputColumn[] EMPTY = new InputColumn[0];

		private String entityColumn;
		private ExpressionWrapper expression;

		/**
		 * Offered values come from the source instance columns; validation also requires the
		 * chosen column's origin to be SOURCE.
		 */
		@Required
		@DisplayPriority(priority = 10)
		@DynamicValueList(parameter = "source_instance_columns", source = "com.garnolor.nme.dqc.steps.NmeModelValuesProvider")
		public String getEntityColumn() {
			return entityColumn;
		}

		public void setEntityColumn(String entityColumn) {
			this.entityColumn = entityColumn;
		}

		@DisplayPriority(priority = 20)
		@Expression
		public ExpressionWrapper getExpression() {
			return expression;
		}

		public void setExpression(ExpressionWrapper expression) {
			this.expression = expression;
		}
	}

	// Runtime of the step: it collects all input, identifies it in one transaction, and emits one
	// output record per input record, in input order.
	private static class MdcIdentifyStep extends MdcStepBase.MdcStepRuntimeBase {

		private final IQueueOutputEndpoint qIn;
		/**
		 * Writes to the output queue in batches of 25; run finishes it in a finally block, even
		 * when identification fails.
		 */
		private final QueueBatcher outBatcher;
		private final INmeMasterEntity masterType;
		private final INmeInstanceEntity instanceType;
		/**
		 * Consolidation actions that the data model gives for the instance entity;
		 * enrichTemporaryRecords applies them to the temporary records.
		 */
		private final List<INmeConsolidationAction> identifyPlan;
		private final IExpression.IExpressionInstance originExpression;
		private final List<InputExpressionRuntime> inputExpressions;
		private final IRecordFormat.IOneWayRecordConverter recordConvertor;
		private final List<Assigner> assignersMatchInfo;
		private final List<Assigner> assignersMaster;

		/**
		 * instanceType must be set before identifyPlan and createInputMappers, which both use it.
		 */
		public MdcIdentifyStep(INmeEngine engine, INmeMasterEntity masterType,
				MdcIdentify stepConfig, IQueueOutputEndpoint in, IQueueInputEndpoint out, IRecordFormat outFmt,
				IRecordFormat.IOneWayRecordConverter recordConvertor, IProcessContext pc) {
			super(pc, engine, stepConfig.isBypassIdentity());

			this.qIn = in;
			this.outBatcher = new QueueBatcher(out, 25);

			this.masterType = masterType;
			this.instanceType = masterType.getConsolidation()
					.getCorrespondingInstanceEntity();

			this.identifyPlan = engine.getModels().getDataModel()
					.getIdentifyPlan(this.instanceType);
			// Compiled once; the instance is evaluated per record in prepareRecords.
			this.originExpression =
					stepConfig.getOrigin()
							.compile(DataTypeEnum.STRING).createInstance(pc);
			this.inputExpressions = createInputMappers(stepConfig, instanceType, pc);
			this.recordConvertor = recordConvertor;

			this.assignersMaster = createAssigners(stepConfig.getOutputColumns(), masterType, outFmt);

			// Match-info columns are rebuilt by name from the configuration model as
			// OutputColumns, so the runtime fills the same columns that addOutputColumns added.
			if (stepConfig.isOutputMatchInfo()) {
				NmeModelConfigProvider.ModelMasterEntity modelMasterEntity = stepConfig.getModelEntity();
				List<NmeModelConfigProvider.ModelColumn> matchingColumns = modelMasterEntity.getCorrespondingInstanceEntity().getMatchingColumnsByMasterIdColumn(modelMasterEntity.getGroupingColumn());
				OutputColumn[] moCols = matchingColumns.stream().map(mc -> new OutputColumn(mc.getName())).toArray(OutputColumn[]::new);
				this.assignersMatchInfo = createAssigners(moCols, instanceType, outFmt);
			} else {
				this.assignersMatchInfo = Collections.emptyList();
			}
		}

		/**
		 * An unknown entity column throws NullPointerException with the column and entity in its
		 * message. Each expression is compiled to the DQC type of its target column.
		 */
		private List<InputExpressionRuntime> createInputMappers(
				MdcIdentify stepConfig, INmeEntityBase nmeEntity, IProcessContext pc) {
			List<InputExpressionRuntime> result = new ArrayList<>();

			for (InputColumn ic : stepConfig.getInputColumns()) {
				INmeColumnBase column =
						Objects.requireNonNull(nmeEntity.getColumnByName(ic.getEntityColumn()),
								"Unknown column "+ic.getEntityColumn()+" in entity "+nmeEntity);
				// An input column with no expression, which validation allows, sets no value.
				if (ic.getExpression() == null
						|| StringUtil.trimToNull(ic.getExpression().toString()) == null) {
					continue;
				}
				IExpression expression = ic.getExpression()
						.compile(column.getType().toDqcDataType());
				IExpression.IExpressionInstance expressionInstance = expression.createInstance(pc);

				result.add(new InputExpressionRuntime(column, expressionInstance));
			}

			return result;
		}

		private static class InputExpressionRuntime {
			private final INmeColumnBase column;
			private final IExpression.IExpressionInstance expression;

			InputExpressionRuntime(INmeColumnBase column, IExpression.IExpressionInstance expression) {
				this.column = column;
				this.expression = expression;
			}

			/**
			 * The expression sees a one-record array holding the input record, and its result is
			 * converted by the column type's fromObject before being set by column name.
			 */
			void map(IRecord record, INmeMutableInstanceRecord nmeRecord) {
				Object value = expression.evaluate(new IRecord[] { record });
				nmeRecord.setValue(column.getName(), column.getType().fromObject(value));
			}
		}

		/**
		 * The master entity is set as a transaction attribute before the plan runs. The temporary
		 * records are cleared only after every output record has been built from them.
		 */
		@Override
		public void run() throws Exception {

			List<IRecord> records = new ArrayList<>();
			NmeSynchronizedOnlineTransaction syncedTrans = null;

			try {

				IRecord[] batch;

				// all input records are collected first and identified together in one transaction
				while ((batch = qIn.getBatch()) != null) {
					Collections.addAll(records, batch);
				}

				// syncedTrans stays null if collection fails, so the finally block releases only a
				// transaction that was obtained.
				syncedTrans = getTransaction();
				INmeOnlineTransaction trans = syncedTrans.acquireTransaction();
				INmeInstanceAccessor acc = trans.getInstanceAccessor(instanceType);

				Map<IRecord, INmeMutableInstanceRecord> hasher = new HashMap<>();
				prepareRecords(records, hasher, acc);
				trans.setAttribute(INmeMasterEntity.class, null, masterType);
				trans.enrichTemporaryRecords(identifyPlan);
				outputRecords(records, hasher, trans);
				trans.clearTemporaryRecords();

			} finally {

				if (syncedTrans != null) {
					syncedTrans.releaseTransaction();
				}

				outBatcher.finish();
			}
		}

		/**
		 * For each record, the origin expression gives a name, such as "X", which resolves to an
		 * origin id on the instance entity. A temporary record is created under that id and filled
		 * by every input expression. The hasher keeps each input record's temporary record for
		 * outputRecords.
		 */
		private void prepareRecords(List<IRecord> records,
				Map<IRecord, INmeMutableInstanceRecord> hasher, INmeInstanceAccessor acc)
				throws NmeException {

			for (IRecord rec : records) {
				String originName = (String)originExpression.evaluate(new IRecord[] { rec });
				INmeOriginId origin = instanceType.getOriginIdByName(originName);
				INmeMutableInstanceRecord mutableRec =
						acc.createTemporaryRecord(origin);

				for (InputExpressionRuntime inputExpression : inputExpressions) {
					inputExpression.map(rec, mutableRec);
				}

				hasher.put(rec, mutableRec);
			}
		}

		/**
		 * Match-info values are copied from the enriched temporary record. Master values are
		 * copied only when master output columns exist and the grouping column holds a master id.
		 */
		private void outputRecords(List<IRecord> records,
				Map<IRecord, INmeMutableInstanceRecord> hasher,
				INmeOnlineTransaction trans)
				throws NmeException, InterruptedException {

			for (IRecord rec : records) {
				INmeMutableInstanceRecord nmeRecord = hasher.get(rec);

				IRecord outRecord =	recordConvertor.convert(rec);

				for (Assigner assigner : assignersMatchInfo) {
					assigner.assign(nmeRecord, outRecord);
				}

				if (!assignersMaster.isEmpty()) {
					Long midValue = (Long) nmeRecord.getValue(masterType.getConsolidation().getGroupingColumn());

					// The grouping value is read as a Long. Null or 0, for example 0L, means no
					// master, so the record keeps only its converted and match-info values.
					if (midValue != null && midValue != 0) {
						INmeMasterAccessor masAcc = trans.getMasterAccessor(masterType);
						// Only the first record found for the id is used; if none is found, the
						// master columns stay as converted.
						INmeMasterRecord masterRecord = masAcc.findFirst(NmeSearch.byId(midValue));
						if (masterRecord != null) {
							for (Assigner assigner : assignersMaster) {
								assigner.assign(masterRecord, outRecord);
							}
						}
					}
				}

				// Every input record is emitted, whether or not a master record was found.
				outBatcher.addRecord(outRecord);
			}
		}
	}

}
