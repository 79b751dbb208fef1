/*
 * Looks up records in an NME entity for each incoming pipeline record and emits one output record
 * per match. MdcRead holds the step configuration: layer, master view, search conditions and
 * output columns. It validates that configuration and builds a runtime step for the chosen layer,
 * after getting the engine from the contributed support registry. At runtime the shared base
 * compiles each search condition against its entity column's type. It then drains input batches
 * and, for each record, builds search parameters and queries inside an acquired and released
 * transaction. If nothing matches, the converted input is forwarded; otherwise it emits a group of
 * converted records filled from each match. The two subclasses differ only in which accessor runs
 * the query.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DynamicValueList;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordFormat.IOneWayRecordConverter;
import com.garnolor.dqc.model.elements.data.IUpdateableRowFormat;
import com.garnolor.dqc.model.elements.data.flow.IMultiOutputBatcher;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.MultiOutputBatcher;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.IMultiplicativeComplexStepConfig;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.expressions.util.IExpression.IExpressionInstance;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelColumn;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelEntity;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelLayer;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelMasterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Complex step for reading records from an MDC entity.
 */
@Algorithm(largeIcon = "icons/MDCRead.png", category = @AlgorithmCategory("category.mdc"))
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
@DisplayName("label.MdcRead")
public class MdcRead extends MdcStepBase implements IValidatedConfigElement, IMultiplicativeComplexStepConfig {
	// Selects both the model used by validation and the runtime subclass built by
	// createComplexStep; any value other than INSTANCE or MASTER makes createComplexStep throw and
	// getModelEntity return null.
	private ModelLayer layer;
	private String recordDescriptorColumn;
	// Never null, because setSearch swaps null for the shared empty array, so validate and
	// createSearch can loop without checks.
	private SearchExpression[] search = SearchExpression.EMPTY;

	public MdcRead() {
		super(null);
		onPropertiesChanged();
	}

	@Override
	public void validate(IValidationContext context, PathContext path) {
		if (out.getRecordFormat() != null)
			context.getMessages().addMessages(out.getRecordFormat().validate(this));
		if (layer == ModelLayer.MASTER && masterView == null)
			context.addMessage(Severity.ERROR, "tasks.mdc.masterView.missing", new Object[0], path.addProperty("masterView").getPath());
		ModelEntity modelEntity = getModelEntity();
		if (modelEntity != null) {
			validateOutputColumns(modelEntity, outputColumns, context, path.addProperty("outputColumns"));
		}
		if (outputColumns.length == 0)
			context.addMessage(Severity.WARNING, "tasks.mdc.outputColumn.empty", new Object[0], path.addProperty("outputColumns"));
		if (search.length == 0)
			context.addMessage(Severity.WARNING, "tasks.mdc.search.empty", new Object[0], path.addProperty("search"));
		int index = 0;
		for (SearchExpression se: search) {
			// Blank expression text such as "  " counts as missing, because trimToNull turns it
			// into null.
			boolean hasExpression = se.getExpression() != null && StringUtil.trimToNull(se.getExpression().toString()) != null;
			// Only operators whose hasValue is true need an expression; an operator without a
			// value passes with an empty expression.
			if (se.getOperator() != null && se.getOperator().hasValue() && !hasExpression)
				context.addMessage(Severity.ERROR, "tasks.mdc.search.expression.missing", new Object[]{se.getOperator()}, path.addProperty("search").addIndex(index));
			if (modelEntity != null) {
				// An unknown column name gives null here, which skips type checking of that row's
				// expression.
				ModelColumn column = modelEntity.getColumnByName(se.getEntityColumn());
				if (hasExpression && column != null)
					validateExpression(se.getExpression(), column, context, path.addIndex(index));
			}
			// The index is advanced by hand so that message paths point at the matching element of
			// the search array.
			index++;
		}
	}

	@Override
	protected void addOutputColumns(IUpdateableRowFormat rowfmt) {
	}

