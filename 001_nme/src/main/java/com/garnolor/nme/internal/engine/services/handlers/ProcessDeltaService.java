/*
 * Exposes delta writing of instance-layer records as four web services that share one
 * NmeDeltaWriterCreator: a synchronous write, an asynchronous write, a reader for the asynchronous
 * result, and a preview. Each request's child elements are named after instance entities. Each
 * child is routed to a writer created once per entity, then central writers are processed before
 * all others. The synchronous service runs through the executor and answers with the
 * processed-record info. The async service answers with a task id and stores the serialized record
 * info in the task context for the get service, which is linked to it by its type id. The preview
 * service runs the same writing inside a preview request instead of the executor.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.load.BatchLoadTransactionWrapper;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.rw.AutonomousEntity;
import com.garnolor.nme.internal.engine.services.handlers.rw.CentralEntity;
import com.garnolor.nme.internal.engine.services.handlers.rw.DependentEntity;
import com.garnolor.nme.internal.engine.services.handlers.rw.INmeDeltaEntityConfig;
import com.garnolor.nme.internal.engine.services.handlers.rw.INmeInputColumnsProvider;
import com.garnolor.nme.internal.engine.services.handlers.rw.NmeDeltaBaseWriter;
import com.garnolor.nme.internal.engine.services.handlers.rw.NmeServicePreviewUtil;
import com.garnolor.nme.internal.engine.services.handlers.rw.WsRestartRecordProcessorProvider;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Configuration bean: name, entities and sourceDeletionStrategy must be set before createServices
 * is called, because that call reads them once to build the shared writer creator.
 */
public class ProcessDeltaService implements INmeServiceCreator {
	
	/**
	 * Base name from which every service name is derived, e.g. the default yields processDelta,
	 * processDeltaAsync, processDeltaAsyncGet and processDeltaPreview.
	 */
	private String name = "processDelta";
	
	/**
	 * When left null, the writer creator treats every instance entity as autonomous, using its
	 * source columns.
	 */
	private INmeDeltaEntityConfig[] entities;
	
	private SourceDeletionStrategy sourceDeletionStrategy;
	
