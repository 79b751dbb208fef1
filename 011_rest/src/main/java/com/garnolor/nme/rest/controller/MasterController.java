/*
 * Serves REST access to master data under /master: lists of views and entities, entity metadata,
 * record listing and search, single-record lookup, and an identify endpoint that matches a posted
 * body against an entity. Most handlers resolve a view and then an entity by name through getView
 * and getEntity, which turn a missing name into a 404, and take the caller's identity from an
 * NmeRestRequest. Record reads go through MasterService inside an online transaction that a
 * finally block closes. Each record is rendered by NmeRestUtil.createMasterRecord against the
 * entity that secureEntity returns for the identity. rangeMaxCount caps list sizes and decides how
 * identify proposals are rendered.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ErrorResponse;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.rest.NmeRestRequest;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.NmeRestUtil;
import com.garnolor.nme.rest.NmeSearchRange;
import com.garnolor.nme.rest.logging.LoggingContext;
import com.garnolor.nme.rest.service.MasterService;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller providing access to master data.
 */
@RestController
@RequestMapping(path = "/master")
public class MasterController extends NmeRestControllerBase {
    public static final String BASE_URI = "/master";
    /** GET entities of view */
    protected static final String VIEW_URI = "/{viewName}";
    /** GET records of entity */
    public static final String ENTITY_URI = "/{viewName}/{typeName}";
    /** GET model of entity */
    protected static final String ENTITY_METADATA_URI = "/{viewName}/{typeName}/metadata";
    /** POST search records */
    protected static final String ENTITY_SEARCH_URI = "/{viewName}/{typeName}/search";
    /** GET record by ID */
    public static final String RECORD_ID_URI = "/{viewName}/{typeName}/{id}";
    /**
     * Looks up a master record by origin name and source-system ID; the origin is resolved against
     * the consolidation's instance entity in masterRecordSourceId.
     */
    protected static final String RECORD_SOURCEID_URI = "/{viewName}/{typeName}/{origin}/{sourceId}";
    public static final String IDENTIFY = "/{viewName}/{typeName}/identify";
    /**
     * Names the path variable bound in masterRecordId, so it has to stay equal to the {id} segment
     * of RECORD_ID_URI.
     */
    protected static final String COL_ID = "id";
    /**
     * Used only in not-found messages, e.g. "Cannot find record with 'id' 42".
     */
    protected static final String QUOTED_ID = "'id'";

    private final MasterService masterService;
    private final LoggingContext loggingContext;

    /**
     * Read once by the field initializer when the controller is created, so this instance does not
     * see later changes to the runtime parameter.
     */
    private final int rangeMaxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();

    @Autowired
    public MasterController(IServerConfig serverConfig, MasterService masterService, LoggingContext loggingContext) throws Exception {
        super(serverConfig);
        this.masterService = masterService;
        this.loggingContext = loggingContext;
    }

    /**
     * Delegates to the base class handler unchanged.
     */
    @Override
    public ResponseEntity<ErrorResponse> errorSecurity(NmeSecurityException ex) {
        return super.errorSecurity(ex);
    }

