/*
 * Exposes REST endpoints under /master that read, set and remove manual overrides on one master
 * record, addressed by view, entity type and record id, with an optional attribute name for
 * single-column operations. Each handler first resolves the view and type name to a master entity
 * through the OverridesService, then resolves attribute names to columns. When any lookup comes
 * back empty it throws a ResponseException with 404. Reads turn the service's attribute-to-value
 * map into a RecordOverride.MasterRecord. Writes and deletes pass a callback to applyOverrides,
 * together with request info built from the servlet request, and answer 204 with no body.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.internal.engine.manual.OverridesService;
import com.garnolor.nme.rest.NmeRestIdentity;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.transport.RecordOverride;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = MasterOverridesController.BASE_URI)
public class MasterOverridesController extends NmeRestControllerBase {

    /**
     * Class-level prefix that every handler path below is appended to, so the full record path
     * reads /master/{viewName}/{typeName}/{id}/override.
     */
    public static final String BASE_URI = "/master";

    private static final String VIEW_URI_SEGMENT = "viewName";
    private static final String ENTITY_URI_SEGMENT = "typeName";
    private static final String RECORD_ID_URI_SEGMENT = "id";
    private static final String ATTRIBUTE_NAME_URI_SEGMENT = "attributeName";

    /**
     * Example: GET /master/v1/Customer/42/override binds viewName "v1", typeName "Customer" and id
     * 42.
     */
    private static final String RECORD_OVERRIDES_URI = "/{" + VIEW_URI_SEGMENT + "}/{" + ENTITY_URI_SEGMENT + "}/{" + RECORD_ID_URI_SEGMENT +
            "}/override";
    /**
     * The same record path with one more segment; for example,
     * /master/v1/Customer/42/override/email selects the single attribute "email".
     */
    private static final String RECORD_ATTRIBUTE_OVERRIDE_URI = RECORD_OVERRIDES_URI + "/{" + ATTRIBUTE_NAME_URI_SEGMENT + "}";

    /**
     * Created once in the constructor and shared by all handlers; every lookup and change in this
     * class goes through it.
     */
    private final OverridesService overridesService;

    @Autowired
    public MasterOverridesController(IServerConfig serverConfig, INmeEngine nmeEngine) throws Exception {
        super(serverConfig);
        // Builds a dedicated OverridesService from the engine's task executor and data model
        // instead of receiving one from Spring.
        this.overridesService = new OverridesService(nmeEngine.getTaskExecutor(), nmeEngine.getDataModel());
    }

    /**
     * Returns all overrides the service reports for the record. The type is resolved before the
     * record because findMasterRecordById needs it. An unknown type answers 404 naming the view
     * and type, and an unknown id answers 404 naming the id.
     */
    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.GET)
    @ResponseBody
    public RecordOverride.MasterRecord getRecordOverrides(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                          @PathVariable(ENTITY_URI_SEGMENT) String entityName,
                                                          @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                          HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, entityName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, entityName));
        INmeMasterRecord masterRecord = overridesService.findMasterRecordById(recordId, type)
                .orElseThrow(() -> createRecordNotFoundException(recordId));

        // Passes the whole entity type, so the service decides which columns are reported. An
        // empty map yields a record with an empty override list, not a 404.
        Map<String, Object> attributeOverrides = overridesService.getOverrides(masterRecord, type);

        return createRecordOverridesTransport(recordId, attributeOverrides, viewId, type);
    }

    /**
     * Returns the override of one attribute in the same MasterRecord shape as the full read, so
     * clients can parse both responses alike. Lookups run type, then column, then record, so a bad
     * attribute name answers 404 before the record id is checked.
     */
    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.GET)
    @ResponseBody
    public RecordOverride.MasterRecord getRecordAttributeOverride(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                                  @PathVariable(ENTITY_URI_SEGMENT) String typeName,
                                                                  @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                                  @PathVariable(ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                                  HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, typeName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, typeName));
        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(type, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(typeName, attributeName));
        INmeMasterRecord masterRecord = overridesService.findMasterRecordById(recordId, type)
                .orElseThrow(() -> createRecordNotFoundException(recordId));

        // Narrows the read to a single column through a one-element set. If the service returns no
        // entry for it, the response still succeeds with an empty list.
        Map<String, Object> attributeOverrides = overridesService.getOverrides(masterRecord, Collections.singleton(column));

        return createRecordOverridesTransport(recordId, attributeOverrides, viewId, type);
    }

    /**
     * These three factories build 404 ResponseExceptions. The handlers call them inside
     * orElseThrow lambdas, so a message is only built when a lookup is empty.
     */
    private ResponseException createColumnNotFoundException(String typeName, String attributeName) {
        return new ResponseException("Cannot find column '" + attributeName + "' of type '" + typeName + "'.",
                HttpStatus.NOT_FOUND);
    }

    private ResponseException createRecordNotFoundException(Long id) {
        return new ResponseException("Cannot find record with 'id' " + id, HttpStatus.NOT_FOUND);
    }

    private ResponseException createTypeNotFoundException(String viewId, String typeName) {
        return new ResponseException("Cannot find type " + typeName + " of view '" + viewId + "'", HttpStatus.NOT_FOUND);
    }

    /**
     * Turns each map entry into one AttributeOverride and collects them into a set, so the
     * response order is not guaranteed to follow the map. The entity name comes from the resolved
     * type, not from the path text.
     */
    private RecordOverride.MasterRecord createRecordOverridesTransport(long recordId, Map<String, Object> attributeOverrides, String viewId, INmeEntityBase entityBase) {
        RecordOverride.AttributeOverrideList attributeOverrideList = new RecordOverride.AttributeOverrideList(
                attributeOverrides.entrySet().stream()
                        .map(e -> new RecordOverride.AttributeOverride(e.getKey(), e.getValue()))
                        .collect(Collectors.toSet()));
        // The record id echoed back is the one from the request path, not one read from a stored
        // record.
        return new RecordOverride.MasterRecord(viewId, entityBase.getName(), recordId, attributeOverrideList);
    }

    /**
     * Sets one attribute's override. The body uses the same list shape as the multi-attribute PUT,
     * but it must hold exactly one entry whose name matches the path segment. A count of zero or
     * two answers 422.
     */
    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> setRecordAttributeOverride(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                        @PathVariable(ENTITY_URI_SEGMENT) String entityName,
                                                        @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                        @PathVariable(ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                        @RequestBody RecordOverride.AttributeOverrideList override,
                                                        HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, entityName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, entityName));
        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(type, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(entityName, attributeName));

        // This check runs after the type and column lookups, so an unknown type or column answers
        // 404 before the body is validated.
        if(override.getOverrides().size() != 1)
            throw new ResponseException("Request must have exactly one override on " + attributeName, HttpStatus.UNPROCESSABLE_ENTITY);

        RecordOverride.AttributeOverride requestOverride = override.getOverrides().iterator().next();
        // The comparison ignores case and treats a null path name as empty. For example, path
        // "Email" with body "email" passes, while a body name of null never matches and answers
        // 422.
        if(!Strings.nullToEmpty(attributeName).equalsIgnoreCase(requestOverride.getAttributeName()))
            throw new ResponseException("Body ('" + requestOverride.getAttributeName() + "') and URI ('" + attributeName
                        + "') attribute name must be euqal.", HttpStatus.UNPROCESSABLE_ENTITY);

        // The raw JSON value is converted by the type of the column resolved from the path; the
        // body name only has to agree with that column.
        Object fromOverride = column.getType().fromObject(requestOverride.getValue());
        NmeOverrideColumnValue value = new NmeOverrideColumnValue(column, null, fromOverride);

        // The change is handed to the service as a callback on a steward, together with the caller
        // identity taken from the HTTP request. No record lookup is made here before the call.
        overridesService.applyOverrides("REST.setRecordAttributeOverride",
                new NmeRestRequestInfo(new NmeRestIdentity(request)),
                steward -> steward.addSetOverride(recordId, Collections.singletonList(value), type)
        );

        // Answers 204 No Content on success; nothing is echoed back.
        return ResponseEntity.noContent().build();
    }

    /**
     * Sets several overrides in one request. The body names each attribute itself, because this
     * path has no attribute segment.
     */
    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> setRecordOverrides(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                @PathVariable(ENTITY_URI_SEGMENT) String entityName,
                                                @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                @RequestBody RecordOverride.AttributeOverrideList override,
                                                HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, entityName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, entityName));

        // All columns are resolved and converted before applyOverrides is called, so one unknown
        // name answers 404 and nothing from the request is applied. An empty body list still
        // reaches addSetOverride, as an empty list.
        ImmutableList.Builder<NmeOverrideColumnValue> columnValues = ImmutableList.builder();
        for(RecordOverride.AttributeOverride aorideFromRequest : override.getOverrides()) {
            INmeColumnBase column = overridesService.getColumnNameToColumn().apply(type, aorideFromRequest.getAttributeName())
                    .orElseThrow(() -> createColumnNotFoundException(entityName, aorideFromRequest.getAttributeName()));
            // Each value is converted by its own column's type, so one request may mix attributes
            // of different types.
            columnValues.add(new NmeOverrideColumnValue(
                    column, null, column.getType().fromObject(aorideFromRequest.getValue()))
            );
        }

        overridesService.applyOverrides("REST.setRecordAttributeOverride", new NmeRestRequestInfo(new NmeRestIdentity(request)),
                steward -> steward.addSetOverride(recordId, columnValues.build(), type)
        );

        return ResponseEntity.noContent().build();
    }

    /**
     * Removes the override of one attribute and reads no request body. The column must resolve
     * under the type, otherwise the call answers 404.
     */
    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> deleteRecordAttributeOverride(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                           @PathVariable(ENTITY_URI_SEGMENT) String entityName,
                                                           @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                           @PathVariable(ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                           HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, entityName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, entityName));
        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(type, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(entityName, attributeName));

        overridesService.applyOverrides("REST.setRecordAttributeOverride",
                new NmeRestRequestInfo(new NmeRestIdentity(request)),
                steward -> steward.addRemoveOverride(recordId, Collections.singletonList(column), type)
        );

        return ResponseEntity.noContent().build();
    }

    /**
     * Removes overrides from a record. With a body, only the listed attribute names are removed;
     * with no body (required = false), every override on the record is removed.
     */
    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> delteRecordOverrides(@PathVariable(VIEW_URI_SEGMENT) String viewId,
                                                  @PathVariable(ENTITY_URI_SEGMENT) String entityName,
                                                  @PathVariable(RECORD_ID_URI_SEGMENT) Long recordId,
                                                  @RequestBody(required = false) RecordOverride.AttributeSelector attributes,
                                                  HttpServletRequest request, HttpServletResponse response) throws NmeException {
        INmeMasterEntity type = overridesService.getMasterEntityNameToEntityType().apply(viewId, entityName)
                .orElseThrow(() -> createTypeNotFoundException(viewId, entityName));

        // A body whose attribute list is empty is still not null, so it takes this branch and
        // passes an empty column list instead of removing everything.
        if(attributes != null) {
            // Attribute names are resolved to columns inside the callback. The lookup, and any 404
            // it raises, therefore happens only when the service runs the callback, unlike the PUT
            // handler, which resolves names first.
            overridesService.applyOverrides("REST.setRecordAttributeOverride",
                    new NmeRestRequestInfo(new NmeRestIdentity(request)),
                    steward -> steward.addRemoveOverride(recordId,
                            attributes.getAttributes().stream().map(attribute -> overridesService.getColumnNameToColumn()
                                    .apply(type, attribute).orElseThrow(() -> createColumnNotFoundException(entityName, attribute)))
                                    .collect(Collectors.toList()),
                            type)
            );
        } else {
            // addRemoveAllOverrides takes no column list, so no column lookup happens on this
            // path.
            overridesService.applyOverrides("REST.setRecordAttributeOverride",
                    new NmeRestRequestInfo(new NmeRestIdentity(request)),
                    steward -> steward.addRemoveAllOverrides(recordId, type)
            );
        }

        return ResponseEntity.noContent().build();
    }

}
