/*
 * Handles writes to master records: POST on an entity path inserts, PUT on a record path edits,
 * and DELETE on a record path removes. Each handler resolves the view and entity through
 * MasterManualService, wraps the caller in NmeRestRequestInfo built from NmeRestIdentity, and
 * passes an operation name with a MasterRecord to the service. ColumnDoesNotExistsException
 * becomes a 422 response and RecordNotFoundException a 404. The paths share the "/master" prefix
 * and URI shapes with MasterController and are told apart from its GET handlers by HTTP method.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.rest.NmeRestIdentity;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.service.ColumnDoesNotExistsException;
import com.garnolor.nme.rest.service.MasterManualService;
import com.garnolor.nme.rest.service.RecordNotFoundException;
import com.garnolor.nme.rest.transport.MasterRecord;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/master")
public class MasterManualController extends NmeRestControllerBase {

    public static final String QUOTED_ID = "'id'";
    public static final String BASE_URI = "/master";
    public static final String VIEW_URI = "/{viewName}";
    /**
     * Same path as MasterController.ENTITY_URI. This class binds it only to POST.
     */
    public static final String ENTITY_URI = VIEW_URI + "/{typeName}";
    private static final String RECORD_ID_URI_TOKEN = "/{id}";
    /**
     * Expands to "/{viewName}/{typeName}/{id}", the same shape as MasterController's record-by-ID
     * path.
     */
    private static final String RECORD_URI = ENTITY_URI + RECORD_ID_URI_TOKEN;
    /**
     * Built in the constructor from the engine rather than injected. Package-private and not
     * final.
     */
    MasterManualService service;

    @Autowired
    public MasterManualController(IServerConfig serverConfig, INmeEngine engine) throws Exception {
        super(serverConfig);
        service = new MasterManualService(engine);
    }

    @RequestMapping(path = ENTITY_URI, method = RequestMethod.POST)
    @ResponseBody
    public Object insertRecord(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName, @RequestBody MasterRecord record, HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // A missing body or a body with no attributes is rejected with a 422 before any view or
        // entity lookup.
        if (record == null || record.getAttributes().isEmpty()) {
            throw new ResponseException("Missing request body or request does not contain any values.", HttpStatus.UNPROCESSABLE_ENTITY);
        }

        try {
            INmeMasterView view = service.getMasterViewNameToView(viewName);
            INmeMasterEntity entityType = service.getMasterEntityNameToEntityType(view, typeName);

            return service.insertRecord("REST.master.create", new NmeRestRequestInfo(new NmeRestIdentity(request)), entityType, record);
        } catch (ColumnDoesNotExistsException ex) {
            // Lists the rejected columns, e.g. columns "foo" and "bar" on entity "Person" give
            // "Invalid column name for entity Person:foo, bar".
            throw new ResponseException("Invalid column name for entity " + typeName + ":" + String.join(", ", ex.getColumns()), HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    @RequestMapping(path = RECORD_URI, method = RequestMethod.PUT)
    @ResponseBody
    public Object updateRecord(@PathVariable("viewName") String viewName,
                               @PathVariable("typeName") String typeName,
                               @PathVariable("id") long id,
                               @RequestBody MasterRecord record,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Throwable {
        if (record.getAttributes().isEmpty()) {
            throw new ResponseException("Missing request body or request does not contain any values.", HttpStatus.UNPROCESSABLE_ENTITY);
        }

        // The ID from the path overwrites any ID in the body, so the path decides which record is
        // edited.
        record.setId(id);

        try {
            INmeMasterView view = service.getMasterViewNameToView(viewName);
            INmeMasterEntity entityType = service.getMasterEntityNameToEntityType(view, typeName);

            return service.editRecord("REST.master.edit", new NmeRestRequestInfo(new NmeRestIdentity(request)), entityType, record);
        } catch (RecordNotFoundException ex) {
            // The message uses the path ID, e.g. "Cannot find record with 'id' 7".
            throw new ResponseException("Cannot find record with " + QUOTED_ID + " " + id, HttpStatus.NOT_FOUND);
        } catch (ColumnDoesNotExistsException ex) {
            throw new ResponseException("Invalid column name for entity " + typeName + ":" + String.join(", ", ex.getColumns()), HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    /**
     * The body is accepted but not read. The record handed to the service carries only the ID from
     * the path.
     */
    @RequestMapping(path = RECORD_URI, method = RequestMethod.DELETE)
    @ResponseBody
    public Object deleteRecord(@PathVariable("viewName") String viewName, @PathVariable("typeName") String typeName, @PathVariable("id") long id, @RequestBody(required = false) Map<String, Object> body, HttpServletRequest request, HttpServletResponse response) throws Throwable {
        try {
            MasterRecord record = new MasterRecord();
            record.setId(id);

            INmeMasterView view = service.getMasterViewNameToView(viewName);
            INmeMasterEntity entityType = service.getMasterEntityNameToEntityType(view, typeName);

            return service.deleteRecord("REST.master.delete", new NmeRestRequestInfo(new NmeRestIdentity(request)), entityType, record);
        } catch (RecordNotFoundException ex) {
            throw new ResponseException("Cannot find record with " + QUOTED_ID + " " + id, HttpStatus.NOT_FOUND);
        }
    }
}
