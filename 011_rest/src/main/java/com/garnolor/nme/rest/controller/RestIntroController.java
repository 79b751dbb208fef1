/*
 * Serves the REST root and two metadata endpoints. The root GET returns a name, a version, the
 * engine's current read-write mode and a tree of links to the other API areas, each built from the
 * incoming request and the base path. The parameters endpoint returns runtime and persistence
 * parameters. The operation-plan endpoint walks the data model's consolidation plan. Every
 * response is a nested map built with ListMap and written out as the response body.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.rest.NmeRestRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API nme info and metadata.
 */
@RestController
@RequestMapping(path = RestIntroController.BASE_URI)
public class RestIntroController  extends NmeRestControllerBase {

    /**
     * With "/" as the class prefix, intro answers GET on the root and the other handlers sit at
     * /parameters and /operation-plan.
     */
    public final static String BASE_URI = "/";
    private final static String PARAMS_URI = "/parameters";
    private final static String OPERATION_PLAN_URI = "/operation-plan";

    private final INmeEngine engine;

    @Autowired
    public RestIntroController(IServerConfig serverConfig, INmeEngine engine) throws Exception {
        super(serverConfig);
        this.engine = engine;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public Map<String,Object> intro(HttpServletRequest request){

        // Wraps the request with the base path from getBasePath; every link below is built from
        // this object.
        NmeRestRequest uri = new NmeRestRequest(request, getBasePath(request));

        Map<String,Object> root = new ListMap<>();
        root.put("name", "REST API");
        // These are fixed strings, not read from any build or configuration.
        root.put("version", "1.0");

        // engine
        root.put("rwmode", engine.getReadWriteModeSwitcher().getReadWriteMode().name());

        // statistics
        Map<String,Object> statistics = new ListMap<>();
        // The statistics links share the "/statistics" prefix and differ only in the appended
        // path, such as "/instance". This map is nested under "statistics" inside uris.
        statistics.put("instance", uri.uri("/statistics").path("/instance").build().toUriString());
        statistics.put("master", uri.uri("/statistics").path("/master").build().toUriString());

        // uris
        Map<String,Object> uris = new ListMap<>();
        // Each top-level link is one path under the base. The parameters and operation-plan
        // entries reuse the constants this controller maps, so those links point at its own
        // handlers.
        uris.put("tasks", uri.uri("/tasks").build().toUriString());
        uris.put("eventHandlers", uri.uri("/event-handlers").build().toUriString());
		uris.put("instance", uri.uri("/instance").build().toUriString());
        uris.put("master", uri.uri("/master").build().toUriString());
        uris.put("parameters", uri.uri(PARAMS_URI).build().toUriString());
        uris.put("operationPlan", uri.uri(OPERATION_PLAN_URI).build().toUriString());
    uris.put("sourceSystems", uri.uri("/source-systems").build().toUriString());
        uris.put("statistics", statistics);
        // interfaces
        Map<String,Object> interfaces = new ListMap<>();
        // Interface links go two levels deep; for example, "/interfaces" plus "/batch/exports".
        interfaces.put("services", uri.uri("/interfaces").path("/services").build().toUriString());
        interfaces.put("exports", uri.uri("/interfaces").path("/batch/exports").build().toUriString());
        interfaces.put("loads", uri.uri("/interfaces").path("/batch/loads").build().toUriString());
        interfaces.put("consumers", uri.uri("/interfaces").path("/streaming/consumers").build().toUriString());
        uris.put("interfaces", interfaces);

        root.put("uris", uris);

        return root;
    }

    /**
     * Returns the values of NmeRuntimeParameters' static fields under "runtime" and the
     * persistence layer's own runtime parameters under "persistence".
     */
    @RequestMapping(value = PARAMS_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String,Object> params(HttpServletRequest request){
        Map<String,Object> root = new ListMap<>();

        // The engine's persistence service is cast to INmePersistenceLayer to reach
        // getRuntimeParameters; a service of another type makes the cast throw ClassCastException.
        INmePersistenceLayer persistence = (INmePersistenceLayer) engine.getPersistenceService();
        root.put("runtime", NmeRuntimeParameters.getAllStaticFieldsValues(NmeRuntimeParameters.class));
        root.put("persistence", persistence.getRuntimeParameters());

        return root;
    }
    
    /**
     * Lists each consolidation action with its provided and required actions and links to the
     * instance entities it reads and writes.
     */
    @GetMapping(OPERATION_PLAN_URI)
    @ResponseBody
    public Map<String,Object> plan(HttpServletRequest request){
        NmeRestRequest uri = new NmeRestRequest(request, getBasePath(request));
        
        Map<String,Object> root = new ListMap<>();
        
        List<Map<String,Object>> operations = new ArrayList<>();
        // Adds one entry per consolidation action, in the order getConsolidationPlan yields them.
        // The action's toString serves as its name, and its provided and required actions are
        // added as returned.
        for(INmeConsolidationAction plan : engine.getDataModel().getConsolidationPlan()) {
        	Map<String,Object> operation = new ListMap<>();
        	operation.put("name", plan.toString());
        	operation.put("provided", plan.getProvidedActions());
        	operation.put("required", plan.getRequiredActions());
        	
        	List<Map<String, Object>> read = new ArrayList<>();
        	// Each read entity becomes a name plus a link to its instance endpoint, with the
        	// template variable filled by the name; for example, "Customer" yields a link ending
        	// in "/instance/Customer".
        	for(INmeEntityBase nmeType : plan.getReadEntities()) {
        		String name = nmeType.getName();
        		Map<String,Object> type = new ListMap<>();
        		type.put("name", name);
        		type.put("uri", uri.uri("/instance").path("/{typeName}")
        				.buildAndExpand(name).toUriString());
        		read.add(type);
        	}
        	operation.put("read", read);
        	
        	List<Map<String, Object>> written = new ArrayList<>();
        	// Same name-and-link shape as the read list, for the entities the action writes.
        	for(INmeEntityBase nmeType : plan.getWrittenEntities()) {
        		String name = nmeType.getName();
        		Map<String,Object> type = new ListMap<>();
        		type.put("name", name);
        		type.put("uri", uri.uri("/instance").path("/{typeName}")
        				.buildAndExpand(name).toUriString());
        		written.add(type);
        	}
        	operation.put("written", written);
        	
        	operations.add(operation);
        }
        
        // The list is wrapped under "plan" rather than returned bare, so the response is an object
        // and not an array.
        root.put("plan", operations);
        
        return root;
    }
}