	@Override
	protected ModelEntity getModelEntity() {
		if (modelConfigProvider == null)
			return null;
		if (layer == ModelLayer.INSTANCE)
			return modelConfigProvider.getInstanceEntity(getEntity());
		if (layer == ModelLayer.MASTER) {
			ModelMasterView mv = modelConfigProvider.getMasterView(masterView);
			if (mv != null)
				return mv.getEntityByName(entity);
		}
		return null;
	}

	@Override
	public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) {
		IContributedSupportRegistry contribSupport = context.getProcessContext().getModelContext().getContributedSupportRegistry();
		INmeEngineSupport nmeSupport = contribSupport.getSupport(INmeEngineSupport.class);
		if (nmeSupport == null)
			throw new IllegalStateException("Cannot find " + INmeEngine.class.getSimpleName());
		INmeEngine nmeEngine = nmeSupport.getEngine();
		IQueueOutputEndpoint qIn = findOutQueue(in, epm);
		IQueueInputEndpoint qOut = findInQueue(out, epm, true);
		IRecordFormat outFmt = out.getRecordFormat();
		IOneWayRecordConverter recordConvertor = in.getRecordFormat().createConverter(outFmt);

		// The layer picks which engine entity is resolved and whether instance or master accessors
		// serve the queries.
		if (layer == ModelLayer.INSTANCE) {
			INmeInstanceEntity instanceEntity = nmeEngine.getModels().getDataModel().getInstanceLayer().getEntity(entity);
			return new MdcReadInstanceStep(nmeEngine, instanceEntity, this, qIn, qOut, outFmt, recordConvertor, context.getProcessContext());
		} else if (layer == ModelLayer.MASTER) {
			INmeMasterEntity masterEntity = nmeEngine.getModels().getDataModel().getMasterModel().getMasterView(masterView).getEntity(entity);
			return new MdcReadMasterStep(nmeEngine, masterEntity, this, qIn, qOut, outFmt, recordConvertor, context.getProcessContext());
		} else
			throw new IllegalStateException("Invalid layer " + layer);
	}

	@Override
	@Required
	@DisplayPriority(priority = 20)
	public ModelLayer getLayer() {
		return layer;
	}

	public void setLayer(ModelLayer layer) {
		this.layer = layer;
	}

	@Column(expectedColumnTypes = DataTypeEnum.STRING)
	@DisplayPriority(priority = 50)
	public String getRecordDescriptorColumn() {
		return recordDescriptorColumn;
	}

	public void setRecordDescriptorColumn(String recordDescriptorColumn) {
		this.recordDescriptorColumn = recordDescriptorColumn;
	}

	@Expanded
	@DisplayPriority(priority = 100)
	public SearchExpression[] getSearch() {
		return search;
	}

	public void setSearch(SearchExpression[] searchColumns) {
		// Null becomes the shared empty array, keeping the never-null rule of the field.
		this.search = searchColumns == null ? SearchExpression.EMPTY : searchColumns;
	}

	@DisplayExpression("${entityColumn} ${operator} ${expression}")
	public static class SearchExpression {
		public static final SearchExpression[] EMPTY = new SearchExpression[0];

		private String entityColumn;
		/**
		 * Defaults to equality, so a new row compares the column with its expression's value.
		 */
		private NmeRelationalOperator operator = NmeRelationalOperator.EQ;
		private ExpressionWrapper expression;

		@Required
		@DisplayPriority(priority = 10)
		@DynamicValueList(parameter = "filter_columns", source = "com.garnolor.nme.dqc.steps.NmeModelValuesProvider")
		public String getEntityColumn() {
			return entityColumn;
		}

		public void setEntityColumn(String entityColumn) {
			this.entityColumn = entityColumn;
		}

		@Required
		@DisplayPriority(priority = 15)
		public NmeRelationalOperator getOperator() {
			return operator;
		}

		public void setOperator(NmeRelationalOperator operator) {
			this.operator = operator;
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

	private static abstract class MdcReadStepBase extends MdcStepBase.MdcStepRuntimeBase {
		/**
		 * Upper bound on matches returned per lookup; queries always start at offset 0, so matches
		 * past this count are not returned.
		 */
		protected final int maxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();
		private final IQueueOutputEndpoint qIn;
		private final IMultiOutputBatcher batcher;
		private final List<SearchExpressionRuntime> searcherExpressions;
		private final IOneWayRecordConverter recordConvertor;
		private final List<Assigner> assigners;

		public MdcReadStepBase(INmeEngine engine, INmeEntityBase entity, MdcRead stepConfig, 
				IQueueOutputEndpoint in, IQueueInputEndpoint out, IRecordFormat outFmt, IOneWayRecordConverter recordConvertor, IProcessContext pc) {
			super(pc, engine, stepConfig.isBypassIdentity());
			qIn = in;
			this.recordConvertor = recordConvertor;
			// Search conditions are compiled before run. A column missing from the entity fails
			// here with a NullPointerException naming the column and entity.
			searcherExpressions = createSearch(stepConfig, entity, pc);
			assigners = createAssigners(stepConfig.getOutputColumns(), entity, outFmt);
			// Output records go through a multi-output batcher that writes to the output queue,
			// which lets one input record yield a group of outputs.
			batcher = new MultiOutputBatcher(stepConfig, outFmt, new QueueBatcher(out, 25), pc);
		}

		private List<SearchExpressionRuntime> createSearch(MdcRead stepConfig, INmeEntityBase nmeEntity, IProcessContext pc) {
			// Value operators get their expression compiled to the column's type, mapped to the
			// DQC type, and instantiated once per process context. Other operators get a null
			// expression and so add a condition without a value.
			List<SearchExpressionRuntime> result = new ArrayList<>();
			for (SearchExpression se: stepConfig.getSearch()) {
				INmeColumnBase column = Objects.requireNonNull(nmeEntity.getColumnByName(se.getEntityColumn()), "Unknown column " + se.getEntityColumn() + " in entity " + nmeEntity);
				if (se.getOperator().hasValue()) {
					IExpression expression = se.getExpression().compile(column.getType().toDqcDataType());
					IExpressionInstance expressionInstance = expression.createInstance(pc);
					result.add(new SearchExpressionRuntime(column, se.getOperator(), expressionInstance));
				} else {
					result.add(new SearchExpressionRuntime(column, se.getOperator(), null));
				}
			}
			return result;
		}

		/**
		 * A compiled search condition that is ready to evaluate against one input record at a
		 * time.
		 */
		private static class SearchExpressionRuntime {
			private final INmeColumnBase column;
			private final NmeRelationalOperator operator;
			private final IExpressionInstance expression;
			
			SearchExpressionRuntime(INmeColumnBase column, NmeRelationalOperator operator, IExpressionInstance expression) {
				this.column = column;
				this.operator = operator;
				this.expression = expression;
			}
			
			void addTo(NmeSearchParameters searchParams, IRecord record) {
				// Evaluates the expression with the current record as its only input and converts
				// the result with the column type. For example, EQ with an expression yielding 42
				// adds an EQ 42 condition under that column's name.
				if (expression != null) {
					Object value = expression.evaluate(new IRecord[] {record});
					NmeRelationalCondition condition = new NmeRelationalCondition(operator, column.getType().fromObject(value));
					searchParams.addParameter(column.getName(), condition);
				} else {
					searchParams.addParameter(column.getName(), new NmeRelationalCondition(operator, null));
				}
			}
		}

		@Override
		public void run() throws Exception {
			batcher.start();
			NmeSynchronizedOnlineTransaction syncedTrans = null;
			try {
				syncedTrans = getTransaction();
				IRecord[] batch;
				while ((batch = qIn.getBatch()) != null) {
					for (int i = 0; i < batch.length; i++) {
						Collection<INmeRecordBase> nmeRecords = findRecords(syncedTrans, batch[i]);
						// With no match the input is still forwarded once, converted, with no
						// entity values assigned.
						if (nmeRecords.isEmpty()) {
							batcher.sendRecord(recordConvertor.convert(batch[i]));
						}
						else {
							// The group size is announced before its records. With three matches,
							// newGroup(3) is followed by three addRecord calls, each on a fresh
							// conversion of the same input so assigners never overwrite a shared
							// record.
							batcher.newGroup(nmeRecords.size());
							for (INmeRecordBase nmeRecord: nmeRecords) {
								IRecord record = recordConvertor.convert(batch[i]);
								for (Assigner assigner: assigners) {
									assigner.assign(nmeRecord, record);
								}
								batcher.addRecord(record);
							}
						}
					}
				}
				batcher.flush();
			}
			finally {
				batcher.finish();
			}
		}

		/**
		 * Builds new search parameters for every input record from all compiled conditions. The
		 * transaction is held only for the query itself and is released in finally, even when the
		 * query throws.
		 */
		private Collection<INmeRecordBase> findRecords(NmeSynchronizedOnlineTransaction syncedTrans, IRecord record) throws NmeException {
			NmeSearchParameters search = new NmeSearchParameters();
			for (SearchExpressionRuntime s: searcherExpressions) {
				s.addTo(search, record);
			}
			try {
				INmeOnlineTransaction trans = syncedTrans.acquireTransaction();
				return findRecords(trans, search);
			} finally {
				syncedTrans.releaseTransaction();
			}
		}

		/**
		 * Runs the layer-specific query with already built parameters while the caller holds the
		 * acquired transaction.
		 */
		protected abstract Collection<INmeRecordBase> findRecords(INmeOnlineTransaction trans, NmeSearchParameters search) throws NmeException;
	}

	// Queries an instance-layer entity through the transaction's instance accessor.
	private static class MdcReadInstanceStep extends MdcReadStepBase {
		private INmeInstanceEntity instanceEntity;

		public MdcReadInstanceStep(INmeEngine engine, INmeInstanceEntity instanceEntity, MdcRead stepConfig,
				IQueueOutputEndpoint in, IQueueInputEndpoint out, IRecordFormat outFmt, IOneWayRecordConverter recordConvertor, IProcessContext pc) {
			super(engine, instanceEntity, stepConfig, in, out, outFmt, recordConvertor, pc);
			this.instanceEntity = instanceEntity;
		}

		@Override
		protected Collection<INmeRecordBase> findRecords(INmeOnlineTransaction trans, NmeSearchParameters search) throws NmeException {
			INmeInstanceAccessor acc = trans.getInstanceAccessor(instanceEntity);
			// The accessor's result is copied into a new list capped at maxCount.
			return new ArrayList<>(acc.findInstanceRecords(search, 0, maxCount));
		}
	}
	
	// Queries an entity of a master view through the transaction's master accessor.
	private static class MdcReadMasterStep extends MdcReadStepBase {
		private INmeMasterEntity masterEntity;

		public MdcReadMasterStep(INmeEngine engine, INmeMasterEntity masterEntity, MdcRead stepConfig,
				IQueueOutputEndpoint in, IQueueInputEndpoint out, IRecordFormat outFmt, IOneWayRecordConverter recordConvertor, IProcessContext pc) {
			super(engine, masterEntity, stepConfig, in, out, outFmt, recordConvertor, pc);
			this.masterEntity = masterEntity;
		}

		@Override
		protected Collection<INmeRecordBase> findRecords(INmeOnlineTransaction trans, NmeSearchParameters search) throws NmeException {
			INmeMasterAccessor acc = trans.getMasterAccessor(masterEntity);
			// As in the instance step, results are read from offset 0 up to maxCount and copied
			// into a new list.
			return new ArrayList<>(acc.findMasterRecords(search, 0, maxCount));
		}
	}
}
