/*
 * Exposes source system metadata over HTTP as nested maps. The collection endpoint lists every
 * source system reported by the instance service with its name and a link to its own record. The
 * record endpoint resolves one source by name and lists its origin identifiers, each linked to the
 * instance endpoint of its entity type. Links are built from the current request plus the
 * inherited base path, so they carry the host and prefix the client used.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.rest.NmeRestRequest;
import com.garnolor.nme.rest.service.InstanceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller serving NME source system meta-data.
 */
@RestController
@RequestMapping(path = SourceSystemsController.BASE_URI)
public class SourceSystemsController extends NmeRestControllerBase {

    /** Base URI path of this controller. */
    public static final String BASE_URI =           "/source-systems";
    /** Source system named record URI format, to be appended to {@link #BASE_URI}. */
    public static final String RECORD_URI =         "/{sourceName}";

    private final InstanceService instanceService;


    /**
     * Spring injects both dependencies; the server configuration goes to the base class, which
     * supplies the getBasePath used for every link below.
     */
    @Autowired
    public SourceSystemsController(IServerConfig serverConfig, InstanceService instanceService) throws Exception {
        super(serverConfig);
        this.instanceService = instanceService;
    }

    @GetMapping
    @ResponseBody
    public Map<String, Object> sources(HttpServletRequest request) {
        final Map<String, Object> root = new ListMap<>();
        final List<Map<String, Object>> sources = new ArrayList<>();

        // Each source yields a name and link pair, added to the list in the order getSourceSystems
        // returns.
        for (final INmeSourceSystem nmeSource : instanceService.getSourceSystems()) {

            final String name = nmeSource.getName();

            final Map<String, Object> source = new ListMap<>();
            source.put("name", name);
            // Expands the {sourceName} placeholder of RECORD_URI with the name, so a source called
            // crm gets a link whose path ends in /source-systems/crm.
            source.put("uri", new NmeRestRequest(request, getBasePath(request))
                                .uri(BASE_URI).path(RECORD_URI).buildAndExpand(name).toUriString());

            sources.add(source);
        }

        root.put("sources", sources);
        return root;
    }

    @GetMapping(RECORD_URI)
    @ResponseBody
    public Map<String, Object> sourceRecord(@PathVariable("sourceName") String sourceName,
                                            HttpServletRequest request) {

        final Map<String, Object> root = new ListMap<>();
        final List<Map<String, Object>> origins = new ArrayList<>();

        // An unknown name ends the request with 404 through ResponseException before any part of
        // the response is built.
        final INmeSourceSystem nmeSource = instanceService.getSourceSystemByName(sourceName)
            .orElseThrow(() -> new ResponseException("Cannot find source system " + sourceName, HttpStatus.NOT_FOUND));

            root.put("name", nmeSource.getName());

            for (final INmeOriginId nmeOrigin : nmeSource.getOriginIds()) {
                // The entity type name is used both as the entityName value and to fill the
                // {typeName} slot of the link, e.g. type customer gives a path ending in
                // /instance/customer.
                final String typeName = nmeOrigin.getInstanceEntity().getName();

                final Map<String, Object> origin = new ListMap<>();
                origin.put("name", nmeOrigin.getName());
                // The numeric id is sent next to the origin name, so clients get both forms of the
                // identifier.
                origin.put("id", nmeOrigin.getNumericId());
                origin.put("entityName", typeName);
                origin.put("entityUri", new NmeRestRequest(request, getBasePath(request))
                                .uri("/instance").path("/{typeName}")
                                .buildAndExpand(typeName).toUriString());

                origins.add(origin);
            }

            root.put("origins", origins);

        return root;
    }
}
