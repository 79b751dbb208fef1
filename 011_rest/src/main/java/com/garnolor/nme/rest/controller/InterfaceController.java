/*
 * Serves read-only JSON summaries of the engine's services, batch exports, batch loads and stream
 * consumers under /interfaces. Each handler walks the relevant engine collections on every request
 * and assembles nested ListMap and ArrayList structures, which Spring writes as the response body.
 * The only state held is the injected engine, so each answer reflects the engine at the time of
 * the call. Task and source-system entries carry links built from the incoming request and
 * getBasePath, pointing into the /tasks and /source-systems resources.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchLoadOperation;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceEndpoint;
import com.garnolor.nme.core.services.INmeServiceEndpointInfo;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.rest.NmeRestRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides an overview of the services, batch and streaming interfaces via the REST API.
 */
@RestController
@RequestMapping(path = "/interfaces")
public class InterfaceController
        extends NmeRestControllerBase
{
    public static final String BASE_URI = "/interfaces";

    /** A list of available services together with their endpoints. */
    public static final String SERVICES_URI = "/services";

    /** A list of available loading jobs. */
    public static final String IMPORTS_URI = "/batch/loads";

    /** A list of available batch exports together with active tasks. */
    public static final String EXPORTS_URI = "/batch/exports";

    /** A list of all consumer tasks for the STREAM interface. */
    public static final String STREAM_CONSUMERS_URI = "/streaming/consumers";

    /**
     * Kept so every handler queries live engine state per request rather than a snapshot taken at
     * construction.
     */
    private final INmeEngine engine;

    @Autowired
    public InterfaceController(IServerConfig serverConfig, INmeEngine engine)
            throws Exception
    {
        super(serverConfig);
        this.engine = engine;
    }

    @GetMapping(SERVICES_URI)
    public @ResponseBody Map<String, Object> services(HttpServletRequest request)
    {
        INmeServiceExecutor nmeServiceEngine = this.engine.getServiceEngine();
        // Endpoints are fetched once and reused for every service in the outer loop.
        INmeServiceEndpoint[] nmeEndpoints = this.engine.getServiceEngine().getEndpoints();
        Map<String, Object> root = new ListMap();
        List<Map<String, Object>> services = new ArrayList<>();
        for (String name : nmeServiceEngine.getServiceNames()) {
            INmeService nmeService = nmeServiceEngine.getService(name);
            Map<String, Object> service = new ListMap();
            service.put("name", nmeService.getName());
            service.put("group", nmeService.getGroup());
            service.put("isData", nmeService.isDataService());
            List<Map<String, Object>> endpoints = new ArrayList<>();
            // Every endpoint is listed under every service; only the nested info links depend on
            // the service, through getServiceInfos(nmeService). For example, three services and
            // two endpoints produce six endpoint entries in total.
            for (INmeServiceEndpoint nmeEndpoint : nmeEndpoints) {
                INmeServiceEndpointInfo nmeEndpointInfo = nmeEndpoint.getEndpointInfo();
                Map<String, Object> endpoint = new ListMap();
                endpoint.put("label", nmeEndpointInfo.getLabel());
                endpoint.put("url", nmeEndpointInfo.getMainInfoUrl());
                List<Map<String, Object>> infos = new ArrayList<>();
                for (INmeServiceEndpointInfo.NmeServiceInfoUrl nmeInfo : nmeEndpointInfo.getServiceInfos(nmeService)) {
                    Map<String, Object> info = new ListMap();
                    info.put("label", nmeInfo.getLabel());
                    info.put("url", nmeInfo.getUrl());
                    infos.add(info);
                }
                endpoint.put("infos", infos);
                endpoints.add(endpoint);
            }
            service.put("endpoints", endpoints);
            services.add(service);
        }
        root.put("services", services);
        return root;
    }

    @GetMapping(EXPORTS_URI)
    public @ResponseBody Map<String, Object> taskExports(HttpServletRequest request)
    {
        Map<String, Object> root = new ListMap();
        INmeBatchInterface batch = this.engine.getBatchInterface();
        List<Map<String, Object>> exports = new ArrayList<>();
        for (INmeBatchExportOperation nmeExport : batch.getExportOperations()) {
            Map<String, Object> export = new ListMap();
            export.put("name", nmeExport.getName());
            export.put("type", nmeExport.getTypeId());
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (INmeTaskHandle nmeTask : nmeExport.getActiveTasks()) {
                Map<String, Object> task = new ListMap();
                // The boxed id is used both as the "id" value and to fill the {id} placeholder of
                // the task link.
                Long id = nmeTask.getId();
                task.put("id", id);
                task.put("name", nmeTask.getName());
                task.put("status", nmeTask.getStatus());
                // A new NmeRestRequest is built for each task. The link is rooted at the /tasks
                // resource, with {id} expanded from the task id, so task 42 gets a task/42 path
                // under it.
                task.put(
                        "uri",
                        new NmeRestRequest(request, getBasePath(request))
                        .uri("/tasks")
                        .path("/task/{id}")
                        .buildAndExpand(id)
                        .toUriString());
                tasks.add(task);
            }
            export.put("activeTasks", tasks);
            exports.add(export);
        }
        root.put("exports", exports);
        return root;
    }

    @GetMapping(IMPORTS_URI)
    public @ResponseBody Map<String, Object> taskLoadOperations(HttpServletRequest request)
    {
        // Built once and reused for every task and source-system link in this response.
        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        Map<String, Object> root = new ListMap();
        List<Map<String, Object>> operations = new ArrayList<>();
        for (INmeBatchOperation nmeLoad : this.engine.getBatchInterface().getLoadOperations()) {
            Map<String, Object> operation = new ListMap();
            operation.put("name", nmeLoad.getName());
            operation.put("type", nmeLoad.getTypeId());

            List<Map<String, Object>> tasks = new ArrayList<>();
            for (INmeTaskHandle nmeTask : nmeLoad.getActiveTasks()) {
                Map<String, Object> task = new ListMap();
                Long id = nmeTask.getId();
                task.put("id", id);
                task.put("name", nmeTask.getName());
                task.put("status", nmeTask.getStatus());
                task.put(
                        "uri",
                        nmeRestRequest.uri("/tasks").path("/task/{id}").buildAndExpand(id).toUriString());
                tasks.add(task);
            }
            operation.put("activeTasks", tasks);

            List<Map<String, Object>> systems = new ArrayList<>();
            // Only INmeBatchLoadOperation exposes affected source systems. Other load operations
            // still get an "affectedSystems" key, holding an empty list.
            if (nmeLoad instanceof INmeBatchLoadOperation) {
                for (INmeSourceSystem nmeSystem : ((INmeBatchLoadOperation)nmeLoad).getAffectedSourceSystems()) {
                    String name = nmeSystem.getName();
                    Map<String, Object> system = new ListMap();
                    system.put("name", name);
                    system.put(
                            "uri",
                            nmeRestRequest.uri("/source-systems").path("/{sourceName}").buildAndExpand(name).toUriString());
                    systems.add(system);
                }
            }
            operation.put("affectedSystems", systems);
            operations.add(operation);
        }

        root.put("operations", operations);
        return root;
    }

    @GetMapping(STREAM_CONSUMERS_URI)
    public @ResponseBody Map<String, Object> taskStreamConsumers(HttpServletRequest request)
    {
        Map<String, Object> root = new ListMap();
        List<Map<String, Object>> consumers = new ArrayList<>();
        for (INmeStreamConsumer nmeConsumer : this.engine.getStreamInterface().getConsumers()) {
            Map <String, Object> consumer = new ListMap();
            consumer.put("name", nmeConsumer.getName());
            // The consumer status is written as its enum constant name, whereas task status above
            // is put as the object returned by getStatus.
            consumer.put("status", nmeConsumer.getStatus().name());
            consumers.add(consumer);
        }

        root.put("consumers", consumers);

        return root;
    }
}
