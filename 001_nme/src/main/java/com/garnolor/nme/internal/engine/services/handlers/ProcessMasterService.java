/*
 * Builds two web services for one configured master layer: one synchronous and one asynchronous
 * (the "Async" variant). Both accept XML describing master-entity records with a change type and
 * write them through a steward inside a batch transaction. The schema methods describe the request
 * per entity of the view. prepareData walks the request and hands every element to a WriterBundle,
 * which validates it, queues a create, edit, delete or touch on the shared steward, and recurses
 * into related records. steward.execute then runs the queued work, and its per-record results fill
 * a map that the sync service renders as a recordList, while the async service answers with a task
 * id only. createServices reads masterLayer, so setMasterLayer has to be called first.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.load.BatchLoadTransactionWrapper;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.rw.WsMasterRestartRecordProcessorProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public class ProcessMasterService implements INmeServiceCreator {

	private static final String EL_ATTRIBUTES = "attributes";
	private static final String EL_RELATIONSHIPS = "relationships";

	/**
	 * Prefix of both service names: with masterLayer "Default" the services are
	 * "processMasterDefault" and "processMasterDefaultAsync".
	 */
	private String name = "processMaster";
	private String masterLayer;

	/**
	 * Without a master model it records a config problem and returns an empty collection instead
	 * of throwing; otherwise the layer's view is checked with NmeConfigUtil.assertNotNull before
	 * both services are built on it.
	 */
	@Override
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) throws NmeException {
		final Collection<INmeService> ret = new ArrayList<>();
		if (models.getDataModel().getMasterModel() == null) {
			ctx.addConfigProblem("Service " + getClass().getName() + " requires master model, service not created.");
			return ret;
		}
		final INmeMasterView view = models.getDataModel().getMasterModel().getMasterView(this.masterLayer);
		NmeConfigUtil.assertNotNull(view, "Master layer " + this.masterLayer + " does not exists", ctx);
		ret.add(new ProcessMasterServiceImpl(this.name + this.masterLayer, view, models.getDataModel(), executor, security));
		ret.add(new ProcessMasterAsyncServiceImpl(this.name + this.masterLayer + "Async", view, models.getDataModel(), executor, security));
		return ret;
	}

	public String getMasterLayer() {
		return this.masterLayer;
	}

	public void setMasterLayer(final String masterLayer) {
		this.masterLayer = masterLayer;
	}

	public static abstract class ProcessMasterServiceBase extends NmeServiceBase {

		private static final String SERVICE_GROUP = "Write services";
		private static final boolean IS_DATA_SERVICE = true;

		/**
		 * "service." plus the full service name; passed as the type id of the task metadata both
		 * services submit.
		 */
		protected final String typeId;
		protected final INmeMasterView view;
		protected final INmeDataModel model;
		protected final INmeSecurity security;

		public ProcessMasterServiceBase(String name, INmeMasterView view, INmeDataModel model, INmeExecutor executor, INmeSecurity security) {
			super(name, SERVICE_GROUP, IS_DATA_SERVICE, executor);
			this.typeId = "service." + name;
			this.view = view;
			this.model = model;
			this.security = security;
		}

		/**
		 * The request is a sequence of elements named after the view's entities, and one
		 * ChangeTypeType enum is shared by every entity and related-entity type, so the allowed
		 * values match the "IUXN" check in WriterBundle.process.
		 */
		@Override
		public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			final XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);
			final List<String> values = Arrays.asList("I", "U", "X", "N");
			final XmlSchemaSimpleType enumSchemaSimpleType = WsdlBuilder.createSchemaEnumType(schema, "ChangeTypeType", values);
			//create types for entities
			for (final INmeMasterEntity entity : this.view.getEntities()) {
				final XmlSchemaSequence typeSeq = new XmlSchemaSequence();
				final XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "EntityType", typeSeq);
				typeSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 0, 1));
				typeSeq.getItems().add(WsdlBuilder.createSchemaElement("change_type", enumSchemaSimpleType.getQName(), 1, 1));

				final XmlSchemaSequence attrSeq = new XmlSchemaSequence();
				final XmlSchemaComplexType attrType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "AttrType", attrSeq);
				appendColumns(entity, attrSeq);
				typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ATTRIBUTES, attrType.getQName(), 1, 1));

				final XmlSchemaSequence relsSeq = new XmlSchemaSequence();
				final XmlSchemaComplexType relsType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "RelationshipsType", relsSeq);
				typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_RELATIONSHIPS, relsType.getQName(), 1, 1));
				// Only backward relationships get a schema element here, while
				// processRelatedRecords accepts any relationship name the entity resolves.
				for (final INmeMasterRelationship rel : entity.getRelationships()) {
					if (!rel.isBackward()) {
						continue;
					}
					addRelatedEntitySchema(schema, enumSchemaSimpleType, relsSeq.getItems(), rel.getChild(), rel);
				}
				// In XSD terms, minOccurs 1 with maxOccurs Long.MAX_VALUE lets each entity element
				// repeat. prepareData does not enforce presence or order at run time.
				sequence.getItems().add(WsdlBuilder.createSchemaElement(entity.getName(), typeType.getQName(), 1, Long.MAX_VALUE));
			}
		}

		/**
		 * Keeps only columns of MASTER origin, each optional (0..1) and typed via
		 * ServiceUtil.getSchemaType. WriterBundle applies the same filter, so the attributes
		 * described here are the ones readColumns reads.
		 */
		private void appendColumns(final INmeMasterEntity type, final XmlSchemaSequence attrSeq) {
			for (final INmeMasterColumn column : type.getColumns()) {
				if (column.getOrigin() != MasterColumnOrigin.MASTER) {
					continue;
				}
				final QName columnType = ServiceUtil.getSchemaType(column.getType());
				final XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);
				attrSeq.getItems().add(columnElem);
			}
		}

		/**
		 * Adds an optional element named after the relationship that holds any number of
		 * child-entity records. Related records get id, change_type and attributes, but no
		 * relationships element of their own in the schema.
		 */
		private void addRelatedEntitySchema(XmlSchema schema, final XmlSchemaSimpleType enumSchemaSimpleType, final XmlSchemaObjectCollection target, final INmeMasterEntity type,
				final INmeMasterRelationship rel) {
			//list
			final XmlSchemaSequence listSeq = new XmlSchemaSequence();
			final XmlSchemaComplexType listType = WsdlBuilder.createSchemaComplexType(schema, "Related" + type.getName() + "ListType", listSeq);
			target.add(WsdlBuilder.createSchemaElement(rel.getName(), listType.getQName(), 0, 1));

			//entity
			final XmlSchemaSequence typeSeq = new XmlSchemaSequence();
			final XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, "Related" + type.getName() + "EntityType", typeSeq);
			typeSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_STRING, 0, 1));
			typeSeq.getItems().add(WsdlBuilder.createSchemaElement("change_type", enumSchemaSimpleType.getQName(), 1, 1));

			final XmlSchemaSequence attrSeq = new XmlSchemaSequence();
			final XmlSchemaComplexType attrType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "AttrType", attrSeq);
			appendColumns(type, attrSeq);
			typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ATTRIBUTES, attrType.getQName(), 1, 1));

			listSeq.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0, Long.MAX_VALUE));
		}

		/**
		 * Shared by both services. The request root's attributes become context properties, then
		 * each child element is processed in document order by a fresh WriterBundle. All bundles
		 * share one steward and one negative id counter, so temporary ids stay unique across the
		 * whole request, nested records included. Nothing is executed until steward.execute. An
		 * exception while walking skips it, and finally still marks the subtask finished.
		 */
		protected void prepareData(final Element request, final INmeServiceRequestInfo requestInfo, final Map<Long, IProcessedRecordInfo> recInfoList, final INmeBatchTransaction tran,
				final INmeProgressReporter subtask, final INmeTaskExecutionContext ctx) throws NmeException {
			subtask.taskStarted();
			for (final String[] attr : XmlDomUtil.getAttributesNs(request, null)) {
				ctx.setPropperty(attr[0], attr[1]);
			}
			final INmeSteward steward = NmeSteward.create(tran);
			final AtomicLong negativeIdCounter = new AtomicLong(0);
			try {
				for (final Element kid : XmlDomUtil.getChildElements(request)) {
					final String entityName = kid.getLocalName();
					final INmeMasterEntity type = this.view.getEntity(entityName);
					if (type == null) {
						throw new NmeClientErrorException("Element \"{0}\" does not map to any master entity", entityName);
					}
					final WriterBundle mainWriter = new WriterBundle(type, tran, this.security, requestInfo.getIdentity(), steward, this.model);
					mainWriter.process(kid, null, negativeIdCounter);
				}
				final Map<Long, IProcessedRecordInfo> infos = steward.execute();
				recInfoList.putAll(infos);

			} finally {
				subtask.taskFinished();
			}
		}
	}

	/**
	 * Submits the write as an asynchronous task and answers only with its id; the processed-record
	 * results are stored through storeAsyncResult instead of the response.
	 */
	private static class ProcessMasterAsyncServiceImpl extends ProcessMasterServiceBase {

		private ProcessMasterAsyncServiceImpl(String name, INmeMasterView view, INmeDataModel model, INmeExecutor executor, final INmeSecurity security) {
			super(name, view, model, executor, security);
		}

		public String getTypeId() {
			return this.typeId;
		}

		@Override
		public void execute(final Element request, final Element response, final INmeServiceRequestInfo requestInfo) throws NmeException {
			final NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
			tsrc.setAttribute("SERVICE_NAME", this.name);
			final NmeTaskMetadata nmd = new NmeTaskMetadata(this.name, this.typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");

			// Filled by prepareData and also handed to the restart record processor provider, so
			// both see the same results.
			final Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();
			final INmeTaskRunnable run = new NmeLoadTaskRunnableBase(this.model, new WsMasterRestartRecordProcessorProvider(recInfoList)) {

				@Override
				protected void prepare(final INmeBatchTransaction transaction, final INmeProgressReporter progress, final INmeTaskExecutionContext ctx) throws NmeException {
					// The async path wraps the transaction in BatchLoadTransactionWrapper before
					// preparing data; the sync path passes it unchanged.
					final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction);
					prepareData(request, requestInfo, recInfoList, bTran, progress.createSubtask("Processing data"), ctx);
					// Called after prepareData so the stored result contains what steward.execute
					// returned.
					storeAsyncResult(ctx, recInfoList);
				}
			};
			final INmeTaskHandle taskHandle = this.executor.invokeAsync(nmd, run);
			ServiceUtil.appendTextElement(response, "taskId", Long.toString(taskHandle.getId()));
		}

		@Override
		public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			final XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);
			sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_STRING, 1, 1));

		}
	}

	/**
	 * Runs the same write synchronously and lists every processed record in the response.
	 */
	private static class ProcessMasterServiceImpl extends ProcessMasterServiceBase {

		private ProcessMasterServiceImpl(String name, INmeMasterView view, INmeDataModel model, INmeExecutor executor, INmeSecurity security) {
			super(name, view, model, executor, security);
		}

		@Override
		public void execute(final Element request, final Element response, final INmeServiceRequestInfo requestInfo) throws NmeException {
			final NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
			tsrc.setAttribute("SERVICE_NAME", this.name);
			final NmeTaskMetadata nmd = new NmeTaskMetadata(this.name, this.typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");

			// LinkedHashMap keeps the order in which steward.execute results were added, so the
			// recordList follows that order.
			final Map<Long, IProcessedRecordInfo> recInfoList = new LinkedHashMap<>();
			final INmeTaskRunnable run = new NmeLoadTaskRunnableBase(this.model, new WsMasterRestartRecordProcessorProvider(recInfoList)) {

				@Override
				public void prepare(final INmeBatchTransaction tran, final INmeProgressReporter progress, final INmeTaskExecutionContext ctx) throws NmeException {
					prepareData(request, requestInfo, recInfoList, tran, progress.createSubtask("Processing data"), ctx);
				}
			};
			// The callback reads recInfoList, which only prepare fills inside the task, so the
			// response is built from whatever the task produced.
			invokeSync(nmd, run, () -> appendProcessedRecordsInfo(response, recInfoList.values()));
		}

		/**
		 * Creates one recordList element and appends every record, including nested related
		 * records, below it.
		 */
		public static void appendProcessedRecordsInfo(final Element response, final Collection<IProcessedRecordInfo> recInfoList) {
			final Element elList = XmlDomUtil.appendNewElement(response, "recordList");
			for (final IProcessedRecordInfo recInfo : recInfoList) {
				appendProcessedRecord(elList, recInfo);
			}
		}

		/**
		 * Writes id and recordChange as attributes, then one element per relationship name under
		 * relationships, recursing for each related record to any depth.
		 */
		private static void appendProcessedRecord(final Element element, final IProcessedRecordInfo recInfo) {
			final Element recEl = XmlDomUtil.appendNewElement(element, "record");
			XmlDomUtil.setAttribute(recEl, "id", Long.toString(recInfo.getId()));
			XmlDomUtil.setAttribute(recEl, "recordChange", recInfo.getRecordChange());
			final Element relatedEl = XmlDomUtil.appendNewElement(recEl, EL_RELATIONSHIPS);
			for (final Map.Entry<String, List<IProcessedRecordInfo>> rel : recInfo.getRelatedRecords().entrySet()) {
				final Element relationEl = XmlDomUtil.appendNewElement(relatedEl, rel.getKey());
				for (final IProcessedRecordInfo relInfo : rel.getValue()) {
					appendProcessedRecord(relationEl, relInfo);
				}
			}
		}

		@Override
		public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			final XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);
			addResultListToResponseSchema(schema, sequence);
		}

		/**
		 * Static so other services can reuse it. RecordType declares only the recordChange
		 * (required) and id (optional) attributes.
		 */
		public static void addResultListToResponseSchema(XmlSchema schema, final XmlSchemaSequence targetSequence) {

			final XmlSchemaSequence recordListSeq = new XmlSchemaSequence();
			final XmlSchemaComplexType recordListType = WsdlBuilder.createSchemaComplexType(schema, "RecordListType", recordListSeq);
			final XmlSchemaComplexType recordType = WsdlBuilder.createSchemaComplexType(schema, "RecordType", new XmlSchemaSequence());
			recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("recordChange", Constants.XSD_STRING, true));
			recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("id", Constants.XSD_LONG, false));
			recordListSeq.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 0, Long.MAX_VALUE));
			targetSequence.getItems().add(WsdlBuilder.createSchemaElement("recordList", recordListType.getQName(), 1, 1));
		}
	}

	/**
	 * Turns record elements of one entity type into steward operations, recursing into related
	 * records with new bundles for child types.
	 */
	private static class WriterBundle {

		/**
		 * Only MASTER-origin columns, matching appendColumns; readColumns ignores attribute
		 * elements for any other name.
		 */
		private final INmeMasterColumn[] cols;
		/**
		 * Ids already seen by this bundle. prepareData and processRelatedRecords create a fresh
		 * bundle each time, so duplicates are caught among records handled by one bundle, for
		 * example siblings inside one relationship element.
		 */
		private final Set<Long> knownKeys = new HashSet<>();
		private final String name;
		private final INmeMasterEntity type;
		private final INmeBatchTransaction tran;
		private final INmeSecurity security;
		private final IIdentity identity;
		private final INmeSteward steward;
		private final INmeDataModel model;

		private WriterBundle(final INmeMasterEntity type, final INmeBatchTransaction tran, final INmeSecurity security, final IIdentity identity, final INmeSteward steward, final INmeDataModel model) {
			this.type = type;
			this.security = security;
			this.identity = identity;
			this.steward = steward;
			this.tran = tran;
			final List<INmeMasterColumn> colList = new ArrayList<>();
			for (final INmeMasterColumn col : type.getColumns()) {
				if (col.getOrigin() != MasterColumnOrigin.MASTER) {
					continue;
				}
				colList.add(col);
			}
			this.cols = colList.toArray(new INmeMasterColumn[] {});
			this.name = type.getName();
			this.model = model;
		}

		/**
		 * Reads the record's children, validates the change type against id and attributes, then
		 * queues the matching steward operation and processes related records with this record as
		 * parent.
		 */
		public void process(final Element recordEl, final ParentRecordInfo parentRec, AtomicLong negativeIdCounter) throws NmeException {
			Long id = null;
			String changeType = null;
			Element attributes = null;
			Element relationships = null;
			// Unrecognised child elements are ignored, and a repeated element overwrites the
			// earlier value.
			for (final Element kid : XmlDomUtil.getChildElements(recordEl)) {
				final String localName = kid.getLocalName();
				if ("id".equals(localName)) {
					// Long.parseLong throws NumberFormatException for non-numeric text, not
					// NmeClientErrorException.
					id = Long.parseLong(XmlDomUtil.getTextFromChilds(kid));
				} else if ("change_type".equals(localName)) {
					changeType = XmlDomUtil.getTextFromChilds(kid);
				} else if (EL_ATTRIBUTES.equals(localName)) {
					attributes = kid;
				} else if (EL_RELATIONSHIPS.equals(localName)) {
					relationships = kid;
				}
			}
			if (changeType == null) {
				throw new NmeClientErrorException("Property {0} is missing on {1}", "change_type", this.name);
			}
			// The length check rejects values such as "IU" or an empty string, which
			// String.contains alone would accept.
			if ((changeType.length() != 1) || !"IUXN".contains(changeType)) {
				throw new NmeClientErrorException("Invalid value for change_type ({0}): Only I, U, X and N are allowed", changeType);
			}
			// Only inserts may omit the id, and inserts must omit it because they receive a
			// temporary one below.
			if ((id == null) && !"I".equals(changeType)) {
				throw new NmeClientErrorException("Property {0} is missing on {1} and change_type is not I", "id", this.name);
			}
			if ((id != null) && "I".equals(changeType)) {
				throw new NmeClientErrorException("Property {0} is present on {1} and change_type is I", "id", this.name);
			}
			// X and N may omit attributes; attributes supplied with X are never read.
			if ((attributes == null) && ("I".equals(changeType) || "U".equals(changeType))) {
				throw new NmeClientErrorException("Attributes are missing on {0} and change_type is {1}", this.name, changeType);
			}

			if ("I".equals(changeType)) {
				// inserted records get temporary negative ids
				final long parentId = negativeIdCounter.decrementAndGet();
				this.steward.addCreateMasterRecord(parentId, readColumns(attributes, parentRec), this.type);
				processRelatedRecords(relationships, true, parentId, this.steward, this.model, negativeIdCounter);
				return;
			}
			// A child of an inserted parent must be inserted as well, since the parent exists only
			// under a temporary id.
			if ((parentRec != null) && parentRec.isInsert()) {
				throw new NmeClientErrorException("Input record {0}:{1} has change_type {2} but parent record had I", this.name, id, changeType);
			}
			// Checked only for U, X and N; inserts have no id to compare.
			if (this.knownKeys.contains(id)) {
				throw new NmeClientErrorException("Duplicate input record for {0}: {1}", this.name, id);
			}
			this.knownKeys.add(id);
			if ("U".equals(changeType)) {
				this.steward.addEditMasterRecord(id, readColumns(attributes, parentRec), this.type);
				processRelatedRecords(relationships, false, id, this.steward, this.model, negativeIdCounter);
				return;
			}
			if ("X".equals(changeType)) {
				this.steward.addDeleteMasterRecord(id, this.type);
				processRelatedRecords(relationships, false, id, this.steward, this.model, negativeIdCounter);
			} else {
				// N queues a touch of the record and then processes its related records.
				this.steward.addTouchRecord(id, this.type);
				final int count = processRelatedRecords(relationships, false, id, this.steward, this.model, negativeIdCounter);
				if (count < 0) {
					throw new NmeClientErrorException("Input record {0}:{1} has change_type {2} but no related records", this.name, id, changeType);
				}
			}
		}

		/**
		 * Maps attribute elements by local name, converts each MASTER column value with its column
		 * type, and adds the parent key for related records.
		 */
		private Map<INmeColumnBase, Object> readColumns(final Element recordEl, final ParentRecordInfo parentRec) throws NmeClientErrorException {
			final Map<String, String> colData = new HashMap<>();
			for (final Element kid : XmlDomUtil.getChildElements(recordEl)) {
				colData.put(kid.getLocalName(), XmlDomUtil.getTextFromChilds(kid));
			}

			final Map<INmeColumnBase, Object> colValues = new HashMap<>();
			boolean someColumnPresent = false;
			for (final INmeMasterColumn col : this.cols) {
				final String colName = col.getName();
				final String val = colData.get(colName);
				if (val == null) {
					continue;
				}
				// The key is resolved through type.getColumnByName and the text is converted by
				// col.getType().fromObject, which may throw for an unparsable value.
				colValues.put(this.type.getColumnByName(colName), col.getType().fromObject(val));
				someColumnPresent = true;
			}
			// Checked before the parent key is added, so a related record still needs at least one
			// own attribute.
			if (!someColumnPresent) {
				throw new NmeClientErrorException("Record has no data attributes filled");
			}
			if (parentRec != null) {
				// The child's key column receives the parent id, which is a negative temporary id
				// when the parent is being inserted.
				colValues.put(this.type.getColumnByName(parentRec.getRelationship().getChildKeyColumn()), parentRec.getId());
			}
			return colValues;
		}

		/**
		 * Returns the number of record elements processed across all relationship elements, or 0
		 * when relationships is absent.
		 */
		private int processRelatedRecords(final Element relationships, final boolean parentIsInsert, final long parentId, final INmeSteward steward, final INmeDataModel model,
				AtomicLong negativeIdCounter) throws NmeException {
			if (relationships == null) {
				return 0;
			}
			int count = 0;
			for (final Element kidRel : XmlDomUtil.getChildElements(relationships)) {
				final String nameRel = kidRel.getLocalName();
				// Resolved by name on this entity type without a backward check, so relationships
				// the request schema omits are still accepted.
				final INmeMasterRelationship rel = this.type.getRelationshipByName(nameRel);
				if (rel == null) {
					throw new NmeClientErrorException("Element \"{0}\" does not map to any relationship", nameRel);
				}
				final INmeMasterEntity subtype = rel.getChild();
				// One bundle per relationship element, shared by all records inside it.
				final WriterBundle wb = new WriterBundle(subtype, this.tran, this.security, this.identity, steward, model);
				for (final Element kidRec : XmlDomUtil.getChildElements(kidRel)) {
					// Incremented before the name check, so the count includes the element that
					// fails it.
					count++;
					final String nameRec = kidRec.getLocalName();
					if (!nameRec.equals(subtype.getName())) {
						throw new NmeClientErrorException("Element \"{0}\" not allowed in relationship \"{1}\"", nameRec, nameRel);
					}
					// A new ParentRecordInfo per record carries the relationship, parent id and
					// insert flag that the child's process and readColumns rely on.
					final ParentRecordInfo parentRec = new ParentRecordInfo(rel, parentId, parentIsInsert);
					wb.process(kidRec, parentRec, negativeIdCounter);
				}
			}
			return count;
		}
	}
}