    /**
     * Runs an identify request built by masterService from the body and identity. The response
     * holds the first matched record with its match metadata under "record" and "matchMetadata",
     * plus an optional "proposals" list.
     */
    @RequestMapping(value = IDENTIFY, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> instanceIdentify(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName,
                                                @RequestBody Map<String, Object> body,
                                                HttpServletRequest request) throws NmeSecurityException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();

        INmeMasterEntity entity = getEntity(getView(viewName), typeName);

        // Declared outside both try blocks so that the outer finally can reach it, even when
        // identify or execute throws.
        INmeIdentifyFirewall.INmeDqfIdentifyRequest identifyRequest = null;
        try {
            try {
                identifyRequest = masterService.identify(entity, body, identity);
                INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord> identifyResult = identifyRequest.execute();

                // Only the first found record is returned
                Map<String, Object> result = new ListMap<>();
                // next() is called at most once, so any further matches are dropped. With no
                // match, both "matchMetadata" and "record" are left out.
                Iterator<INmeMasterRecord> iterator = identifyResult.getRecords().iterator();
                if (iterator.hasNext()) {
                    Map<String, Object> matchMdMap = new ListMap<>();
                    matchMdMap.put("matchRelatedId", identifyResult.getMatchRelatedId());
                    matchMdMap.put("matchQuality", identifyResult.getMatchQuality());
                    matchMdMap.put("matchRuleName", identifyResult.getMatchRuleName());
                    result.put("matchMetadata", matchMdMap);

                    // The record is rendered with the secured entity and its columns, not with the
                    // raw entity resolved from the path.
                    INmeMasterEntity securedEntity = masterService.secureEntity(entity, identity);
                    Map<String, Object> recordMap = NmeRestUtil.createMasterRecord(securedEntity, securedEntity.getColumns(), iterator.next());
                    result.put("record", recordMap);
                }

                // The "proposals" key appears only when there is at least one proposal.
                if (!identifyResult.getProposals().isEmpty()) {
                    List<Object> proposals = new ArrayList<>();
                    result.put("proposals", proposals);

                    // Chooses the rendering by proposal count. With rangeMaxCount 100, three
                    // proposals are each loaded through loadProposals with their full master
                    // record. A hundred or more give only IDs and match metadata, since 100 < 100
                    // is false.
                    if (identifyResult.getProposals().size() < rangeMaxCount) {
                        for (INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord> proposedMaster : identifyResult.loadProposals()) {
                            Map<String, Object> matchMdMap = new ListMap<>();
                            matchMdMap.put("matchRelatedId", proposedMaster.proposal.getMatchRelatedId());
                            matchMdMap.put("matchQuality", proposedMaster.proposal.getMatchQuality());
                            matchMdMap.put("matchRuleName", proposedMaster.proposal.getMatchRuleName());

                            // secureEntity is called again for every proposal in this loop.
                            INmeMasterEntity securedEntity = masterService.secureEntity(entity, identity);
                            Map<String, Object> recordMap = NmeRestUtil.createMasterRecord(securedEntity, securedEntity.getColumns(), proposedMaster.masterRecord);

                            Map<String, Object> proposalMap = new ListMap<>();
                            proposalMap.put("matchMetadata", matchMdMap);
                            proposalMap.put("record", recordMap);

                            proposals.add(proposalMap);
                        }
                    } else {
                        for (INmeMatchProposalRecord proposal : identifyResult.getProposals()) {
                            Map<String, Object> proposalMap = new ListMap<>();
                            // The summary form carries the related master ID, which can be looked
                            // up through RECORD_ID_URI.
                            proposalMap.put("masterId",proposal.getRelatedMasterId());
                            proposalMap.put("matchRelatedId", proposal.getMatchRelatedId());
                            proposalMap.put("matchQuality", proposal.getMatchQuality());
                            proposalMap.put("matchRuleName", proposal.getMatchRuleName());

                            proposals.add(proposalMap);
                        }
                    }
                }

                return result;
            } catch (NmeException e) {
                // An NmeException from identify, execute or loadProposals becomes a 400 response
                // carrying the exception message.
                throw new ResponseException(e.getMessage(), HttpStatus.BAD_REQUEST);
            }
        } finally {
            // Runs after a normal return and after every exception, including the
            // ResponseException thrown above.
            DisposableHolder.safeDispose(identifyRequest);
        }
    }

    /** GET /master */
    @GetMapping
    @ResponseBody
    public Map<String, Object> master(HttpServletRequest request) {
        // Lists every view returned by getMasterViews with a link to it. No identity is read and
        // no view is resolved by name.
        Map<String, Object> root = new ListMap<>();
        List<Map<String, Object>> views = new ArrayList<>();
        for (INmeMasterView masterView : masterService.getMasterViews()) {
            Map<String, Object> view = new ListMap<>();
            String name = masterView.getName();
            view.put("name", name);
            // Appends VIEW_URI to BASE_URI under the request's base path and expands it with the
            // view name. For view "sales" the link ends in "/master/sales". A new NmeRestRequest
            // is built for each view.
            view.put("uri", new NmeRestRequest(request, getBasePath(request)).uri(MasterController.BASE_URI).path(VIEW_URI).buildAndExpand(name).toUriString());
            views.add(view);
        }
        root.put("views", views);

        return root;
    }

