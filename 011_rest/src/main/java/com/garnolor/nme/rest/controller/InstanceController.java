package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.rest.NmeRestRequest;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.NmeRestUtil;
import com.garnolor.nme.rest.NmeSearchRange;
import com.garnolor.nme.rest.logging.LoggingContext;
import com.garnolor.nme.rest.service.InstanceService;
import com.garnolor.nme.rest.transport.InstanceRecord;
import com.garnolor.nme.rest.transport.ProcessedRecordDTO;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for Instance Layer.
 * <p>
 * There are two sets of URIs. One set requires internal record id while the other set uses origin id/source id as
 * a locator. There is metadata URI for entity to retrieve columns and relationships available.
 * </p>
 * <p>
 * Search methods support range definition (offset/page and count), limited by the configured maximum count.
 * </p>
 * <p>
 * Both PUT and POST are allowed for writing records and both do an upsert.
 * </p>
 */
@RestController
@RequestMapping(path = InstanceController.BASE_URI)
public class InstanceController extends NmeRestControllerBase {
    public static final String BASE_URI = "/instance";
    public static final String ENTITY_URI = "/{typeName}";
    public static final String ENTITY_METADATA_URI = ENTITY_URI + "/metadata";
    public static final String ENTITY_SEARCH_URI = ENTITY_URI + "/search";
    public static final String RECORD_URI = ENTITY_URI + "/{id}";
    public static final String RECORD_SOURCE_URI = ENTITY_URI + "/{origin}/{sourceId}";

    public static final String COL_ORIGIN = "origin";
    public static final String QUOTED_SOURCE_ID = "'source_id'";
    public static final String QUOTED_ID = "'id'";
    public static final String QUOTED_ORIGIN = "'origin'";

    private final int rangeMaxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();

    // -------- services -----------
    private final InstanceService instanceService;
    private final LoggingContext loggingContext;

    @Autowired
    public InstanceController(IServerConfig serverConfig, InstanceService instanceService, LoggingContext loggingContext) throws Exception {
        super(serverConfig);
        this.instanceService = instanceService;
        this.loggingContext = loggingContext;
    }

