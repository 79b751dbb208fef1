/*
 * Serves task information from the engine's task executor. It returns lists of active or finished
 * tasks in a compact form with links, and a full record for one task by id. The list endpoints
 * collect task handles from the executor and pass them with a link-building request to a shared
 * helper that emits id, name, status and link for each. The record endpoint adds result code,
 * timestamps, task properties and the progress tree, which two static methods walk recursively
 * into nested subtasks lists. Paging values go through the inherited ensureDefault helper with a
 * negative-value test and a fallback.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.rest.NmeRestRequest;
import com.garnolor.nme.rest.NmeRestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller serving NME tasks status and information.
 */
@RestController
@RequestMapping(path = TasksController.BASE_URI)
public class TasksController extends NmeRestControllerBase {

    /** Base URI of this controller. */
    public static final String BASE_URI =                   "/tasks";

    // Suffixes for task-related URIs
    private static final String ACTIVE_URI =                "/active";
    private static final String FINISHED_URI =              "/finished";
    /** URI format of individual task record, to be appended to {@link #BASE_URI}. */
    public static final String TASK_INFO_URI =              "/task/{id}";

    // Default task count
    private static final int TASKS_DEFAULT_COUNT = 50;

    /**
     * Engine whose task executor is fetched anew on each request rather than stored.
     */
    private final INmeEngine engine;

    /**
     * Create configured controller.
     *
     * @param serverConfig Server configuration passed to the base controller.
     * @param engine NME engine instance for retrieval of task information.
     * @throws Exception Thrown if the base controller cannot be created.
     */
    @Autowired
    public TasksController(IServerConfig serverConfig, INmeEngine engine) throws Exception {
        super(serverConfig);
        this.engine = engine;
    }

    /**
     * Shared by both list endpoints: builds one summary map per handle in the order the list gives
     * and links each to its TASK_INFO_URI record, calling uri(BASE_URI) on the same request object
     * for every task.
     */
    private Map<String, Object> tasks(List<INmeTaskHandle> nmeTasks, NmeRestRequest request) {
        final Map<String, Object> root = new ListMap<>();

        final List<Map<String, Object>> tasks = new ArrayList<>();

        for (final INmeTaskHandle nmeTask : nmeTasks) {
            final Map<String, Object> task = new ListMap<>();

            final Long id = nmeTask.getId();

            task.put("id", id);
            task.put("name", nmeTask.getName());
            task.put("status", nmeTask.getStatus());
            // Fills {id} of TASK_INFO_URI, e.g. id 42 gives a link whose path ends in
            // /tasks/task/42.
            task.put("uri", request.uri(BASE_URI).path(TASK_INFO_URI).buildAndExpand(id).toUriString());

            tasks.add(task);
        }

        root.put("tasks", tasks);
        return root;
    }

    /**
     * The base path answers with the same data as /finished, including the same offset and count
     * handling, by delegating to tasksFinished.
     */
    @GetMapping
    @ResponseBody
    public Map<String, Object> tasksAll(@RequestParam(value = "offset", required = false) Long offset,
                                        @RequestParam(value = "count", required = false)  Integer count,
                                        HttpServletRequest request) {
        return tasksFinished(offset, count, request);
    }

    /**
     * Lists whatever the executor reports as active; no offset or count applies to this endpoint.
     */
    @GetMapping(ACTIVE_URI)
    @ResponseBody
    public Object tasksActive(HttpServletRequest request) {
        final INmeExecutor executor = engine.getTaskExecutor();

        return tasks(executor.getActiveTasks(), new NmeRestRequest(request, getBasePath(request)));
    }

