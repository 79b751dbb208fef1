/*
 * Exposes the engine's event handler monitoring over HTTP GET under /event-handlers, turning
 * monitors and tasks into nested maps for the response body. Every endpoint reads from
 * engine.getDataModel().getEventHandlerMonitoring() and passes each task through eventTaskInfo.
 * That method builds the shared id, name, taskId and state map plus links built from the request's
 * base path. The two list endpoints page with stream skip and limit after normalising offset and
 * count. The detail endpoint looks up one finished task by id and appends its publish attempts.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.rest.NmeRestRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to access event handler monitors and their tasks
 */
@RestController
@RequestMapping(path = EventHandlersController.BASE_URI)
public class EventHandlersController extends NmeRestControllerBase {

    public static final String BASE_URI = "/event-handlers";
    private static final String FINISHED_HANDLERS_URI = "/finished";
    private static final String ID_SEGMENT = "id";
    /**
     * Resolves to "/finished/{id}". It serves both as the mapping of eventHandlersId and as the
     * template for links built in eventTaskInfo, so the route and the generated links stay in
     * step.
     */
    private static final String FINISHED_HANDLERS_INFO_URI = FINISHED_HANDLERS_URI + "/{" + ID_SEGMENT + "}";
    /**
     * Default value handed to ensureDefault by ensureCount for both list endpoints.
     */
    public static final int HANDLERS_DEFAULT_COUNT = 20;

    /**
     * Injected by Spring through the constructor and the only source of monitoring data in this
     * controller.
     */
    private final INmeEngine engine;

    @Autowired
    public EventHandlersController(IServerConfig serverConfig, INmeEngine engine) throws Exception {
        super(serverConfig);
        this.engine = engine;
    }