    /** GET /master/{viewName} */
    @GetMapping(VIEW_URI)
    @ResponseBody
    public Map<String, Object> masterLayer(@PathVariable("viewName") String viewName, HttpServletRequest request) {
        // An unknown view name yields a 404 through getView before any output is built.
        INmeMasterView view = getView(viewName);
        Map<String, Object> root = new ListMap<>();
        List<Map<String, Object>> entities = new ArrayList<>();
        for (INmeMasterEntity entity : view.getEntities()) {
            Map<String, Object> map = new ListMap<>();
            String name = entity.getName();
            map.put("name", name);
            // For entity "customer" in view "sales" the link ends in "/master/sales/customer".
            map.put("uri", new NmeRestRequest(request, getBasePath(request)).uri(MasterController.BASE_URI).path(ENTITY_URI).buildAndExpand(viewName, name).toUriString());
            entities.add(map);
        }
        root.put("entities", entities);

        return root;
    }

    /**
     * GET /master/{viewName}/{typeName}/metadata
     */
    @GetMapping(ENTITY_METADATA_URI)
    @ResponseBody
    public Object masterEntityMetadata(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName, HttpServletRequest request) throws NmeSecurityException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeMasterEntity entity = getEntity(getView(viewName), typeName);
        // Runs before the response is assembled, so an exception from it leaves no partial result.
        masterService.actionReadEntity(new NmeRestRequestInfo(identity), entity);

        Map<String, Object> root = new ListMap<>();
        // The name comes from the raw entity. The variable is replaced by the secured entity only
        // afterwards, and columns and relationships are read from that secured entity.
        root.put("name", entity.getName());

        entity = masterService.secureEntity(entity, identity);

        List<Map<String, Object>> columns = new ArrayList<>();
        for (INmeMasterColumn typeColumn : entity.getColumns()) {
            Map<String, Object> column = new ListMap<>();
            column.put("name", typeColumn.getName());
            column.put("type", typeColumn.getType());
            // A size of zero or less leaves the "size" key out of that column's map.
            if (typeColumn.getSize() > 0) {
                column.put("size", typeColumn.getSize());
            }
            columns.add(column);
        }
        root.put("columns", columns);

        List<Map<String, Object>> relationships = new ArrayList<>();
        for (INmeMasterRelationship nmeRelationship : entity.getRelationships()) {
            Map<String, Object> relationship = new ListMap<>();
            relationship.put("name", nmeRelationship.getName());
            // Parent and child entities are emitted by name only, next to their key column values.
            relationship.put("parent", nmeRelationship.getParent().getName());
            relationship.put("parentKeyColumn", nmeRelationship.getParentKeyColumn());
            relationship.put("child", nmeRelationship.getChild().getName());
            relationship.put("childKeyColumn", nmeRelationship.getChildKeyColumn());
            relationship.put("backward", nmeRelationship.isBackward());
            relationships.add(relationship);
        }
        root.put("relationships", relationships);