    @GetMapping(FINISHED_URI)
    @ResponseBody
    public Map<String, Object> tasksFinished(@RequestParam(value = "offset", required = false) Long offset,
                                             @RequestParam(value = "count", required = false)  Integer count,
                                             HttpServletRequest request) {
        final INmeExecutor executor = engine.getTaskExecutor();

        // Offset and count are normalised before the executor call, with TASKS_DEFAULT_COUNT,
        // which is 50, as the count fallback; the offset is passed on as an int.
        return tasks(executor.getTasks((int)ensureOffset(offset), ensureCount(count)),
                     new NmeRestRequest(request, getBasePath(request)));
    }

    /**
     * Build details by descending in nested progress information details.
     * @param nmeInfo Progress information.
     * @return Record progress details.
     */
    public static Map<String, Object> recordProgressInfo(INmeTaskProgressInfo nmeInfo) {
        // Together with recordProgress this recurses once per child node, so the output nests as
        // deep as the progress tree; a node without children still gets an empty subtasks list.
        final Map<String, Object> info = new ListMap<>();

        info.put("name", nmeInfo.getName());
        // Start and finish timestamps are formatted through NmeRestUtil.jsonDate, the same way as
        // in the task record.
        info.put("started", NmeRestUtil.jsonDate(nmeInfo.getStartTimestamp()));
        info.put("finished", NmeRestUtil.jsonDate(nmeInfo.getFinishTimestamp()));
        info.put("detail", nmeInfo.getDetail());
        recordProgress(nmeInfo.getChildren(), info);

        return info;
    }

    /**
     * Writes the built list under the key subtasks of the given parent map, so it serves both
     * nested progress nodes and the top-level task record.
     */
    private static void recordProgress(List<INmeTaskProgressInfo> nmeInfoList, Map<String, Object> parent) {
        final List<Map<String, Object>> subtasks = new ArrayList<>();

        for (final INmeTaskProgressInfo nmeInfo : nmeInfoList) {
            subtasks.add(recordProgressInfo(nmeInfo));
        }

        parent.put("subtasks", subtasks);
    }

    @GetMapping(TASK_INFO_URI)
    @ResponseBody
    public Map<String, Object> taskRecord(@PathVariable("id") Long id) {
        // A null handle is treated as an unknown id and answered with 404 before any field of the
        // task is read.
        final INmeTaskHandle nmeTask = engine.getTaskExecutor().getTaskById(id);

        if (nmeTask == null) {
            throw new ResponseException("Task with id " + id + " does not exist", HttpStatus.NOT_FOUND);
        }

        final Map<String, Object> root = new ListMap<>();

        root.put("id", id);
        root.put("name", nmeTask.getName());
        root.put("status", nmeTask.getStatus());
        // The result code is sent as its enum constant name; this line requires getResult() to
        // return a non-null result.
        root.put("result", nmeTask.getResult().getResultCode().name());
        root.put("enqueued", NmeRestUtil.jsonDate(nmeTask.getEnqueueTimestamp()));
        root.put("started", NmeRestUtil.jsonDate(nmeTask.getStartTimestamp()));
        root.put("finished", NmeRestUtil.jsonDate(nmeTask.getFinishTimestamp()));

        final Map<String, Object> properties = new ListMap<>();
        // Each property name is stored with its value, in the order getTaskPropertyNames yields.
        for (final String name : nmeTask.getTaskPropertyNames()) {
            properties.put(name, nmeTask.getTaskProperty(name));
        }
        root.put("properties", properties);

        // The task's progress list is attached under subtasks at the top level of the record,
        // using the same recursion as recordProgressInfo.
        recordProgress(nmeTask.getProgressInfo(), root);

        return root;
    }

    /**
     * The lambda flags only negative offsets for replacement by 0; zero is not flagged.
     */
    private long ensureOffset(Long offset) {
        return ensureDefault(offset, in -> in < 0, 0L);
    }
    /**
     * The lambda flags only negative counts for replacement by 50, so a count of 0 is not flagged.
     */
    private int ensureCount(Integer count) {
        return ensureDefault(count, in -> in < 0, TASKS_DEFAULT_COUNT);
    }
}
