/*
 * Builds a family of web services that apply manual matching operations (merging, splitting,
 * rematching and isolating records) requested as XML elements, restricted to a configured set of
 * matchings. The creator makes a synchronous service, an asynchronous one, a service that fetches
 * asynchronous results, and a preview service; all but the fetcher share one base that builds the
 * request schema and turns each request child into a steward call. The synchronous and
 * asynchronous variants run the steward inside a load task whose restart processor merges the new
 * master id and isolate flag values into stored records and adjusts the per-record change info
 * collected during preparation. The preview variant runs the same preparation against a preview
 * transaction instead of a task.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.rw.NmeServicePreviewUtil;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public class ProcessMatchService implements INmeServiceCreator {
  private static final String OP_MERGE_INSTANCE = "mergeInstance";//provide all mid columns
  private static final String OP_MERGE_MASTER = "mergeMaster";
  private static final String OP_SPLIT = "split";
  private static final String OP_REMATCH_INSTANCE = "rematch";
  private static final String OP_REMATCH_MASTER = "rematchMaster";
  private static final String OP_ISOLATE_GROUP = "isolateGroup";
  private static final String OP_UN_ISOLATE_GROUP = "unIsolateGroup";

  private static final String XCOL_ENTITY = "entity";
  private static final String XCOL_MASTER_VIEW = "masterView";
  private static final String XCOL_TARGET_MASTER_ID = "targetMasterId";
  private static final String XCOL_ID = "id";
  private static final String XCOL_TARGET_PREFIX = "target_";

  private String name = "processMatch";
  /**
   * Names of matchings the services may touch; when left null, every matching the data model knows
   * is allowed.
   */
  private String matchings[];

  @Override
  public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) throws NmeConfigException {
    // Collected as a set, so listing the same matching twice in the configuration has no extra
    // effect.
    Set<String> configuredMatchings = new HashSet<String>();
    Set<String> allKnownMatchings = models.getDataModel().getAllMatchingNames();
    if (matchings == null) {
      configuredMatchings.addAll(allKnownMatchings);//allow all matchings supported by model if no configuration
    } else {
      for (String m : matchings) {
        // Each configured name must exist in the data model; otherwise assertTrue reports a
        // configuration error naming this service.
        NmeConfigUtil.assertTrue(allKnownMatchings.contains(m), "Unknown matching " + m + " in service " + name, ctx);
        configuredMatchings.add(m);
      }
    }

    Collection<INmeService> ret = new ArrayList<INmeService>();
    // The four services share the same configured matchings; the async variant is kept in a local
    // so its type id can be handed to the result fetcher.
    ret.add(new ProcessMatchServiceImpl(name, models.getDataModel(), executor, security, configuredMatchings));
    ProcessMatchAsyncServiceImpl async = new ProcessMatchAsyncServiceImpl(name + "Async", models.getDataModel(), executor, security, configuredMatchings);
    ret.add(async);
    // The fetcher is tied to the async service through its type id, which is "service." + name +
    // "Async", e.g. "service.processMatchAsync" with the default name.
    ret.add(new ProcessMatchAsyncGetServiceImpl(name + "AsyncGet", async.getTypeId(), executor));
    ret.add(new ProcessMatchPreviewServiceImpl(name + "Preview", models.getDataModel(), executor, security, configuredMatchings));
    return ret;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String[] getMatchings() {
    return matchings;
  }

  public void setMatchings(String[] matchings) {
    this.matchings = matchings;
  }

  abstract private static class ProcessMatchServiceBase extends NmeServiceBase {
    private static final String SERVICE_GROUP = "Write services";
    private static final boolean IS_DATA_SERVICE = false;
    /**
     * Built as "service." + name and used as the task type id, which also links the async service
     * to its result fetcher.
     */
    protected final String typeId;
    protected final INmeDataModel model;
    protected final INmeSecurity security;
    /**
     * Union of master id columns over all entities' configured matchings; the LinkedHashSet drops
     * duplicates shared by several entities and keeps first-seen order, so the generated
     * mergeInstance schema lists its target_ elements in a stable order.
     */
    private final LinkedHashSet<String> allSupportedMasterIdColumns;
    /**
     * Per instance entity, only the matchings whose names are configured; every entity of the
     * instance layer gets an entry, possibly an empty list, so lookups by a known entity never
     * return null.
     */
    protected final Map<INmeInstanceEntity, List<INmeMatchingOperation.INmeMatchingColumns>> supportedMatchingsMap;
    /**
     * Per instance entity, the master id columns of its configured matchings; mergeInstance must
     * supply exactly this set of target_ columns.
     */
    private final Map<INmeInstanceEntity, Set<String>> supportedMidColumnsMap;

    private ProcessMatchServiceBase(String name, INmeDataModel model, INmeExecutor executor, INmeSecurity security, Set<String> configuredMatchings) {
      super(name, SERVICE_GROUP, IS_DATA_SERVICE, executor);
      allSupportedMasterIdColumns = new LinkedHashSet<String>();
      supportedMatchingsMap = new HashMap<INmeInstanceEntity, List<INmeMatchingOperation.INmeMatchingColumns>>();
      supportedMidColumnsMap = new HashMap<INmeInstanceEntity, Set<String>>();
      this.typeId = "service." + name;
      this.model = model;
      this.security = security;

      // Walks every instance entity once, filtering its matchings by name against the configured
      // set and filling both maps and the column union together.
      for (INmeInstanceEntity type : this.model.getInstanceLayer().getEntities()) {
        List<INmeMatchingOperation.INmeMatchingColumns> mcList = new ArrayList<INmeMatchingOperation.INmeMatchingColumns>();
        Set<String> midColumns = new HashSet<String>();
        for (INmeMatchingOperation.INmeMatchingColumns matching : type.getMatchings()) {
          if (configuredMatchings.contains(matching.getName())) {
            allSupportedMasterIdColumns.add(matching.getMasterIdColumn());
            mcList.add(matching);
            midColumns.add(matching.getMasterIdColumn());
          }
        }
        supportedMatchingsMap.put(type, mcList);
        supportedMidColumnsMap.put(type, midColumns);
      }
    }

    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      {
        // The request is one sequence of operation elements, each optional and repeatable, so an
        // empty request is valid and several operations can be mixed in one call.
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        //master operations
        {
          XmlSchemaSequence seqMergeMaster = new XmlSchemaSequence();
          XmlSchemaComplexType mergeMasterType = WsdlBuilder.createSchemaComplexType(schema, "mergeMasterType", seqMergeMaster);
          seqMergeMaster.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ENTITY, Constants.XSD_STRING, 1L, 1L));
          seqMergeMaster.getItems().add(WsdlBuilder.createSchemaElement(XCOL_MASTER_VIEW, Constants.XSD_STRING, 1L, 1L));
          seqMergeMaster.getItems().add(WsdlBuilder.createSchemaElement(XCOL_TARGET_MASTER_ID, Constants.XSD_LONG, 1L, 1L));
          // At least one id is required by the schema; a merge of fewer than two masters is left
          // to the steward to handle.
          seqMergeMaster.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ID, Constants.XSD_LONG, 1L, Long.MAX_VALUE));//we need at least 2 records to merge, but no negative assumptions on process
          sequence.getItems().add(WsdlBuilder.createSchemaElement(OP_MERGE_MASTER, mergeMasterType.getQName(), 0L, Long.MAX_VALUE));//no input is valid input
        }

        {
          XmlSchemaSequence seqMergeInstance = new XmlSchemaSequence();
          XmlSchemaComplexType mergeInstanceType = WsdlBuilder.createSchemaComplexType(schema, "mergeInstanceType", seqMergeInstance);
          seqMergeInstance.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ENTITY, Constants.XSD_STRING, 1L, 1L));
          seqMergeInstance.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ID, Constants.XSD_LONG, 1L, 1L));
          // The schema offers a target_ element for every supported master id column across all
          // entities, while parsing checks only the columns of the requested entity.
          for (String mid : allSupportedMasterIdColumns) {
            seqMergeInstance.getItems().add(WsdlBuilder.createSchemaElement(XCOL_TARGET_PREFIX + mid, Constants.XSD_LONG, 1L, 1L));
          }
          sequence.getItems().add(WsdlBuilder.createSchemaElement(OP_MERGE_INSTANCE, mergeInstanceType.getQName(), 0L, Long.MAX_VALUE));//no input is valid input
        }

        addMatchingOperation(OP_SPLIT, schema, sequence);
        addMatchingOperation(OP_REMATCH_INSTANCE, schema, sequence);
        addMatchingOperation(OP_REMATCH_MASTER, schema, sequence);
        addMatchingOperation(OP_ISOLATE_GROUP, schema, sequence);
        addMatchingOperation(OP_UN_ISOLATE_GROUP, schema, sequence);
      }
    }

    /**
     * Builds a complex type named after the operation, e.g. "splitType", holding one entity and
     * one or more ids, and adds the operation as an optional repeatable element; used for all five
     * id-list operations.
     */
    private void addMatchingOperation(String operation, XmlSchema schema, XmlSchemaSequence sequence) {
      XmlSchemaSequence seqSplit = new XmlSchemaSequence();
      XmlSchemaComplexType splitType = WsdlBuilder.createSchemaComplexType(schema, operation + "Type", seqSplit);
      seqSplit.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ENTITY, Constants.XSD_STRING, 1L, 1L));
      seqSplit.getItems().add(WsdlBuilder.createSchemaElement(XCOL_ID, Constants.XSD_LONG, 1L, Long.MAX_VALUE));//we need at least 2 records to split, but no negative assumptions on process
      sequence.getItems().add(WsdlBuilder.createSchemaElement(operation, splitType.getQName(), 0L, Long.MAX_VALUE));//no input is valid input
    }

    /**
     * Variant used inside a task: publishes request attributes to the task context, then does the
     * normal preparation, bracketed by progress events on the given subtask; if preparation
     * throws, taskFinished is not called.
     */
    protected void prepareData(Element request, Map<Long, IProcessedRecordInfo> recInfoList, INmeBatchTransaction tran, INmeTaskExecutionContext taskCtx, INmeProgressReporter subtask) throws NmeException {
      subtask.taskStarted();

      //set request attributes as task context properties
      for (String[] attr : XmlDomUtil.getAttributesNs(request, null)) {
        // Each attribute arrives as a name/value pair, name at index 0 and value at index 1.
        taskCtx.setPropperty(attr[0], attr[1]);
      }

      prepareData(request, recInfoList, tran);
      subtask.taskFinished();
    }

    /**
     * Queues every operation of the request on one steward bound to the transaction, then executes
     * them all at once, so a client error in any operation aborts before anything is executed.
     */
    protected void prepareData(Element request, Map<Long, IProcessedRecordInfo> recInfoList, INmeBatchTransaction tran) throws NmeException {
      INmeSteward steward = NmeSteward.create(tran);


      for (Element manualMatchOp : XmlDomUtil.getChildElements(request)) {
        String opType = manualMatchOp.getLocalName();
        // Every operation element must carry an entity child; its text is the entity name resolved
        // below against the master or instance model depending on the operation.
        Element elEntityName = XmlDomUtil.getSingleChild(manualMatchOp, XCOL_ENTITY, true);
        String entityName = XmlDomUtil.getTextFromChilds(elEntityName);
        //for master operations
        if (OP_MERGE_MASTER.equals(opType)) {
          // mergeMaster resolves the entity inside a named master view, so it reads its own
          // masterView element.
          prepareProcessMergeMasters(steward, manualMatchOp, entityName);
        } else if (OP_REMATCH_MASTER.equals(opType)) {
          INmeMasterView view = model.getMasterModel().getMasterView(entityName);
          if (view == null) {
            throw new NmeClientErrorException("Unknown instance entity {0}", entityName);
          }
          // The view lookup above already rejects an unknown name, so this point is reached only
          // with a non-null view; the entity is looked up by the requested entity name here.
          INmeMasterEntity entity = view.getEntity(entityName);
          if (entity == null) {
            throw new NmeClientErrorException("Unknown instance entity {0}", entityName);
          }
          processMasterMatchingOperation(opType, manualMatchOp, steward, entity);
        } else {
          //for instance operations
          INmeInstanceEntity entity = model.getInstanceLayer().getEntity(entityName);
          if (entity == null) {
            throw new NmeClientErrorException("Unknown instance entity {0}", entityName);
          }
          if (OP_MERGE_INSTANCE.equals(opType)) {
            // The supported sets come from maps keyed by every instance entity, so the entity
            // found here always has an entry.
            prepareProcessMergeInstance(steward, manualMatchOp, supportedMidColumnsMap.get(entity), entity);
          } else {
            // Example: <split><entity>E</entity><id>1</id><id>2</id></split> resolves instance
            // entity E and queues a split of ids 1 and 2 over E's configured matchings.
            processMatchingOperation(opType, manualMatchOp, steward, supportedMatchingsMap.get(entity), entity);
          }
        }
      }
      // Runs all queued operations in request order and returns processed-record info keyed by
      // record id; putAll lets the caller's map be read later by the restart processor and the
      // response writer.
      Map<Long, IProcessedRecordInfo> recordInfos = steward.execute();
      recInfoList.putAll(recordInfos);
    }

    /**
     * Reads masterView, targetMasterId and all id children; entity and other children are skipped
     * by the id loop rather than rejected.
     */
    private void prepareProcessMergeMasters(INmeSteward steward, Element manualMatchOp, String entityName) throws NmeClientErrorException {
      Element elMasterView = XmlDomUtil.getSingleChild(manualMatchOp, XCOL_MASTER_VIEW, true);
      String masterViewName = XmlDomUtil.getTextFromChilds(elMasterView);
      INmeMasterView masterView = model.getMasterModel().getMasterView(masterViewName);
      if (masterView == null) {
        throw new NmeClientErrorException("Unknown master view {0}", masterViewName);
      }
      INmeMasterEntity masterEntity = masterView.getEntity(entityName);
      if (masterEntity == null) {
        throw new NmeClientErrorException("Unknown master entity {0}", entityName);
      }
      Element targetMasterIdElement = XmlDomUtil.getSingleChild(manualMatchOp, XCOL_TARGET_MASTER_ID, true);
      // A targetMasterId that is not a decimal long makes Long.valueOf throw NumberFormatException
      // instead of a client error.
      Long targetMasterId = Long.valueOf(XmlDomUtil.getTextFromChilds(targetMasterIdElement));
      Collection<Long> ids = new ArrayList<Long>();
      // Ids are kept in document order and duplicates are passed through as given.
      for (Element kid : XmlDomUtil.getChildElements(manualMatchOp)) {
        String kidName = kid.getLocalName();
        if (XCOL_ID.equals(kidName)) {
          Long id = Long.parseLong(XmlDomUtil.getTextFromChilds(kid));
          ids.add(id);
        }
      }
      steward.addManualMergeMaster(ids, targetMasterId, masterEntity);
    }

    /**
     * Parses a single-record merge strictly: exactly one id, one target_ value for each of the
     * entity's supported master id columns, and no other elements besides entity.
     */
    private void prepareProcessMergeInstance(INmeSteward steward, Element manualmatchOp, Set<String> supportedMidColumns, INmeInstanceEntity entity) throws NmeException {
      Element[] kids = XmlDomUtil.getChildElements(manualmatchOp);
      Long id = null;
      Map<String, Long> mids = new HashMap<String, Long>();
      for (Element kid : kids) {
        String kidName = kid.getLocalName();
        if (XCOL_ENTITY.equals(kidName)) {
          //entity is resolved by the caller
        } else if (XCOL_ID.equals(kidName)) {
          if (id != null) {
            throw new NmeClientErrorException("id defined more than once in {0}", OP_MERGE_INSTANCE);
          }
          id = Long.parseLong(XmlDomUtil.getTextFromChilds(kid));
        } else if (kidName.startsWith(XCOL_TARGET_PREFIX)) {
          // Strips the "target_" prefix, so "target_mid_a" names column "mid_a".
          String targetMidColumn = kidName.substring(XCOL_TARGET_PREFIX.length());
          if (!supportedMidColumns.contains(targetMidColumn)) {
            throw new NmeClientErrorException("Attribute {0} is not supported target masterIdColumn in operation {1} in service {2}", kidName, OP_MERGE_INSTANCE, this.name);
          }

          Long targetMid = Long.parseLong(XmlDomUtil.getTextFromChilds(kid));
          // Map.put returns the earlier value for the column, so a repeated target_ element is
          // detected here.
          Long old = mids.put(targetMidColumn, targetMid);
          if (old != null) {
            throw new NmeClientErrorException("Duplicate attribute {0} in operation {1}", targetMidColumn, OP_MERGE_INSTANCE);
          }
        } else {
          throw new NmeClientErrorException("Unknown element {0} in operation {1}", kidName, OP_MERGE_INSTANCE);
        }
      }
      if (id == null) {
        throw new NmeClientErrorException("Missing id element or null provided in operation {0}", OP_MERGE_INSTANCE);
      }
      // Every key in mids has been checked to be supported and duplicates were rejected, so equal
      // sizes mean all columns are present. Example: supported {mid_a, mid_b} with target_mid_a=10
      // and target_mid_b=20 gives two entries and passes; omitting one gives 1 against 2 and
      // fails. An entity with no supported columns accepts no target_ element and passes with
      // none.
      if (mids.size() != supportedMidColumns.size()) {
        throw new NmeClientErrorException("Missing some target masterId element(s) in operation {0}", OP_MERGE_INSTANCE);
      }

      steward.addManualMergeInstance(id, mids, entity);
    }

    /**
     * Accepts only id and entity children; from prepareData it is called only for rematchMaster,
     * so the default branch is not reached through that path.
     */
    private void processMasterMatchingOperation(String opType, Element manualmatchOp, INmeSteward manualSteward, INmeMasterEntity entity) throws NmeException {
      List<Long> ids = new ArrayList<Long>();
      for (Element kid : XmlDomUtil.getChildElements(manualmatchOp)) {
        String kidName = kid.getLocalName();
        if (XCOL_ID.equals(kidName)) {
          ids.add(Long.valueOf(XmlDomUtil.getTextFromChilds(kid)));
        } else if (!XCOL_ENTITY.equals(kidName)) {
          throw new NmeClientErrorException("Invalid attribute {0} in operation {1}", kidName, opType);
        }
      }

      switch (opType) {
        case OP_REMATCH_MASTER: {
          // Only the first id is used; later ids are ignored and an operation without ids queues
          // nothing.
          Long masterId = ids.stream().findFirst().orElse(null);
          if (masterId != null) {
            manualSteward.addManualRematchMaster(masterId, entity);
          }
          break;
        }
        default: {
          throw new NmeClientErrorException("Unknown manual operation type {0}", opType);
        }
      }
    }

    /**
     * Collects ids in document order and maps the operation name to the matching steward call,
     * each bound to the entity's configured matchings.
     */
    private void processMatchingOperation(String opType, Element manualmatchOp, INmeSteward manualSteward, List<INmeMatchingOperation.INmeMatchingColumns> supportedMatchings, INmeInstanceEntity entity) throws NmeException {
      List<Long> ids = new ArrayList<Long>();
      for (Element kid : XmlDomUtil.getChildElements(manualmatchOp)) {
        String kidName = kid.getLocalName();
        if (XCOL_ID.equals(kidName)) {
          ids.add(Long.valueOf(XmlDomUtil.getTextFromChilds(kid)));
        } else if (!XCOL_ENTITY.equals(kidName)) {
          throw new NmeClientErrorException("Invalid attribute {0} in operation {1}", kidName, opType);
        }
      }

      switch (opType) {
        case OP_SPLIT: {
          manualSteward.addManualSplit(ids, supportedMatchings, entity);
          break;
        }
        case OP_REMATCH_INSTANCE: {
          manualSteward.addManualRematchInstance(ids, supportedMatchings, entity);
          break;
        }
        case OP_ISOLATE_GROUP: {
          manualSteward.addManualIsolateGroup(ids, supportedMatchings, entity);
          break;
        }
        case OP_UN_ISOLATE_GROUP: {
          manualSteward.addManualUnIsolateGroup(ids, supportedMatchings, entity);
          break;
        }
        default: {
          // Reached for any operation name not handled above, e.g. a misspelled element name whose
          // entity already resolved.
          throw new NmeClientErrorException("Unknown manual operation type {0}", opType);
        }
      }
    }

  }


  private static class ProcessMatchServiceImpl extends ProcessMatchServiceBase {
    private ProcessMatchServiceImpl(String name, INmeDataModel model, INmeExecutor executor, INmeSecurity security, Set<String> configuredMatchings) {
      super(name, model, executor, security, configuredMatchings);
    }


    /**
     * Runs the operations as a synchronous task: the load runnable's prepare step queues and
     * executes them on the task transaction, and the callback writes the processed-record list
     * into the response.
     */
    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
      NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
      tsrc.setAttribute("SERVICE_NAME", name);
      NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
      // Shared by three parties: prepare fills it, the restart processor adjusts change types in
      // it, and the callback serialises it.
      Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<Long, IProcessedRecordInfo>();
      INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model, new ManualMatchRestartRecordProcessor(supportedMatchingsMap, recInfoList)) {

        @Override
        protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
          ProcessMatchServiceImpl.this.prepareData(request, recInfoList, transaction, ctx, progress.createSubtask("Processing data"));
        }
      };

      invokeSync(nmd, run, () -> {
        ServiceUtil.appendProcessedRecordsInfo(response, recInfoList.values());
      });
    }

    /**
     * The response is a single result list of processed records.
     */
    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      XmlSchemaSequence sequence = new XmlSchemaSequence();
      schemaType.setParticle(sequence);
      ServiceUtil.addResultListToResponseSchema(schema, sequence);
    }
  }


  private static class ProcessMatchAsyncServiceImpl extends ProcessMatchServiceBase {
    private ProcessMatchAsyncServiceImpl(String name, INmeDataModel model, INmeExecutor executor, INmeSecurity security, Set<String> configuredMatchings) {
      super(name, model, executor, security, configuredMatchings);
    }

    public String getTypeId() {
      return typeId;
    }

    /**
     * Same task as the synchronous service, but started with invokeAsync; the response carries
     * only the task id, and results are fetched through the AsyncGet service.
     */
    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
      NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
      tsrc.setAttribute("SERVICE_NAME", name);
      NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
      Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<Long, IProcessedRecordInfo>();
      INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model, new ManualMatchRestartRecordProcessor(supportedMatchingsMap, recInfoList)) {
        @Override
        protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
          ProcessMatchAsyncServiceImpl.this.prepareData(request, recInfoList, transaction, ctx, progress.createSubtask("Processing data"));
          // Stores the processed-record info in the task context after preparation, so the fetch
          // service can return it later.
          ProcessMatchAsyncServiceImpl.this.storeAsyncResult(ctx, recInfoList);
        }
      };

      INmeTaskHandle taskHandle = executor.invokeAsync(nmd, run);
      ServiceUtil.appendTextElement(response, "taskId", Long.toString(taskHandle.getId()));
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      XmlSchemaSequence sequence = new XmlSchemaSequence();
      schemaType.setParticle(sequence);
      // The task id is published as a string built from the handle's long id.
      sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_STRING, 1L, 1L));
    }
  }

  /**
   * Carries no code of its own beyond binding a name to the async service's type id, which the
   * base uses to find stored results.
   */
  private static class ProcessMatchAsyncGetServiceImpl extends GetAsyncResultServiceBase {
    private ProcessMatchAsyncGetServiceImpl(String name, String asyncTypeId, INmeExecutor executor) {
      super(name, asyncTypeId, false, executor);
    }
  }

  /**
   * Acts as both the provider and the processor: each request for a processor records the
   * transaction and returns this same object, so the latest transaction is the one later compared
   * in updateRecord.
   */
  private static class ManualMatchRestartRecordProcessor implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
    private final Map<INmeInstanceEntity, List<INmeMatchingOperation.INmeMatchingColumns>> matchingColumnsMap;
    private final Map<Long, IProcessedRecordInfo> procRecInfo;
    private INmeBatchTransaction transaction;

    private ManualMatchRestartRecordProcessor(Map<INmeInstanceEntity, List<INmeMatchingOperation.INmeMatchingColumns>> matchingColumnsMap, Map<Long, IProcessedRecordInfo> procRecInfo) {
      this.matchingColumnsMap = matchingColumnsMap;
      this.procRecInfo = procRecInfo;
    }

    @Override
    public INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) {
      this.transaction = tran;
      return this;
    }

    @Override
    public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) {
      List<INmeMatchingOperation.INmeMatchingColumns> matchingColumns = matchingColumnsMap.get(restartedRecord.getEntity());
      if (storedRecord != null) {
        for (INmeMatchingOperation.INmeMatchingColumns mc : matchingColumns) {
          storedRecord.setValue(mc.getMasterIdColumn(), restartedRecord.getValue(mc.getMasterIdColumn()));
          storedRecord.setValue(mc.getIsolateFlagColumn(), restartedRecord.getValue(mc.getIsolateFlagColumn()));
        }
      }
      // Only records reported by the steward are adjusted; others pass through unchanged.
      IProcessedRecordInfo pri = procRecInfo.get(restartedRecord.getId());
      if (pri != null) {
        if (storedRecord == null) {
          // With no stored record nothing will be written for this record, so its change is
          // reported as NONE.
          pri.setRecordChangeType(RecordChangeType.NONE);
        } else {
          // A stored record last updated by another transaction takes its activity change type;
          // one already updated by this transaction keeps the type set by the steward.
          if (storedRecord.getMetadata().getLastUpdateTid().longValue() != transaction.getTransactionId()) {
            pri.setRecordChangeType(storedRecord.getActivityChangeType());
          }
        }
      }
      // The stored record, possibly null, is the one used for the restart, not the restarted
      // record.
      return storedRecord;
    }
  }

  private static class ProcessMatchPreviewServiceImpl extends ProcessMatchServiceBase {
    private ProcessMatchPreviewServiceImpl(String name, INmeDataModel model, INmeExecutor executor, INmeSecurity security, Set<String> configuredMatchings) {
      super(name, model, executor, security, configuredMatchings);
    }

    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
      INmeModelServices.INmePreviewService previewService = model.getModelServices().createPreviewService();
      INmeModelServices.INmePreviewRequest previewReq = previewService.createRequest(requestInfo.getIdentity());
      try {

        INmeBatchTransaction transaction = previewReq.getTransaction();
        prepareData(request, new HashMap<Long, IProcessedRecordInfo>(), transaction);
        previewReq.execute();

        NmeServicePreviewUtil.output(model, previewReq, response, false);
      } finally {
        // Disposed in finally so the preview request is released even when preparation or
        // execution throws a client error.
        DisposableHolder.safeDispose(previewReq);
      }
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      // Uses the shared preview response layout rather than the result list of the write services.
      NmeServicePreviewUtil.createResponseSchema(schema, schemaType);
    }

  }


}