	/**
	 * One writer creator is built here and passed to the write, async and preview services, so
	 * their request schemas and writers use the same entity configuration.
	 */
	@Override
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor,
			INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) throws NmeConfigException {
		final NmeDeltaWriterCreator writerCreator = new NmeDeltaWriterCreator(models.getDataModel(), this, security, ctx);

		final Collection<INmeService> ret = new ArrayList<>();
		ret.add(new ProcessDeltaServiceImpl(name, models.getDataModel(), executor, writerCreator));
		final ProcessDeltaAsyncServiceImpl async = new ProcessDeltaAsyncServiceImpl(name + "Async", models.getDataModel(), executor, writerCreator);			
		ret.add(async);
		// The get service receives the async service's type id, e.g. "service.processDeltaAsync"
		// for the default name, rather than a writer creator, since it only reads stored results.
		ret.add(new ProcessDeltaAsyncGetServiceImpl(
		        name + "AsyncGet", async.getTypeId(),
		        executor));
		ret.add(new ProcessDeltaPreviewServiceImpl(name + "Preview", models.getDataModel(), executor, writerCreator));
		return ret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public INmeDeltaEntityConfig[] getEntities() {
		return entities;
	}

	public void setEntities(INmeDeltaEntityConfig[] entities) {
		this.entities = entities;
	}

	public SourceDeletionStrategy getSourceDeletionStrategy() {
		return sourceDeletionStrategy;
	}

	public void setSourceDeletionStrategy(SourceDeletionStrategy sourceDeletionStrategy) {
		this.sourceDeletionStrategy = sourceDeletionStrategy;
	}

	/**
	 * Holds the request schema and the two-pass writing logic shared by the sync, async and
	 * preview services; subclasses differ only in how prepareData is invoked and what they answer.
	 */
	private static abstract class ProcessDeltaServiceBase extends NmeServiceBase {

	    private static final String SERVICE_GROUP = "Write services";

        private static final boolean IS_DATA_SERVICE = true;
	    /** service type, based on service name */
	    protected final String typeId;
        protected final NmeDeltaWriterCreator writerCreator;
	    /**
	     * Used both to build the request schema and to resolve request element names to instance
	     * entities.
	     */
	    protected INmeDataModel model;

	    /**
	     * Default constructor.
	     *
	     * @param name service name
	     * @param model data model
	     * @param executor NME executor
	     * @param writerCreator helper class with the writer
	     */
	    private ProcessDeltaServiceBase(String name, INmeDataModel model, INmeExecutor executor,
	            final NmeDeltaWriterCreator writerCreator) {
	        super(name, SERVICE_GROUP, IS_DATA_SERVICE, executor);
	        // Task type id derived from the service name, e.g. name "processDeltaAsync" gives
	        // "service.processDeltaAsync"; it is also used as the NmeTaskMetadata type of each
	        // executor task.
	        this.typeId = "service." + name;
	        this.model = model;
	        this.writerCreator = writerCreator;
	    }
	    
	    /**
	     * Builds one repeatable element (0 to Long.MAX_VALUE occurrences) per instance entity that
	     * has a delta configuration; entities with no configuration are left out of the schema and
	     * are rejected at write time.
	     */
	    @Override
		public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);
			
			final List<String> values = Arrays.asList("I", "U", "D", "X");
			// The enum type is created once and referenced by the change_type element of every
			// non-dependent entity type.
			final XmlSchemaSimpleType enumSchemaSimpleType = WsdlBuilder.createSchemaEnumType(schema, "ChangeTypeType", values);
	
			for (final INmeInstanceEntity type : model.getInstanceLayer().getEntities()) {
				final INmeDeltaEntityConfig.INmeDeltaEntity deltaEntity = writerCreator.getDeltaEntity(type);
				
				if (deltaEntity != null) {
					XmlSchemaSequence typeSeq = new XmlSchemaSequence();
					XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "EntityType", typeSeq);
					typeSeq.getItems().add(WsdlBuilder.createSchemaElement("source_id", Constants.XSD_STRING, 1, 1));
					typeSeq.getItems().add(WsdlBuilder.createSchemaElement("origin", Constants.XSD_STRING, 1, 1));
					// Dependent entities carry only source_id and origin plus their input columns;
					// change_type and source_timestamp are offered only for the other entities.
					if (!deltaEntity.isDependentEntity()) {
						typeSeq.getItems().add(WsdlBuilder.createSchemaElement("change_type", enumSchemaSimpleType.getQName(), 1, 1));
						typeSeq.getItems().add(WsdlBuilder.createSchemaElement("source_timestamp", Constants.XSD_DATETIME, 0, 1));
					}
					for (INmeInstanceColumn column : deltaEntity.getInputColumns()) {
						// Every input column is optional (0..1) and typed through ServiceUtil's
						// mapping of the column type to an XSD type.
						final QName columnType = ServiceUtil.getSchemaType(column.getType());
						
						XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);
						typeSeq.getItems().add(columnElem);
					}					
					sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0,
							Long.MAX_VALUE));
				}
			}
		}

		/**
		 * Variant used inside executor tasks: reports progress on the given subtask and copies the
		 * request root's attribute name/value pairs into the task context properties before
		 * writing.
		 */
		protected void prepareData(Element request, INmeServiceRequestInfo requestInfo,
				final Map<Long, IProcessedRecordInfo> recInfoList, INmeBatchTransaction tran,
				INmeTaskExecutionContext taskCtx, INmeProgressReporter subtask) throws NmeException {
			subtask.taskStarted();

			for (final String[] attr : XmlDomUtil.getAttributesNs(request, null)) {
				taskCtx.setPropperty(attr[0], attr[1]);
			}
						
			// Delegates to the plain variant, which the preview service calls directly without a
			// task context or progress reporting.
			prepareData(request, requestInfo, recInfoList, tran);
			
			subtask.taskFinished();
		}
		
		/**
		 * Two phases: first every child element is handed to the writer of its entity, creating
		 * writers on first use, then the writers are processed and closed in two passes.
		 */
		protected void prepareData(Element request, INmeServiceRequestInfo requestInfo,
				final Map<Long, IProcessedRecordInfo> recInfoList, INmeBatchTransaction tran) throws NmeException {
			final Map<INmeInstanceEntity, INmeDeltaEntityConfig.INmeDeltaWriter> writers = new HashMap<>();

			// prepare writers -> get security, open tran entities, collect
			// record changes not linked to
			// delta entity here yet
			for (final Element kid : XmlDomUtil.getChildElements(request)) {
				// Only the local name is matched, so an element maps to an entity regardless of
				// its namespace.
				final String entityName = kid.getLocalName();

				final INmeInstanceEntity type = model.getInstanceLayer().getEntity(entityName);
				// An unknown element aborts the whole request with a client error before any
				// writer has processed a record.
				if (type == null) {
					throw new NmeClientErrorException(
							"Element \"{0}\" does not map to any instance entity",
							new Object[]{entityName});
				}
				
				// Writers are looked up per entity; createWriter itself puts the new writer (and
				// any dependent writers) into this map, so later elements of the same entity reuse
				// it.
				INmeDeltaEntityConfig.INmeDeltaWriter w = writers.get(type);
				if (w == null) {
					w = writerCreator.createWriter(type, tran, requestInfo, writers);
				}

				w.addRecord(kid);
			}

			
			// we have collected writers, so we can process the records

			// first we process primary table content
			final Map<INmeInstanceEntity, NmeDeltaBaseWriter.CentralEntityInfo> drivingLookups = new HashMap<>();
			// Central writers run in the first pass and all others in the second; both get the
			// same drivingLookups map, so whatever central writers store in it is available when
			// dependent writers run.
			for (final INmeDeltaEntityConfig.INmeDeltaWriter w : writers.values()) {
				if (w.isCentralWriter()) {
					w.process(drivingLookups, recInfoList);
					w.close();
				}
			}

			// next we process linking content
			for (final INmeDeltaEntityConfig.INmeDeltaWriter w : writers.values()) {
				// This pass also covers dependent writers that createWriter added eagerly even if
				// the request had no element for them.
				if (!w.isCentralWriter()) {
					w.process(drivingLookups, recInfoList);
					w.close();
				}
			}
		}
	}

	/**
	 * Writes records of the incoming XML and returns info about the processed records.
	 *
	 */
	private static class ProcessDeltaServiceImpl extends ProcessDeltaServiceBase {

	    /**
	     * Default constructor
	     * @param name service name
	     * @param model data model
	     * @param executor NME executor
	     * @param writerCreator helper class with the writer
	     */
	    private ProcessDeltaServiceImpl(String name, INmeDataModel model, INmeExecutor executor,
	            final NmeDeltaWriterCreator writerCreator
	    ) {
	        super(name,  model, executor, writerCreator);
	    }

	    @Override
		public void execute(final Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
			// Identifies the caller and the service on the executor task.
			final NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
			tsrc.setAttribute("SERVICE_NAME", name);
			final NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId,  NmeTaskMetadata.NmeTaskType.RW_WS,  tsrc,  "CONSOLIDATION");
			
			// Shared between the record processor provider and the OK callback; writers fill it
			// during prepareData, keyed by record id.
			final Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();

			final INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model,
					new WsRestartRecordProcessorProvider(recInfoList, writerCreator)) {
			    
                // Wraps the batch transaction and runs the shared writing logic inside the
                // executor task.
                @Override
                protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                    final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction);
                    prepareData(request, requestInfo, recInfoList, bTran, ctx, progress.createSubtask("Processing data"));
                }
            };


            // invokeSync throws on failure or abort, so processed-record info is appended to the
            // response only for a successful task.
            invokeSync(nmd, run, () -> ServiceUtil.appendProcessedRecordsInfo(response, recInfoList.values()));
	    }

    	@Override
    	public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
    		XmlSchemaSequence sequence = new XmlSchemaSequence();
    		schemaType.setParticle(sequence);
    		
    		ServiceUtil.addResultListToResponseSchema(schema, sequence);
    	}
	}

	private static class ProcessDeltaAsyncServiceImpl extends ProcessDeltaServiceBase {

	    /**
	     * Default constructor.
	     *
	     * @param name service name
	     * @param model data model
	     * @param executor NME executor
	     * @param writerCreator helper class with the writer
	     */
	    private ProcessDeltaAsyncServiceImpl(String name, INmeDataModel model, INmeExecutor executor,
	            final NmeDeltaWriterCreator writerCreator
	    ) {
	        super(name,  model, executor, writerCreator);
	    }

		/**
		 * Read by createServices to give the get service the type id of this service's tasks.
		 */
		public String getTypeId() {
			return typeId;
		}

		@Override
		public void execute(final Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
			final NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
			tsrc.setAttribute("SERVICE_NAME", name);
			final NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId,  NmeTaskMetadata.NmeTaskType.RW_WS,  tsrc,  "CONSOLIDATION");

			final Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();
			
			final INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model,
			        new WsRestartRecordProcessorProvider(recInfoList, writerCreator)) {
                
                @Override
                protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                    final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction);
                    prepareData(request, requestInfo, recInfoList, bTran, ctx, progress.createSubtask("Processing data"));
                    // Called after all writers are processed, so the serialized data in the task
                    // context holds the info of every processed record.
                    storeAsyncResult(ctx, recInfoList);
                }
            };
			
			// Returns as soon as the task is submitted; failures of the task itself are not
			// reported in this response, only the task id is.
			final INmeTaskHandle taskHandle = executor.invokeAsync(nmd, run);
			ServiceUtil.appendTextElement(response, "taskId",
			        Long.toString(taskHandle.getId()));
		}
		
		@Override
		public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);
			
			sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_STRING, 1, 1));
		}
	}

    /**
     * Reads results of tasks whose type id matches the async write service; it needs no writer
     * creator or data model.
     */
    private static class ProcessDeltaAsyncGetServiceImpl
            extends GetAsyncResultServiceBase {

        /**
         * The constructor.
         * @param name service name
         * @param asyncTypeId type id of the async service whose results are read
         * @param executor NME executor
         */
        private ProcessDeltaAsyncGetServiceImpl(final String name,
                final String asyncTypeId,
                final INmeExecutor executor) {
            super(name, asyncTypeId, true, executor);
        }
        
    }

    /**
     * Helper class enabling to create a writer taking in account requested entity relations.
     *
     *
     */
	private static class NmeDeltaWriterCreator implements INmeInputColumnsProvider {
		
		/** Name of the service using the writer */
		private final String serviceName;
		
		/** Security object */
		private final INmeSecurity security;
		
		/**
		 * Entity to delta configuration; an entity missing here cannot appear in the request
		 * schema or be written.
		 */
		private final Map<INmeInstanceEntity, INmeDeltaEntityConfig.INmeDeltaEntity> entitiesMap = new HashMap<>();
		/**
		 * Central entity to its dependent entities, used to create dependent writers together with
		 * the central one.
		 */
		private final MultiHashMap<INmeInstanceEntity, INmeInstanceEntity> dependentEntitiesMap = new MultiHashMap<>();
	
		private NmeDeltaWriterCreator(INmeDataModel model, ProcessDeltaService cfg, INmeSecurity security, INmeConfigContext configCtx)
				throws NmeConfigException {
			this.serviceName = cfg.getName();
			this.security = security;
			
			// Explicit configuration path: each bean creates its delta entity, registering central
			// entities in a shared name-keyed map as needed.
			if (cfg.getEntities() != null) {
				final Map<String, CentralEntity> centralEntities = new HashMap<>();
				
				for (final INmeDeltaEntityConfig bean : cfg.getEntities()) {
					final INmeDeltaEntityConfig.INmeDeltaEntity entity = bean.create(model, centralEntities, cfg.getSourceDeletionStrategy(), configCtx);
					entitiesMap.put(entity.getEntity(), entity);
				}

				// Resolves central and dependent entity names back to instance entities so that
				// createWriter can find dependents by entity.
				for (final CentralEntity ent : centralEntities.values()) {
					INmeInstanceEntity t = model.getInstanceLayer().getEntity(ent.getName());
					for (DependentEntity depEnt : ent.getDependentEntities()) {
						INmeInstanceEntity dt = model.getInstanceLayer().getEntity(depEnt.getName());
						dependentEntitiesMap.put(t, dt);
					}
				}
			} else {
				// Without configuration every instance entity becomes autonomous over its source
				// columns, and no dependent relations exist.
				for (final INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
					AutonomousEntity.NmeDeltaAutonomousEntity ae = new AutonomousEntity.NmeDeltaAutonomousEntity(entity, entity.getSourceColumns(), null);
					entitiesMap.put(entity, ae);					
				}
			}
		}
		

		/**
		 * Returns null for entities with no delta configuration, which createRequestSchema uses to
		 * skip them.
		 */
		INmeDeltaEntityConfig.INmeDeltaEntity getDeltaEntity(INmeInstanceEntity entity) {
			return entitiesMap.get(entity);
		}


		/**
		 * Same lookup as getDeltaEntity, returning the configured input columns, or null when the
		 * entity is not configured.
		 */
		@Override
		public INmeInstanceColumn[] getInputColumns(INmeInstanceEntity entity) {
			final INmeDeltaEntityConfig.INmeDeltaEntity depEntity = entitiesMap.get(entity);
			if (depEntity == null) {
				return null;
			} else {
				return depEntity.getInputColumns();
			}
		}
	
		
		/**
		 * Opens a security write session for the entity, then creates its writer and writers for
		 * its dependent entities, registering all of them in the writers map. For example, with
		 * central A having dependents B and C, the first A element creates writers for B, C and A;
		 * a later B element then finds B's writer already present.
		 */
		INmeDeltaEntityConfig.INmeDeltaWriter createWriter(INmeInstanceEntity entity, INmeBatchTransaction tran, INmeServiceRequestInfo requestInfo, Map<INmeInstanceEntity, INmeDeltaEntityConfig.INmeDeltaWriter> writers) throws NmeException {
				// security first, create write session before the transaction is
				// entered, so all lookup sessions can be entered too
				final INmeSecurity.INmeSecurityWriteSession securityWriteSession = security.actionWriteEntity(requestInfo, entity);

				// The security check runs before this lookup, so an unconfigured entity still
				// triggers actionWriteEntity before the client error is thrown.
				final INmeDeltaEntityConfig.INmeDeltaEntity ent = entitiesMap.get(entity);
				if (ent == null) {
					throw new NmeClientErrorException(
							"Entity {0} cannot be written in service {1}",
							new Object[]{entity.getName(), serviceName});
				}

				final INmeDeltaEntityConfig.INmeDeltaWriter writer = ent.createWriter(tran, securityWriteSession);
				
				List<INmeInstanceEntity> depEntities = dependentEntitiesMap.get(entity);
				if (depEntities != null) {
					for (INmeInstanceEntity depEntity : depEntities) {
						// A dependent that already has a writer, e.g. because its elements came
						// before the central entity's, keeps that writer.
						if (writers.containsKey(depEntity)) {
							continue;
						}
						final INmeSecurity.INmeSecurityWriteSession depSecurityWriteSession = security.actionWriteEntity(requestInfo, depEntity);
						
						final INmeDeltaEntityConfig.INmeDeltaEntity depEnt = entitiesMap.get(depEntity);
						final INmeDeltaEntityConfig.INmeDeltaWriter depWriter = depEnt.createWriter(tran, depSecurityWriteSession);
						writers.put(depEntity, depWriter);
					}
				}
				
		        // Registered last, so the central writer is in the map for the following elements
		        // of the same entity.
		        writers.put(entity, writer);			
			return writer;
		}
	}

    /**
     * Service invoked in the test (sandbox) mode only (NME preview functionality)
     *
     *
     */
    private static class ProcessDeltaPreviewServiceImpl extends ProcessDeltaServiceBase {

        /**
         * Default constructor.
         *
         * @param name Name of the service.
         * @param model Data model on which the service operates
         * @param executor NME executor
         * @param writerCreator helper class with the writer
         */
        private ProcessDeltaPreviewServiceImpl(final String name, final INmeDataModel model,
                final INmeExecutor executor, final NmeDeltaWriterCreator writerCreator) {
            super(name, model, executor, writerCreator);
        }

        /**
         * Runs the writing directly inside a preview request instead of an executor task, then
         * writes the preview output into the response.
         */
        @Override
        public void execute(final Element request, final Element response,
                final INmeServiceRequestInfo requestInfo) throws NmeException {

            final Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();

            boolean showAll = false;
            // Only an attribute named exactly showAll with value exactly "true" enables full
            // output; any other value leaves it false.
            for (final String[] attr : XmlDomUtil.getAttributesNs(request, null)) {
                if ("showAll".equals(attr[0]) && "true".equals(attr[1])) {
                    showAll = true;
                    break;
                }
            }
            final INmeModelServices.INmePreviewService previewService = model.getModelServices().createPreviewService();
            final INmeModelServices.INmePreviewRequest previewReq = previewService.createRequest(requestInfo.getIdentity());
            try {
                final INmeBatchTransaction transaction = previewReq.getTransaction();
                final BatchLoadTransactionWrapper bTran = new BatchLoadTransactionWrapper(transaction);

                prepareData(request, requestInfo, recInfoList, bTran);
                // Executed only after prepareData has processed and closed all writers against the
                // preview transaction.
                previewReq.execute();

                NmeServicePreviewUtil.output(model, previewReq, response, showAll);
            } finally {
                // Disposes the preview request whether writing or output succeeded or threw.
                DisposableHolder.safeDispose(previewReq);
            }
        }

        @Override
        public void createResponseSchema(final XmlSchema schema,
                final XmlSchemaComplexType schemaType) {
            NmeServicePreviewUtil.createResponseSchema(schema, schemaType);
        }
    }
}