    /**
     * GET /instance
     * <p>
     * Returns list of all entity types available.
     * <pre>
     * {
     *   "entities": [{
     *     "name": "<entity type name>",
     *     "uri": "<full entity URI>"
     *   }]
     * }
     * </pre>
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> instanceLayer(HttpServletRequest request) {
        Map<String, Object> root = new ListMap<>();
        List<Map<String, Object>> entities = new ArrayList<>();
        root.put("entities", entities);
        for (INmeInstanceEntity entity : instanceService.getInstanceEntities()) {
            Map<String, Object> map = new ListMap<>();
            String name = entity.getName();
            map.put("name", name);
            map.put("uri", new NmeRestRequest(request, getBasePath(request)).uri(BASE_URI).path(ENTITY_URI).
                    buildAndExpand(name).toUriString());
            entities.add(map);
        }
        return root;
    }

    /**
     * GET /instance/{typeName}/metadata
     * <p>
     * Returns full definition of given entity type.
     * <pre>
     * {
     *   "name" : "<normalized instance entity name>",
     *   "columns" : [{
     *     "name" : "<normalized column name>",
     *     "type" : "INTEGER/FLOAT/...",
     *     "origin" : "SOURCE_ONLY/TARGET_ONLY/AUTO_GENERATED/...",
     *   }],
     *   "relationships" : [{
     *     "name" : "<normalized name of the relationship transition>",
     *     "parent" : "<normalized name of parent entity type>",
     *     "child" : "<normalized name of child entity type>",
     *     "parentKeyColumn" : "<normalized column name of key in parent entity>",
     *     "childKeyColumn" : "<normalized column name of key in child entity>",
     *     "backward" : true/false
     *   }],
     *   "recordByIdUri" : "<.../{id}>",
     *   "recordBySourceIdUri" : "<.../{origin}/{sourceId}"
     * }
     * </pre>
     * </p>
     * <p>
     * The requesting identity is checked for read access to the entity type, and only the columns and relationships
     * of the entity secured for that identity are returned.
     * </p>
     */
    @RequestMapping(value = ENTITY_METADATA_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> instanceEntityMetadata(@PathVariable("typeName") String typeName,
            HttpServletRequest request) throws NmeSecurityException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeInstanceEntity entity = instanceService.findEntity(typeName);
        // The read check runs on the unsecured entity and before anything goes into the response,
        // so a caller without read access gets the security exception and no partial metadata.
        instanceService.actionReadType(new NmeRestRequestInfo(identity), entity);
        Map<String, Object> root = new ListMap<>();
        // The name is taken before secureEntity replaces the entity, so it is the name of the
        // entity as defined, not of the secured view.
        root.put("name", entity.getName());
        // From here on, entity is the secured view, so only the columns and relationships visible
        // to this identity are listed below.
        entity = instanceService.secureEntity(entity, identity);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (INmeInstanceColumn instanceColumn : entity.getColumns()) {
            Map<String, Object> column = new ListMap<>();
            column.put("name", instanceColumn.getName());
            column.put("type", instanceColumn.getType());
            column.put("origin", instanceColumn.getOrigin().name());
            // The size is written only when it is positive, so columns with no declared size (0 or
            // less) have no "size" key at all.
            if (instanceColumn.getSize() > 0) {
                column.put("size", instanceColumn.getSize());
            }
            columns.add(column);
        }
        root.put("columns", columns);
        List<Map<String, Object>> relationships = new ArrayList<>();
        for (INmeInstanceRelationship nmeRelationship : entity.getRelationships()) {
            Map<String, Object> relationship = new ListMap<>();
            relationship.put("name", nmeRelationship.getName());
            relationship.put("parent", nmeRelationship.getParent().getName());
            relationship.put("parentKeyColumn", nmeRelationship.getParentKeyColumn());
            relationship.put("child", nmeRelationship.getChild().getName());
            relationship.put("childKeyColumn", nmeRelationship.getChildKeyColumn());
            relationship.put("backward", nmeRelationship.isBackward());
            relationships.add(relationship);
        }
        root.put("relationships", relationships);
        // This puts the same list under "columns" a second time; ListMap keys are unique, so the
        // response still holds one "columns" entry.
        root.put("columns", columns);
        // The literal "{id}" goes in as the value of the id variable, so the returned URI keeps a
        // placeholder for the client to fill, for example .../instance/party/{id}.
        root.put("recordByIdUri", nmeRestRequest.uri(BASE_URI + RECORD_URI).
                buildAndExpand(typeName, "{id}").toUriString()
        );
        // This expands RECORD_URI with the literal "{origin}/{sourceId}" as its id, so the result
        // has the same shape as RECORD_SOURCE_URI with two placeholders for the client.
        root.put("recordBySourceIdUri", nmeRestRequest.uri(BASE_URI + RECORD_URI).
                buildAndExpand(typeName, "{origin}/{sourceId}").toUriString()
        );
        return root;
    }

