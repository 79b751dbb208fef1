/*
 * Exposes reading, setting and removing of per-attribute overrides on instance records over HTTP,
 * under /instance/{typeName}/{id}/override with an optional attribute segment. Every handler first
 * resolves the type name to an instance entity through one OverridesService built in the
 * constructor. It then resolves attribute names to columns and, for reads, the record by id, and
 * any failed lookup becomes a ResponseException carrying NOT_FOUND. Reads turn the service's
 * name-to-value map into a RecordOverride transport. Writes convert body values with each column's
 * type, pass a steward callback to applyOverrides together with an operation label and the request
 * identity, and answer 204 with no body.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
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

/**
 * Provides services for manually editing overrides of model instances via the REST API.
 * <p>
 * A URI template is <code>/instance/{typeName}/{id}/override[/{attributeName}]</code>. And it uses standard HTTP
 * methods for reading, setting and removing overrides of the attributes specified.
 */
@RestController
@RequestMapping(path = "/instance")
public class InstanceOverridesController
        extends NmeRestControllerBase
{
    public static final String BASE_URI = "/instance";

    private static final String ENTITY_URI_SEGMENT = "typeName";

    private static final String RECORD_ID_URI_SEGMENT = "id";

    private static final String ATTRIBUTE_NAME_URI_SEGMENT = "attributeName";

    private static final String RECORD_OVERRIDES_URI =
            "/" + '{' + ENTITY_URI_SEGMENT + '}' + '/'
                    + '{' + RECORD_ID_URI_SEGMENT + '}'
                    + "/override";

    /**
     * Expands to "/{typeName}/{id}/override/{attributeName}". Keeping the String constant leftmost
     * matters: + is evaluated left to right, so every later char is appended as text, whereas '/'
     * + '{' on its own would be char arithmetic yielding an int.
     */
    private static final String RECORD_ATTRIBUTE_OVERRIDE_URI =
            RECORD_OVERRIDES_URI
            + '/' + '{' + ATTRIBUTE_NAME_URI_SEGMENT + '}';

    /**
     * Shared by all handlers of this controller instance; it supplies the name lookups, the
     * override reads and the write path through applyOverrides.
     */
    private final OverridesService overridesService;

    @Autowired
    public InstanceOverridesController(IServerConfig serverConfig, INmeEngine engine)
            throws Exception
    {
        super(serverConfig);

        // Only the engine's task executor and data model are kept, inside the service; the engine
        // reference itself is not stored.
        overridesService = new OverridesService(engine.getTaskExecutor(), engine.getDataModel());
    }

    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.GET)
    @ResponseBody
    public RecordOverride.InstanceRecord getRecordOverrides(@PathVariable(value=ENTITY_URI_SEGMENT) String typeName,
                                                            @PathVariable(value=RECORD_ID_URI_SEGMENT) Long recordId,
                                                            HttpServletRequest request,
                                                            HttpServletResponse response)
            throws NmeException
    {
        // The service hands out the lookup as a function returning Optional, and the exception
        // supplier runs only when it is empty. An unknown type therefore fails with 404 before the
        // record is searched for.
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        INmeInstanceRecord record = overridesService.findInstanceRecordById(recordId, entityType)
                .orElseThrow(() -> createRecordNotFoundException(recordId));

        // Passing the entity type asks for the record's overrides across that type; each map key
        // becomes an attribute name in the response.
        Map<String, Object> overrides = overridesService.getOverrides(record, entityType);

        return createRecordOverridesTransport(recordId, overrides, entityType);
    }

    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.GET)
    @ResponseBody
    public RecordOverride.InstanceRecord getRecordAttributeOverride(@PathVariable(value=ENTITY_URI_SEGMENT) String typeName,
                                                                     @PathVariable(value=RECORD_ID_URI_SEGMENT) Long recordId,
                                                                     @PathVariable(value=ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                                     HttpServletRequest request,
                                                                     HttpServletResponse response)
            throws NmeException
    {
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        // The column is resolved before the record, so a request naming both an unknown attribute
        // and a missing id reports the missing column.
        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(entityType, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(typeName, attributeName));

        INmeInstanceRecord record = overridesService.findInstanceRecordById(recordId, entityType)
                .orElseThrow(() -> createRecordNotFoundException(recordId));

        // A singleton column set narrows the override lookup to the one resolved attribute, and
        // the result is shaped exactly like the whole-record response.
        Map<String, Object> overrides = overridesService.getOverrides(record, Collections.singleton(column));

        return createRecordOverridesTransport(recordId, overrides, entityType);
    }

    /**
     * The three factory methods build exceptions only when an Optional is empty, since they are
     * called from orElseThrow suppliers; each carries NOT_FOUND.
     */
    private ResponseException createColumnNotFoundException(String typeName, String columnName) {
        return new ResponseException("Cannot find column '" + columnName + "' of type '" + typeName + "'.", HttpStatus.NOT_FOUND);
    }

    private ResponseException createRecordNotFoundException(Long id) {
        return new ResponseException("Cannot find record with 'id' " + id, HttpStatus.NOT_FOUND);
    }

    private ResponseException createTypeNotFoundException(String typeName) {
        return new ResponseException("Cannot find type " + typeName, HttpStatus.NOT_FOUND);
    }

    private RecordOverride.InstanceRecord createRecordOverridesTransport(
            long recordId,
            Map<String, Object> overrides,
            INmeEntityBase entityType)
    {
        // Each map entry becomes one AttributeOverride of name and value. Collecting into a Set
        // means the response list has no defined order.
        RecordOverride.AttributeOverrideList attributeOverrideList =
                new RecordOverride.AttributeOverrideList(
                        overrides.entrySet()
                                .stream()
                                .map(entry -> new RecordOverride.AttributeOverride(entry.getKey(), entry.getValue()))
                                .collect(Collectors.toSet()));

        // The type name comes from the resolved entity rather than being echoed from the URI.
        return new RecordOverride.InstanceRecord(entityType.getName(), recordId, attributeOverrideList);
    }


    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> setRecordAttributeOverride(@PathVariable(value = ENTITY_URI_SEGMENT) String typeName,
                                                        @PathVariable(value = RECORD_ID_URI_SEGMENT) Long id,
                                                        @PathVariable(value = ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                        @RequestBody RecordOverride.AttributeOverrideList overrides,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response)
            throws NmeException
    {
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(entityType, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(typeName, attributeName));

        // The body must hold exactly one override. An empty list or a list of two both fail with
        // 422 before anything is written.
        if (1 != overrides.getOverrides().size()) {
            throw new ResponseException("Request must have exactly one override on " + attributeName, HttpStatus.UNPROCESSABLE_ENTITY);
        }

        RecordOverride.AttributeOverride override = overrides.getOverrides().iterator().next();
        // nullToEmpty guards the URI name, and the comparison ignores case, so a body name "Price"
        // is accepted for the URI segment "price". A null body name never equals, so it yields
        // 422.
        if (!Strings.nullToEmpty(attributeName).equalsIgnoreCase(override.getAttributeName())) {
            throw new ResponseException("Body ('"
                    + override.getAttributeName() + "') "
                    + "and URI ('"
                    + attributeName + "') attribute name must be euqal.", HttpStatus.UNPROCESSABLE_ENTITY);
        }

        // Converts the value decoded from the request body into the column's own type before it is
        // wrapped for the override.
        Object value = column.getType().fromObject(override.getValue());
        NmeOverrideColumnValue nmeOverrideColumnValue =
                new NmeOverrideColumnValue(column, null, value);

        // Unlike the GET handlers, this handler never looks up the record id; the id goes straight
        // to the steward, which queues a set-override of the single column value.
        overridesService.applyOverrides("REST.setRecordAttributeOverride",
                        new NmeRestRequestInfo(new NmeRestIdentity(request)),
                        steward -> steward.addSetOverride(id, Collections.singletonList(nmeOverrideColumnValue), entityType));


        // Success returns 204 with no body instead of echoing the stored override.
        return ResponseEntity.noContent().build();
    }

    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> setRecordOverrides(@PathVariable(value = ENTITY_URI_SEGMENT) String typeName,
                                                @PathVariable(value = RECORD_ID_URI_SEGMENT) Long id,
                                                @RequestBody RecordOverride.AttributeOverrideList overrides,
                                                HttpServletRequest request,
                                                HttpServletResponse response)
            throws NmeException
    {
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        // Columns and converted values are collected before applyOverrides is called. An unknown
        // attribute name stops the loop with 404 and applyOverrides is never reached, and an empty
        // body list still calls applyOverrides with an empty list.
        ImmutableList.Builder<NmeOverrideColumnValue> builder = ImmutableList.builder();
        for (RecordOverride.AttributeOverride override : overrides.getOverrides()) {

            INmeColumnBase column = overridesService.getColumnNameToColumn().apply(entityType, override.getAttributeName())
                    .orElseThrow(() -> createColumnNotFoundException(typeName, override.getAttributeName()));

            builder.add(new NmeOverrideColumnValue(column, null, column.getType().fromObject(override.getValue())));
        }

        // builder.build() runs inside the steward lambda, that is, when the service invokes the
        // callback.
        overridesService.applyOverrides("REST.setRecordOverrides",
                        new NmeRestRequestInfo(new NmeRestIdentity(request)),
                        steward -> steward.addSetOverride(id, builder.build(), entityType));

        return ResponseEntity.noContent().build();
    }

    @RequestMapping(path = RECORD_ATTRIBUTE_OVERRIDE_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> deleteRecordAttributeOverride(@PathVariable(value = ENTITY_URI_SEGMENT) String typeName,
                                                            @PathVariable(value = RECORD_ID_URI_SEGMENT) Long id,
                                                            @PathVariable(value = ATTRIBUTE_NAME_URI_SEGMENT) String attributeName,
                                                            HttpServletRequest request,
                                                            HttpServletResponse response)
            throws NmeException
    {
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        INmeColumnBase column = overridesService.getColumnNameToColumn().apply(entityType, attributeName)
                .orElseThrow(() -> createColumnNotFoundException(typeName, attributeName));

        // Removes only the one resolved column's override for the id. The record itself is not
        // looked up first.
        overridesService.applyOverrides("REST.deleteRecordAttributeOverride",
                        new NmeRestRequestInfo(new NmeRestIdentity(request)),
                        steward -> steward.addRemoveOverride(id, Collections.singletonList(column), entityType));

        return ResponseEntity.noContent().build();
    }

    @RequestMapping(path = RECORD_OVERRIDES_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> delteRecordOverrides(@PathVariable(value = ENTITY_URI_SEGMENT) String typeName,
                                                  @PathVariable(value = RECORD_ID_URI_SEGMENT) Long id,
                                                  @RequestBody(required = false) RecordOverride.AttributeSelector attributesSelector,
                                                  HttpServletRequest request,
                                                  HttpServletResponse response)
            throws NmeException
    {
        // The type is checked up front, but with a selector the attribute names are resolved
        // inside the steward lambda, meaning only when the callback runs, not before
        // applyOverrides is entered.
        INmeInstanceEntity entityType = overridesService.getInstanceEntityNameToEntityType().apply(typeName)
                .orElseThrow(() -> createTypeNotFoundException(typeName));

        // The request body is optional. With no body the else branch removes every override of the
        // record, while a selector limits removal to the named attributes.
        if (attributesSelector != null) {
            overridesService.applyOverrides("REST.delteRecordOverrides",
                            new NmeRestRequestInfo(new NmeRestIdentity(request)),
                            steward -> steward.addRemoveOverride(id,
                                    attributesSelector.getAttributes().stream()
                                            .map(attribute -> overridesService.getColumnNameToColumn().apply(entityType, attribute)
                                                    .orElseThrow(() -> createColumnNotFoundException(typeName, attribute)))
                                            .collect(Collectors.toList()),
                                    entityType));
        }
        else {
            // Reached only when no body was sent; all overrides of record id are dropped through
            // addRemoveAllOverrides.
            overridesService.applyOverrides("REST.delteRecordOverrides",
                            new NmeRestRequestInfo(new NmeRestIdentity(request)),
                            steward -> steward.addRemoveAllOverrides(id, entityType));
        }

        return ResponseEntity.noContent().build();
    }
}