        // Passes the literal text "{id}" as the expansion value, so the returned link keeps a
        // placeholder for the client to fill. recordUriByOrigin does the same with "{origin}" and
        // "{sourceId}".
        root.put("recordUriById", nmeRestRequest.uri(MasterController.BASE_URI).path(RECORD_ID_URI)
                .buildAndExpand(viewName, typeName, "{id}").toUriString());
        root.put("recordUriByOrigin", nmeRestRequest.uri(MasterController.BASE_URI).path(RECORD_SOURCEID_URI)
                .buildAndExpand(viewName, typeName, "{origin}", "{sourceId}").toUriString());
        return root;
    }

    /**
     * POST /master/{viewName}/{typeName}/search
     * One or more search criteria may be specified.
     * Fixed number of records is returned for a search request (optionally paged).
     */
    @PostMapping(ENTITY_SEARCH_URI)
    @ResponseBody
    public Object masterEntitySearch(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName,
                                     @RequestParam(value = "offset", required = false) Long offset,
                                     @RequestParam(value = "count", required = false) Integer count,
                                     @RequestBody Map<String, Object> body,
                                     HttpServletRequest request) throws NmeException {

        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        // A negative or absent offset becomes 0 and a negative, absent or larger count becomes
        // rangeMaxCount.
        INmeMasterEntity type = getEntity(getView(viewName), typeName);

        Map<String, Object> root = new ListMap<>();
        List<Map<String, Object>> records = new ArrayList<>();

        // The transaction belongs to this identity and is closed in the finally block, whether
        // findRecords or rendering succeeds or throws.
        INmeOnlineTransaction transaction = masterService.createTransaction(identity);
        try {
            // The whole body is passed as search criteria, with no order definition. Offset and
            // count go through ensureOffset and ensureCount first.
            Collection<INmeMasterRecord> nmeRecords = masterService.findRecords(type, body, ensureOffset(offset), ensureCount(count), null, identity, transaction);

            for (INmeMasterRecord nmeRecord : nmeRecords) {
                // secureEntity is called once per returned record.
                INmeMasterEntity securedType = masterService.secureEntity(type, identity);
                records.add(NmeRestUtil.createMasterRecord(securedType, securedType.getColumns(), nmeRecord));
            }
        } finally {
            transaction.close();
        }

        root.put("records", records);
        return root;
    }

    /** GET /master/{viewName}/{typeName} */
    @GetMapping(ENTITY_URI)
    @ResponseBody
    public Object masterEntity(@PathVariable("viewName") String viewName,
                               @PathVariable("typeName") String typeName,
                               @RequestParam(value = "columns", required = false) String columns,
                               @RequestParam(value = "offset", required = false) Long offset,
                               @RequestParam(value = "page", required = false) Long page,
                               @RequestParam(value = "count", required = false) Integer count,
                               @RequestParam(value = "sort", required = false) String sort,
                               @RequestParam(value = "preload", required = false) String preloadRels,
                               @RequestParam Map<String, String> allQueryParams,
                               HttpServletRequest request) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeMasterEntity entity = getEntity(getView(viewName), typeName);

        // Offset, page and count are combined by NmeSearchRange.create, with rangeMaxCount as the
        // limit it receives.
        NmeSearchRange range = NmeSearchRange.create(offset, page, count, rangeMaxCount);
        NmeOrderDefinition orderBy = NmeRestUtil.parseSortParam(sort);

        Map<String, Object> root = new ListMap<>();

        INmeMasterEntity securedEntity = masterService.secureEntity(entity, identity);

        // Keeps only query parameters whose names pass queryParamsValidator. The named parameters
        // (columns, offset, page, count, sort, preload) are also in allQueryParams, so whether
        // they reach the search depends on that validator.
        Map<String, String> searchScheme = allQueryParams.entrySet().stream()
                .filter(entry -> queryParamsValidator.validate(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // The filtered map becomes the criteria map given to findRecords.
        Map<String, Object> convertedSearch = NmeRestUtil.splitMultiValueSearch(searchScheme);

        // The "columns" parameter is resolved against the secured entity rather than the raw one.
        Collection<INmeColumnBase> cols = NmeRestUtil.getColumns(securedEntity, columns);

        List<Map<String, Object>> records = new ArrayList<>();

        INmeOnlineTransaction transaction = masterService.createTransaction(identity);
        try {
            // Records are found with the raw entity, but each one is rendered with securedEntity
            // and the selected columns.
            for (INmeMasterRecord nmeRecord : masterService.findRecords(entity, convertedSearch, range.getOffset(), range.getCount(), orderBy, identity, transaction)) {
                Map<String, Object> record = NmeRestUtil.createMasterRecord(securedEntity, cols, nmeRecord);
                // The preload value is applied while the transaction is still open, before the
                // record is added to the list.
                NmeRestUtil.expandRecordRelationships(preloadRels, nmeRecord, record, identity, masterService);
                records.add(record);
            }
        } finally {
            transaction.close();
        }

        root.put("records", records);

        return root;
    }

    /** GET /master/{viewName}/{typeName}/{id} */
    @GetMapping(RECORD_ID_URI)
    @ResponseBody
    public Object masterRecordId(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName, @PathVariable(COL_ID) Long id,
                                 HttpServletRequest request, HttpServletResponse response) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));

        INmeMasterEntity entity = getEntity(getView(viewName), typeName);

        INmeOnlineTransaction transaction = masterService.createTransaction(nmeRestRequest.getIdentity());
        try {
            // A missing ID ends the request with a 404, e.g. "Cannot find record with 'id' 42".
            // The finally block still closes the transaction.
            INmeMasterRecord record = masterService.findRecord(entity, acc -> acc.findFirst(NmeSearch.byId(id)), transaction)
                    .orElseThrow(() -> new ResponseException("Cannot find record with " + QUOTED_ID + " " + id, HttpStatus.NOT_FOUND));

            // The entity is secured only after the record is found, and only for rendering.
            entity = masterService.secureEntity(entity, nmeRestRequest.getIdentity());

            Map<String, Object> root = NmeRestUtil.createMasterRecord(entity, entity.getColumns(), record);

            // Cache headers are derived from the record's last update date.
            NmeRestUtil.addCacheHeaders(response, record.getMetadata().getLastUpdateDate());
            return root;
        } finally {
            transaction.close();
        }
    }

    /** GET /master/{viewName}/{typeName}/{origin}/{sourceId} */
    @GetMapping(RECORD_SOURCEID_URI)
    @ResponseBody
    public Object masterRecordSourceId(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName, @PathVariable("origin") String origin,
                                       @PathVariable("sourceId") String sourceId, HttpServletRequest request, HttpServletResponse response) throws NmeException {

        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();

        INmeMasterEntity entity = getEntity(getView(viewName), typeName);

        // The origin name is resolved through the consolidation's instance entity. An unknown
        // origin gives a 404 before any transaction is opened.
        INmeOriginId originId = entity.getConsolidation().getCorrespondingInstanceEntity().getOriginIdByName(origin);
        if (originId == null) {
            throw new ResponseException("Cannot find 'origin': '" + origin + "'", HttpStatus.NOT_FOUND);
        }

        INmeOnlineTransaction transaction = masterService.createTransaction(identity);
        try {
            // The master record is found through the origin and source ID. An empty result gives a
            // 404 naming both values.
            INmeMasterRecord record = masterService.findRecord(entity, acc -> acc.getMasterForSourceId(originId, sourceId), transaction)
                    .orElseThrow(() -> new ResponseException("Cannot find record with 'origin': '" + origin + "' and 'source_id': '" + sourceId + "'", HttpStatus.NOT_FOUND));

            entity = masterService.secureEntity(entity, identity);

            Map<String, Object> root = NmeRestUtil.createMasterRecord(entity, entity.getColumns(), record);

            NmeRestUtil.addCacheHeaders(response, record.getMetadata().getLastUpdateDate());

            return root;
        } finally {
            transaction.close();
        }
    }

    /**
     * Applies the fallback 0 to negative offsets, e.g. -5 gives 0 and 20 stays 20.
     */
    private long ensureOffset(Long offset) {
        return ensureDefault(offset, in -> in < 0, 0L);
    }

    /**
     * Null, negative or larger counts fall back to rangeMaxCount; zero is kept as given.
     */
    private int ensureCount(Integer count) {
        // With rangeMaxCount 100, a count of 250 gives 100 and 50 stays 50.
        return ensureDefault(count, in -> in < 0 || in > rangeMaxCount, rangeMaxCount);
    }

    /**
     * findView returns an Optional. When it is empty, the result is a 404 that names the view.
     */
    private INmeMasterView getView(String viewName) {
        return masterService.findView(viewName).orElseThrow(() -> new ResponseException("Cannot find view " + viewName, HttpStatus.NOT_FOUND));
    }

    /**
     * view.getEntity returns null for an unknown type name here, which is turned into a 404 that
     * names the type.
     */
    private INmeMasterEntity getEntity(INmeMasterView view, String typeName) {
        INmeMasterEntity entityType = view.getEntity(typeName);
        if (entityType == null) {
            throw new ResponseException("Cannot find entity " + typeName, HttpStatus.NOT_FOUND);
        }
        return entityType;
    }
}