    /**
     * <p>
     * POST /instance/{typeName}/search
     * Returns list of records for specified entity type, which conform to search criteria provided in JSON body.
     * </p>
     * <p>
     * A negative offset is replaced by 0, a count less than 1 or above the configured maximum count by that maximum.
     * </p>
     */
    @RequestMapping(value = ENTITY_SEARCH_URI, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> instanceEntitySearch(@PathVariable("typeName") String typeName,
            @RequestParam(value = "offset", required = false) Long offset,
            @RequestParam(value = "count", required = false) Integer count,
            @RequestBody Map<String, Object> body, HttpServletRequest request) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeInstanceEntity entity = instanceService.findEntity(typeName);
        // Records are found through the unsecured entity, but each result is rendered through the
        // secured one, so the response shows only the columns this identity may see.
        INmeInstanceEntity securedEntity = instanceService.secureEntity(entity, identity);
        Map<String, Object> root = new ListMap<>();

        // One online transaction per request, closed in the finally block whether the search
        // succeeds or throws.
        INmeOnlineTransaction transaction = instanceService.createTransaction(identity);
        try {
            // A missing or negative offset becomes 0, and a missing count or a count below 1 or
            // above rangeMaxCount becomes rangeMaxCount, so offset -5 with no count searches from
            // 0 for the configured maximum. No sort order is passed.
            root.put("records", instanceService.findRecords(entity, body,
                    ensureDefault(offset, in -> in < 0, 0L), ensureDefault(count, in -> in < 1 || in > rangeMaxCount, rangeMaxCount),
                    null, identity, transaction).stream()
                    .map(nmeRecord -> createRecord(securedEntity, securedEntity.getColumns(), nmeRecord))
                    .collect(Collectors.toCollection(ArrayList::new)));
            return root;
        } finally {
            transaction.close();
        }
    }