    /**
     * Summary on all monitors and their running tasks
     *
     * @param offset  offset in monitors list
     * @param count   count of monitors returned
     * @param request
     * @return root map containing list of monitors
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> eventHandlers(@RequestParam(value = "offset", required = false) Long offset,
                                             @RequestParam(value = "count", required = false) Integer count,
                                             HttpServletRequest request) {
        Map<String, Object> root = new ListMap<>();
        List<Map<String, Object>> monitors = new ArrayList<>();

        // Builds a fresh NmeRestRequest for each task; finished=false means the task maps carry no
        // "uri" key, only "uriTask" when a task is linked.
        Function<INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask, Map<String, Object>> eventTaskInfo =
                nmeTask -> eventTaskInfo(nmeTask, new NmeRestRequest(request, getBasePath(request)), false);

        // Paging applies to monitors, not tasks. With offset 40 and count 20 the stream yields at
        // most the 41st to 60th monitors in getMonitors order, and each of those still lists every
        // one of its tasks.
        engine.getDataModel().getEventHandlerMonitoring().getMonitors().stream()
                .skip(ensureOffset(offset)).limit(ensureCount(count))
                .forEach(nmeMonitor -> {
                    Map<String, Object> monitor = new ListMap<>();
                    monitor.put("name", nmeMonitor.getName());
                    monitor.put("tasks", nmeMonitor.getTasks().stream()
                            .map(eventTaskInfo)
                            .collect(Collectors.toCollection(ArrayList::new)));
                    monitors.add(monitor);
                });
        root.put("monitors", monitors);
        return root;
    }

    /**
     * Finished event handler tasks
     *
     * @param offset  offset in finished handlers queue
     * @param count   number of handlers returned
     * @param request
     * @return root map containing list of handlers
     */
    @RequestMapping(path = FINISHED_HANDLERS_URI, method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> eventHandlersFinished(@RequestParam(value = "offset", required = false) Long offset,
                                                     @RequestParam(value = "count", required = false) Integer count,
                                                     HttpServletRequest request) {
        try {
            Function<INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask, Map<String, Object>> eventTaskInfo =
                    nmeTask -> eventTaskInfo(nmeTask, new NmeRestRequest(request, getBasePath(request)), false);
            // Same paging as eventHandlers, but applied directly to the finished task list, so
            // offset and count here count tasks rather than monitors.
            List<Map<String, Object>> finished = engine.getDataModel().getEventHandlerMonitoring().getFinishedTasks().stream()
                    .skip(ensureOffset(offset))
                    .limit(ensureCount(count))
                    .map(eventTaskInfo)
                    .collect(Collectors.toCollection(ArrayList::new));

            Map<String, Object> root = new ListMap<>();
            root.put("handlers", finished);
            return root;
        } catch (NmeException e) {
            // The NmeException is dropped and replaced by a generic 500 response, so its message
            // does not reach the client.
            throw new ResponseException("Cannot fetch finished handlers", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Get details of finished event handler
     *
     * @param id      id of finished task
     * @param request
     * @return info
     */
    @RequestMapping(value = FINISHED_HANDLERS_INFO_URI, method = RequestMethod.GET)
    @ResponseBody
    public Object eventHandlersId(@PathVariable(ID_SEGMENT) Long id, HttpServletRequest request) {

        NmeRestRequest nmeRestRequest = new NmeRestRequest(request, getBasePath(request));
        INmeEventHandlerMonitoring monitoring = engine.getDataModel().getEventHandlerMonitoring();
        INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask task;
        try {
            // The lookup sits inside the try so that an NmeException from it maps to a 500. A null
            // result means no finished task has this id and is reported as 404.
            task = monitoring.getFinishedTask(id);
            if (task == null) {
                throw new ResponseException("Cannot find finished handler id " + id, HttpStatus.NOT_FOUND);
            }
        } catch (NmeException e) {
            throw new ResponseException("Cannot get finished handlers id " + id, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // convert task data
        Map<String, Object> root = eventTaskInfo(task, nmeRestRequest, true);
        // eventTaskInfo was called with finished=true, which adds a "uri" self link; removing it
        // leaves the detail response without a link to itself.
        root.remove("uri");
        List<Map<String, Object>> attempts = new ArrayList<>();
        root.put("publishAttempts", attempts);

        // Each publish attempt becomes its own map in the order getPublishAttempts returns them.
        // "exception" is set only when the result reports one, so clients must treat that key as
        // optional.
        for (INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt attempt : task.getPublishAttempts()) {
            Map<String, Object> attemptInfo = new HashMap<>();
            attemptInfo.put("result", attempt.getResult().getResultCode());
            if (attempt.getResult().hasException()) {
                attemptInfo.put("exception", attempt.getResult().getExceptionMessage());
            }
            // Progress formatting is delegated to TasksController.recordProgressInfo so it matches
            // that controller's output.
            attemptInfo.put("progress", TasksController.recordProgressInfo(attempt.getProgress()));

            attempts.add(attemptInfo);
        }
        return root;
    }

    /**
     * Basic event handler task info
     *
     * @param nmeTask  task to inspect
     * @param request
     * @param finished whether to include the uri of the finished task
     * @return task info map
     */
    private Map<String, Object> eventTaskInfo(INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask nmeTask,
                                              NmeRestRequest request, boolean finished) {
        // taskId is unboxed below for the -1 check.
        Long id = nmeTask.getId();
        Long taskid = nmeTask.getTaskId();
        Map<String, Object> task = new ListMap<>();
        task.put("id", id);
        task.put("name", nmeTask.getEventHandlerName());
        task.put("taskId", taskid);
        task.put("state", nmeTask.getState().name());

        // Only callers passing true get a "uri" entry. For id 7 it expands the template to
        // "/finished/7", built through the request's uri helper.
        if (finished) {
            task.put("uri", request.uri(FINISHED_HANDLERS_INFO_URI).buildAndExpand(id).toUriString());
        }
        // -1 means no task is associated
        if (taskid.longValue() != -1L) {
            // A taskId of 12 expands to a link ending in "/task/12".
            task.put("uriTask", request.uri("/task/{id}").buildAndExpand(taskid).toUriString());
        }
        return task;
    }

    /**
     * Hands ensureDefault a predicate that flags negative offsets, such as -3, and 0L as the
     * default. The long result feeds Stream.skip.
     */
    private long ensureOffset(Long offset) {
        return ensureDefault(offset, in -> in < 0, 0L);
    }

    /**
     * Same pattern for count, with HANDLERS_DEFAULT_COUNT as the default and the int result
     * feeding Stream.limit.
     */
    private int ensureCount(Integer count) {
        return ensureDefault(count, in -> in < 0, HANDLERS_DEFAULT_COUNT);
    }
}