    /**
     * GET /instance/{typeName}
     * <p>
     * Returns list of records for specified entity type and expanded relationships from first entity. Valid query
     * parameters are used as search criteria.
     * <pre>
     * {
     *   "records" :
     *    [
     *     ... , "relationships" : {
     *       "<relationship X name>" : [ child record X ],
     *       ...
     *     }
     *   ]
     * }
     * </pre>
     *
     * @param typeName     entity type name
     * @param columnsParam comma separated list of columns to return
     * @param offset       query offset when range retrieval is used
     * @param page         query page when it is used instead of offset
     * @param count        query number of records to return when range retrieval is used
     * @param sort         sort parameter specified as query string. See {@link NmeRestUtil#parseSortParam(String)}.
     * @param preloadRels  Comma separated list of relationships which you want to include in response.
     */
    @RequestMapping(value = ENTITY_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> instanceEntity(@PathVariable("typeName") String typeName,
            @RequestParam(value = "columns", required = false) String columnsParam,
            @RequestParam(value = "offset", required = false) Long offset,
            @RequestParam(value = "page", required = false) Long page,
            @RequestParam(value = "count", required = false) Integer count,
            @RequestParam(value = "sort", required = false) String sort,
            @RequestParam(value = "preload", required = false) String preloadRels,
            @RequestParam Map<String, String> allQueryParams,
            HttpServletRequest request) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        // NmeSearchRange turns offset or page plus count into a single offset and count, capped by
        // rangeMaxCount.
        NmeSearchRange range = NmeSearchRange.create(offset, page, count, rangeMaxCount);
        NmeOrderDefinition orderBy = NmeRestUtil.parseSortParam(sort);

        // Only query parameters accepted by queryParamsValidator become search criteria; the rest
        // are dropped. This is meant to leave out control parameters such as columns, offset,
        // page, count, sort and preload.
        Map<String, String> querySearch = allQueryParams.entrySet().stream()
                .filter(entry -> queryParamsValidator.validate(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        INmeInstanceEntity type = instanceService.findEntity(typeName);
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeInstanceEntity securedType = instanceService.secureEntity(type, identity);
        // A single parameter value may hold several values; splitMultiValueSearch turns these into
        // the form that findRecords expects.
        Map<String, Object> convertedSearch = NmeRestUtil.splitMultiValueSearch(querySearch);
        // Both the column and relationship lists are resolved against the secured type, so a name
        // outside the caller's view cannot be asked for in the response.
        Collection<INmeColumnBase> cols = NmeRestUtil.getColumns(securedType, columnsParam);
        Collection<INmeInstanceRelationship> rels = NmeRestUtil.getRelationships(securedType, preloadRels);
        Map<String, Object> root = new ListMap<>();
        INmeOnlineTransaction transaction = instanceService.createTransaction(identity);
        try {
            // The search itself runs on the unsecured type; the secured type only limits which
            // columns and relationships are returned.
            Collection<INmeInstanceRecord> nmeRecords = instanceService.findRecords(type, convertedSearch,
                    range.getOffset(), range.getCount(), orderBy, identity, transaction);
            List<Map<String, Object>> records = new ArrayList<>();
            for (INmeInstanceRecord nmeRecord : nmeRecords) {
                Map<String, Object> record = createRecord(securedType, cols, nmeRecord);
                // Relationships are traversed while the transaction is still open, before the
                // finally block closes it.
                expandRecordRelationships(rels, nmeRecord, record, identity);
                records.add(record);
            }
            root.put("records", records);
        } finally {
            transaction.close();
        }
        return root;
    }

    /**
     * GET /instance/{typeName}/{id}
     * <p>
     * Returns attributes of one record. Get is identified by internal, technical id of the record.
     *
     * @param typeName entity type name
     * @param id       record internal id
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = RECORD_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> instanceRecordId(@PathVariable("typeName") String typeName,
            @PathVariable("id") Long id, HttpServletRequest request, HttpServletResponse response) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();
        INmeInstanceEntity type = instanceService.findEntity(typeName);
        INmeOnlineTransaction transaction = instanceService.createTransaction(identity);
        try {
            // An unknown id becomes a 404 ResponseException instead of an empty body.
            INmeInstanceRecord record = instanceService.findRecord(type, NmeSearch.byId(id), transaction)
                    .orElseThrow(() -> new ResponseException("Cannot find record with 'id' " + id, HttpStatus.NOT_FOUND));

            // The type is secured only once the record is found, so an unknown id gives 404 before
            // any column filtering is done.
            type = instanceService.secureEntity(type, identity);
            Map<String, Object> root = createRecord(type, type.getColumns(), record);
            // The caching headers are based on the record's last update date, so a later change to
            // the record changes them.
            NmeRestUtil.addCacheHeaders(response, record.getMetadata().getLastUpdateDate());
            return root;
        } finally {
            transaction.close();
        }
    }

    /**
     * GET /instance/{typeName}/{origin}/{sourceId}
     * Returns attributes of one record. Get is identified by combination of origin name and source id.
     *
     * @param typeName entity type name
     * @param origin   name of the origin
     * @param sourceId source id as defined by origin
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = RECORD_SOURCE_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> instanceRecordSourceId(@PathVariable("typeName") String typeName,
            @PathVariable("origin") String origin, @PathVariable("sourceId") String sourceId,
            HttpServletRequest request, HttpServletResponse response) throws NmeException {
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        IIdentity identity = nmeRestRequest.getIdentity();

        INmeInstanceEntity type = instanceService.findEntity(typeName);
        // The origin name is resolved before any transaction is opened, so an unknown origin gives
        // 404 without ever starting a transaction.
        INmeOriginId originId = type.getOriginIdByName(origin);
        if (originId == null) {
            throw new ResponseException("Cannot find origin 'origin' " + origin, HttpStatus.NOT_FOUND);
        }

        INmeOnlineTransaction transaction = instanceService.createTransaction(identity);
        try {
            INmeInstanceRecord record = instanceService.findRecord(type, NmeSearch.bySourceId(originId, sourceId), transaction)
                    .orElseThrow(() -> new ResponseException("Cannot find record with 'origin' " + origin + " and 'source_id' " + sourceId, HttpStatus.NOT_FOUND));

            type = instanceService.secureEntity(type, identity);
            Map<String, Object> root = createRecord(type, type.getColumns(), record);
            NmeRestUtil.addCacheHeaders(response, record.getMetadata().getLastUpdateDate());
            return root;
        } finally {
            transaction.close();
        }
    }

    /**
     * <p>{@value InstanceController#ENTITY_URI}</p>
     * <p>
     * Post one record. Following format is supported:
     * <pre>
     *   {"id" : 0, attributes : { column-name : value, column-name2 : value2 ... }}
     * </pre>
     * </p>
     *
     * @param typeName entity type name
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = ENTITY_URI, method = RequestMethod.POST)
    @ResponseBody
    public Object instanceRecordPostId(@PathVariable("typeName") String typeName,
            @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response)
            throws NmeSecurityException {
        // This POST passes the body on unchanged, so the record is located by whatever id, origin
        // or source id the body holds.
        return upsert(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * <p>{@value InstanceController#RECORD_SOURCE_URI}</p>
     * <p>
     * Post one record identified by origin and source id from the URI. The body must not contain id, origin or
     * source id. Following format is supported:
     * <pre>
     *   { attributes : { column-name : value, column-name2 : value2 ... } }
     * </pre>
     * </p>
     *
     * @param typeName entity type name
     * @param origin   name of the origin
     * @param sourceId source id as defined by origin
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = RECORD_SOURCE_URI, method = RequestMethod.POST)
    @ResponseBody
    public Object instanceRecordPostSourceId(@PathVariable("typeName") String typeName,
            @PathVariable("origin") String origin, @PathVariable("sourceId") String sourceId,
            @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response)
            throws NmeSecurityException {
        // Identifiers from the URI are written into the body only after checking the body has none
        // of its own, so the URI and the body can never disagree.
        fillSourceId(body, origin, sourceId);
        return upsert(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * <p>{@value InstanceController#RECORD_URI}</p>
     * <p>
     * Put one record identified by id from the URI. The body must not contain id, origin or source id. Following
     * format is supported:
     * <pre>
     *   { attributes : { column-name : value, column-name2 : value2 ... } }
     * </pre>
     * </p>
     *
     * @param typeName entity type name
     * @param id       record internal id
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = RECORD_URI, method = RequestMethod.PUT)
    @ResponseBody
    public Object instanceRecordPutId(@PathVariable("typeName") String typeName,
            @PathVariable("id") Long id, @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response)
            throws NmeSecurityException {
        fillId(body, id);
        return upsert(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * <p>{@value InstanceController#RECORD_SOURCE_URI}</p>
     * <p>
     * Put one record identified by origin and source id from the URI. The body must not contain id, origin or
     * source id. Following format is supported:
     * <pre>
     *   { attributes : { column-name : value, column-name2 : value2 ... } }
     * </pre>
     * </p>
     *
     * @param typeName entity type name
     * @param origin   name of the origin
     * @param sourceId source id as defined by origin
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = RECORD_SOURCE_URI, method = RequestMethod.PUT)
    @ResponseBody
    public Object instanceRecordPutSourceId(@PathVariable("typeName") String typeName,
            @PathVariable("origin") String origin, @PathVariable("sourceId") String sourceId,
            @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response)
            throws NmeSecurityException {
        fillSourceId(body, origin, sourceId);
        return upsert(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }


    /**
     * <p>{@value InstanceController#ENTITY_URI}</p>
     * <p>
     * Put one record with any unique identifiers. Following format is supported:
     * <pre>
     *   { "id" : 0, "origin" : "<origin-name>", <source-id> : <source-id-value>, attributes : { column-name :
     *   value, column-name2 : value2 ... } }
     * </pre>
     * </p>
     *
     * @param typeName entity type name
     * @param request  http request to extract headers from
     * @param response http response to add headers to
     */
    @RequestMapping(value = ENTITY_URI, method = RequestMethod.PUT)
    @ResponseBody
    public Object instanceRecordPut(@PathVariable("typeName") String typeName, @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response) throws NmeSecurityException {
        return upsert(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * <p>{@value InstanceController#RECORD_URI}</p>
     *
     * @param request http request to extract parameters (transaction name and nme identity info) from
     * @param body    optional json object; must not contain id, origin or source id
     */
    @RequestMapping(value = RECORD_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public Object instanceRecordDeleteId(@PathVariable("typeName") String typeName,
            @PathVariable("id") Long id, @RequestBody(required = false) InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response)
            throws NmeSecurityException {
        // The body is optional here; an empty record lets the id from the URI become its only
        // content.
        if (body == null) {
            body = new InstanceRecord();
        }
        fillId(body, id);
        return delete(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }


    /**
     * <p>{@value InstanceController#RECORD_SOURCE_URI}</p>
     *
     * @param request http request to extract parameters (transaction name and nme identity info) from
     * @param body    optional json object; must not contain id, origin or source id
     */
    @RequestMapping(value = RECORD_SOURCE_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public Object instanceRecordDeleteSourceId(@PathVariable("typeName") String typeName,
            @PathVariable("origin") String origin, @PathVariable("sourceId") String sourceId,
            @RequestBody(required = false) InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response) throws NmeSecurityException {
        if (body == null) {
            body = new InstanceRecord();
        }
        fillSourceId(body, origin, sourceId);
        return delete(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * DELETE /instance/{typeName}
     *
     * @param request http request to extract parameters (transaction name and nme identity info) from
     * @param body    required! Meaning of the body is similar as in PUT/POST request. See
     *                {@link #instanceRecordPostId(String, InstanceRecord, HttpServletRequest, HttpServletResponse)}
     */
    @RequestMapping(value = ENTITY_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public Object instanceRecordDelete(@PathVariable("typeName") String typeName, @RequestBody InstanceRecord body,
            HttpServletRequest request, HttpServletResponse response) throws NmeSecurityException {
        // With no URI identifier, the body alone must locate the record to delete.
        return delete(typeName, body, new NmeRestRequest(request, getBasePath(request)), response);
    }

    /**
     * Builds the JSON shape for one record: "type", then "metadata" (ids, origin, dates,
     * transaction ids), then "attributes" limited to the given columns. The caller passes a
     * secured column list when access limits apply.
     */
    private Map<String, Object> createRecord(INmeInstanceEntity type, Collection<? extends INmeColumnBase> columns,
            INmeInstanceRecord record) {
        Map<String, Object> root = new ListMap<>();
        root.put("type", type.getName());

        Map<String, Object> metadata = new ListMap<>();
        metadata.put("id", record.getId());
        metadata.put("origin", record.getOriginId().getName());
        metadata.put("sourceSystem", record.getOriginId().getSystem().getName());
        metadata.put("active", record.isActive());

        INmeInstanceRecordMetadata recordMetadata = record.getMetadata();

        // maybePutDate and maybePut leave a key out when its value is absent, so a record that was
        // never deleted has no "deletionDate" or "deletionTid".
        NmeRestUtil.maybePutDate(metadata, "sourceTimestamp", recordMetadata.getSourceTimestamp());
        NmeRestUtil.maybePutDate(metadata, "creationDate", recordMetadata.getCreationDate());
        NmeRestUtil.maybePutDate(metadata, "lastUpdateDate", recordMetadata.getLastUpdateDate());
        NmeRestUtil.maybePutDate(metadata, "lastSourceUpdateDate", recordMetadata.getLastSourceUpdateDate());
        NmeRestUtil.maybePutDate(metadata, "deletionDate", recordMetadata.getDeletionDate());
        NmeRestUtil.maybePutDate(metadata, "activationDate", recordMetadata.getActivationDate());
        NmeRestUtil.maybePutDate(metadata, "deactivationDate", recordMetadata.getDeactivationDate());

        NmeRestUtil.maybePut(metadata, "creationTid", recordMetadata.getCreationTid());
        NmeRestUtil.maybePut(metadata, "lastUpdateTid", recordMetadata.getLastUpdateTid());
        NmeRestUtil.maybePut(metadata, "lastSourceUpdateTid", recordMetadata.getLastSourceUpdateTid());
        NmeRestUtil.maybePut(metadata, "deletionTid", recordMetadata.getDeletionTid());
        NmeRestUtil.maybePut(metadata, "activationTid", recordMetadata.getActivationTid());
        NmeRestUtil.maybePut(metadata, "deactivationTid", recordMetadata.getDeactivationTid());


        root.put("metadata", metadata);
        root.put("attributes", NmeRestUtil.buildRecord(record, columns));
        return root;
    }

    private void expandRecordRelationships(Collection<INmeInstanceRelationship> rels2expand, INmeInstanceRecord record,
            Map<String, Object> root, IIdentity identity) throws NmeException {
        // With no relationships requested, the "relationships" key is left off the record instead
        // of being written as an empty map.
        if (rels2expand == null || rels2expand.isEmpty()) {
            return;
        }
        Map<String, Object> relationships = new ListMap<>();
        root.put("relationships", relationships);
        for (INmeInstanceRelationship rel : rels2expand) {
            // At most 10000 related records are returned for each relationship. Each one is
            // rendered through its entity secured for the given identity.
            List<Map<String, Object>> relRecords = new ArrayList<>();
            for (INmeInstanceRecord relRec : rel.traverse(record, 10000)) {
                INmeInstanceEntity relType = instanceService.secureEntity(relRec.getEntity(), identity);
                relRecords.add(createRecord(relType, relType.getColumns(), relRec));
            }
            relationships.put(rel.getName(), relRecords);
        }
    }

    /**
     * POST and PUT both go through here with delete=false, so both insert or update.
     */
    private Map<String, Object> upsert(String typeName, InstanceRecord body, NmeRestRequest request,
            HttpServletResponse response) throws NmeSecurityException {
        return update(typeName, body, request, response, false);
    }

    private Map<String, Object> delete(String typeName, InstanceRecord body, NmeRestRequest request,
            HttpServletResponse response) throws NmeSecurityException {
        return update(typeName, body, request, response, true);
    }

    /**
     * Shared write path for upsert and delete. The response is 201 only when the change was an
     * INSERT; otherwise the default status stays.
     */
    private Map<String, Object> update(String typeName, InstanceRecord body, NmeRestRequest request,
            HttpServletResponse response, boolean delete) throws NmeSecurityException {
        INmeInstanceEntity type = instanceService.findEntity(typeName);
        try {
            // The API name and operation are set in the logging context before the update runs, so
            // anything logged during updateExecute carries them. The operation includes the HTTP
            // method, for example "instance (PUT)".
            loggingContext.setApiName("REST");
            loggingContext.setApiOperation("instance (" + request.getMethod() + ")");
            ProcessedRecordDTO pr = instanceService.updateExecute(type, body, delete, request.getIdentity(),
                    request.getQueryParameters());
            if (pr.getRecordChange() == RecordChangeType.INSERT) {
                response.setStatus(HttpServletResponse.SC_CREATED);
            }
            Map<String, Object> root = new ListMap<>();
            root.put("result", "ok");
            root.put("records", pr);
            return root;
        } catch (NmeSecurityException e) {
            throw e;
        } catch (NmeException e) {
            throw new ResponseException("Cannot process transaction: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Rejects a body holding any identifier and then takes origin and source id from the URI. This
     * runs before the write or delete, so an invalid request changes nothing.
     */
    private void fillSourceId(InstanceRecord body, String origin, String sourceId) {
        if (body.getSourceId() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_SOURCE_ID + ", as this fields is sent in URI", HttpStatus.BAD_REQUEST);
        }
        if (body.getOrigin() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_ORIGIN + ", as this field is sent in URI", HttpStatus.BAD_REQUEST);
        }
        if (body.getId() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_ID + ", as there is another interface for it", HttpStatus.BAD_REQUEST);
        }
        body.setOrigin(origin);
        body.setSourceId(sourceId);
    }

    /**
     * Same rule for the id route: the body must hold no identifiers, and the id from the URI is
     * then the only locator.
     */
    private void fillId(InstanceRecord body, long id) {
        if (body.getSourceId() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_SOURCE_ID + ", as there is another interface for it", HttpStatus.BAD_REQUEST);
        }
        if (body.getOrigin() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_ORIGIN + ", as there is another interface for it", HttpStatus.BAD_REQUEST);
        }
        if (body.getId() != null) {
            throw new ResponseException("Request body cannot contain " + QUOTED_ID + ", as this fields is sent in URI", HttpStatus.BAD_REQUEST);
        }
        body.setId(id);
    }
}
