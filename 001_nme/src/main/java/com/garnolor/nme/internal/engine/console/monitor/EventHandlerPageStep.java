/*
 * Renders the event handler monitoring page of the web console and carries out the actions posted
 * from it. All reads and changes go through the engine's event handler monitoring, which is
 * fetched once when the page is built. doRender lists each handler with its state, its state
 * buttons and a table of its queued tasks. doPost decodes the clicked button's action id into a
 * handler name, and for removal a task id, then calls the matching monitor operation.
 * getCollectionObject turns a "<handlerName>-<taskId>" path segment into a task, and doGetItem
 * shows that task's details, previous attempts and progress.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.ReloadPageScript;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableCell;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.util.Date;
import java.util.List;

/**
 * EventHandler monitoring page shows the list of all deployed event handlers and their task queues.
 */
public class EventHandlerPageStep extends HierarchicalCollectionPageStepBase {

    /**
     * Button prefixes that start each action id; the handler name is appended after URL_DELIMITER,
     * and doPost compares the part before the first delimiter against these constants.
     */
    private static final String BTN_ENABLE = "enable";
    private static final String BTN_DISABLE = "disable";
    private static final String BTN_ACTIVATE = "activate";
    private static final String BTN_DEACTIVATE = "deactivate";
    private static final String BTN_REMOVE = "remove";

    /**
     * Separates parts of both action ids and item path segments. doPost splits at the first
     * occurrence, so a handler name that itself contains "-" survives: "activate-my-handler"
     * splits into "activate" and "my-handler".
     */
    private static final String URL_DELIMITER = "-";

    /**
     * Delay handed to ReloadPageScript on a task detail page whose last attempt has not finished
     * yet.
     */
    private static final int RELOAD_TIMEOUT = 60000;

    /**
     * First path segment of a live task's URL built by getUrlFor.
     */
    public static final String PATH = "eventHandlers";

    /**
     * The event handler monitoring of the engine's data model.
     */
    private final INmeEventHandlerMonitoring ehMonitoring;

    /**
     * Constructor.
     *
     * @param engine the engine instance
     */
    public EventHandlerPageStep(NmeEngine engine) {
        // Later state changes are seen because every render and action queries this monitoring
        // object again instead of keeping its own copy.
        ehMonitoring = engine.getDataModel().getEventHandlerMonitoring();
    }

    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) {
        // A plain GET of the collection page only renders; it changes nothing.
        doRender(element, request, container, ress);
    }

    @Override
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
        // Remove is tested first because its id carries two parts after the prefix, task id then
        // handler name, while every other action carries only the handler name.
        if (actionId.startsWith(BTN_REMOVE)) {
            // Drops "remove" and the following delimiter, so "remove-42-orders" leaves
            // "42-orders", which then splits into "42" and "orders".
            String id = actionId.substring(BTN_REMOVE.length() + 1);
            String arr[] = splitFirstDelimiter(id);
            // splitFirstDelimiter returns null when the remainder has no delimiter, and the action
            // is then skipped.
            if (arr != null && arr.length == 2) {
                INmeEventHandlerMonitor monitor = ehMonitoring.getMonitorByName(arr[1]);
                if (monitor != null) {
                    try {
                        // A task part that is not a number ends in NumberFormatException, which is
                        // wrapped together with NmeException. An unknown handler name is ignored
                        // without an error.
                        monitor.removeTask(Long.parseLong(arr[0]));
                    } catch (NumberFormatException | NmeException e) {
                        throw new WrappingRuntimeException(e);
                    }
                }
            }
        } else {
            // Other ids have the form "<verb>-<handlerName>"; a verb matching none of the four
            // constants leaves the monitor unchanged.
            String[] arr = splitFirstDelimiter(actionId);
            if (arr != null) {
                INmeEventHandlerMonitor monitor = ehMonitoring.getMonitorByName(arr[1]);
                if (monitor != null) {
                    if (BTN_ACTIVATE.equals(arr[0])) {
                        monitor.activate();
                    } else if (BTN_DEACTIVATE.equals(arr[0])) {
                        monitor.deactivate();
                    } else if (BTN_ENABLE.equals(arr[0])) {
                        monitor.setEnable(true);
                    } else if (BTN_DISABLE.equals(arr[0])) {
                        monitor.setEnable(false);
                    }
                }
            }
        }

        // Every branch ends here, including actions that were ignored.
        NmeWebConsoleUtil.redirect(container, request);
    }

    private void doRender(Object element, IWebRequest request, Container container, IMessageResources ress) {
        // With no monitors the page shows only a message and no link to finished tasks.
        if (ehMonitoring.getMonitors().isEmpty()) {
            container.addSection("Event Handlers", new Paragraph(ress.getMessage("nme.wc.monitoring.noEventHandlers")));
        } else {
            Section s = container.addSection(ress.getMessage("nme.wc.monitoring.finishedTasks"), null);
            Paragraph p = s.getContainer().addParagraph();
            p.getContainer().addText("See the full list of ");
            // The relative link leaves this page's path to reach the finished task list.
            p.getContainer().addLink("../eventHandlerFinished", " finished tasks");
            p.getContainer().addText(".");

            for (INmeEventHandlerMonitor monitor : ehMonitoring.getMonitors()) {
                renderEventHandler(container, monitor, ress);
            }
        }
    }

    /**
     * The buttons depend on state: an active handler offers only Deactivate, an inactive enabled
     * one offers Activate and Disable, and a disabled one offers only Enable. So activation is
     * offered only for enabled handlers.
     */
    private void renderEventHandler(Container container, INmeEventHandlerMonitor ehMonitor, IMessageResources ress) {
        String ehHeading = ress.getMessage("nme.wc.monitoring.eventHandlerName", new Object[] {ehMonitor.getName()});
        Section s = container.addSection(ehHeading, null);
        Paragraph p = s.getContainer().addParagraph();
        if (ehMonitor.isActive()) {
            p.getContainer().addText(ress.getMessage("nme.wc.monitoring.eventHandlerActive"));
            String actionId = BTN_DEACTIVATE + URL_DELIMITER + ehMonitor.getName();
            p.getContainer().add(new FormSubmitButton(actionId, "Deactivate"));
        } else {
            if (ehMonitor.isEnabled()) {
                p.getContainer().addText(ress.getMessage("nme.wc.monitoring.eventHandlerInactive"));
            } else {
                p.getContainer().addText(ress.getMessage("nme.wc.monitoring.eventHandlerDisabled"));
            }
            if (ehMonitor.isEnabled()) {
                FormSubmitButton btnActivate = new FormSubmitButton(BTN_ACTIVATE + URL_DELIMITER + ehMonitor.getName(), "Activate");
                p.getContainer().add(btnActivate);

                FormSubmitButton btn = new FormSubmitButton(BTN_DISABLE + URL_DELIMITER + ehMonitor.getName(), "Disable");
                p.getContainer().add(btn);
            } else {
                FormSubmitButton btn = new FormSubmitButton(BTN_ENABLE + URL_DELIMITER + ehMonitor.getName(), "Enable");
                p.getContainer().add(btn);
            }
        }

        // An empty task list shows a message instead of an empty table.
        List<INmeEventHandlerTask> tasks = ehMonitor.getTasks();
        if (tasks.size() > 0) {
            renderTasks(s, ehMonitor.getName(), ehMonitor.isActive(), tasks);
        } else {
            s.getContainer().addParagraph(ress.getMessage("nme.wc.monitoring.noActiveTasks"));
        }
    }

    /**
     * The Action column exists only when the handler is inactive, and a Remove button is added
     * only for tasks in a passive state. Rows for other tasks therefore have one cell fewer than
     * the header.
     */
    private void renderTasks(Section s, String ehmName, boolean ehmActive, List<INmeEventHandlerTask> tasks) {
        Table t = s.getContainer().addTable();
        TableHeader hdr = t.addTableHeader();
        hdr.addCell("Id");
        hdr.addCell("Task Id");
        hdr.addCell("State");
        hdr.addCell("Started");
        hdr.addCell("Finished");
        if (!ehmActive) {
            hdr.addCell("Action");
        }
        for (INmeEventHandlerTask task : tasks) {
            TableRow row = t.addTableRow();
            // A relative link such as "orders-42/" for task 42 of handler "orders";
            // getCollectionObject decodes it back to the task.
            String linkUrl = ehmName + URL_DELIMITER + task.getId();
            row.addCell().getContainer().addLink(linkUrl + "/", Long.toString(task.getId()));
            // Only a positive executor task id becomes a link into the executor pages; any other
            // value is shown as plain text.
            if (task.getTaskId() > 0) {
                row.addCell().getContainer().addLink("../executor/" + task.getTaskId() + "/", Long.toString(task.getTaskId()));
            } else {
                row.addCell(Long.toString(task.getTaskId()));
            }
            row.addCell(task.getState().toString());

            // Times come from the last publish attempt. Two empty cells are added when there is no
            // attempt or no progress, so the following cells stay under the right headers.
            NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);
            if (attempt != null && attempt.getProgress() != null) {
                INmeTaskProgressInfo progress = attempt.getProgress();
                row.addCell(DateUtil.formatUsDate(progress.getStartTimestamp()));
                row.addCell(DateUtil.formatUsDate(progress.getFinishTimestamp()));
            } else {
                row.addCell();
                row.addCell();
            }

            if (!ehmActive && task.getState().isPassive()) {
                TableCell tc = row.addCell();
                // Example: task 42 of handler "orders" yields "remove-42-orders", which doPost
                // parses back.
                String actionId = BTN_REMOVE + URL_DELIMITER + task.getId() + URL_DELIMITER + ehmName;
                FormSubmitButton btnRemove = new FormSubmitButton(actionId, "Remove");
                tc.getContainer().add(btnRemove);
            }
        }
    }

    @Override
    public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) {
        // The element is the value produced by getCollectionObject, which is null for an unknown
        // handler with no finished task of that id.
        INmeEventHandlerTask task = (INmeEventHandlerTask) element;
        if (task == null) {
            container.addErrorMessage("Task not found", "Task not found");
            return;
        }
        createTaskInfoSection(task, container);
        // Evaluated before the previous attempts section is added; previous attempts appear only
        // when there is more than one attempt, because the last one is shown above.
        boolean stillRunning = createTaskProgressSection(task, container);
        if (task.getPublishAttempts().size() > 1) {
            NmeWebConsoleUtil.createEventHandlerPreviousAttemptSection(task, container);
        }

        // If task status indicates that it is still running, add a timed refresh of the page
        if (stillRunning) {
            container.add(new ReloadPageScript(RELOAD_TIMEOUT));
        }
    }

    /**
     * Adds the result and detail rows only when the last attempt has a result, and the timing rows
     * only when it has progress information.
     */
    private void createTaskInfoSection(INmeEventHandlerTask task, Container container) {
        Section s = container.addSection("Task Information", null);
        Table t = s.getContainer().addTable();
        TableRow tr = t.addTableRow();
        tr.addHeaderCell("Id");
        tr.addCell(task.getId());
        tr = t.addTableRow();
        tr.addHeaderCell("Task Id");
        // Two levels up, because the item page sits one path segment below the collection page
        // that uses "../executor/".
        tr.addCell().getContainer().addLink("../../executor/" + task.getTaskId() + "/", Long.toString(task.getTaskId()));
        tr = t.addTableRow();
        tr.addHeaderCell("EventHandler Name");
        tr.addCell(task.getEventHandlerName());
        tr = t.addTableRow();
        tr.addHeaderCell("State");
        tr.addCell(task.getState().name());

        NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);
        if (attempt != null && attempt.getResult() != null) {
            tr = t.addTableRow();
            tr.addHeaderCell("Result");
            tr.addCell(attempt.getResult().getResultCode().toString());

            if (attempt.getResult().hasException()) {
                tr = t.addTableRow();
                tr.addHeaderCell("Detailed message");
                tr.addCell().getContainer().add(new PreformattedText(attempt.getResult().getExceptionMessage()));
            }
        }
        if (attempt != null && attempt.getProgress() != null) {
            INmeTaskProgressInfo progress = attempt.getProgress();
            tr = t.addTableRow();
            tr.addHeaderCell("Started");
            Date start = progress.getStartTimestamp();
            tr.addCell(DateUtil.formatUsDate(start));
            tr = t.addTableRow();
            tr.addHeaderCell("Finished");
            Date end = progress.getFinishTimestamp();
            tr.addCell(DateUtil.formatUsDate(end));
            // With both timestamps the duration is fixed, e.g. a start at 10:00:00 and a finish at
            // 10:02:30 give 150000 ms. With only a start, the elapsed time is measured against the
            // current clock and grows on each reload.
            if (start != null && end != null) {
                tr = t.addTableRow();
                tr.addHeaderCell("Duration");
                tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
            } else if (start != null) {
                tr = t.addTableRow();
                tr.addHeaderCell("Elapsed time");
                tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()));
            }
        }
    }

    /**
     * Returns true only when the last attempt has progress children and no finish timestamp.
     * Without children it returns false even while running, so no reload is scheduled.
     */
    private boolean createTaskProgressSection(INmeEventHandlerTask task, Container container) {
        Section s = container.addSection("Progress Monitoring", null);
        NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);
        if (attempt == null || attempt.getProgress() == null || attempt.getProgress().getChildren().isEmpty()) {
            s.getContainer().addParagraph("No detailed information available.");
            return false;
        } else {
            boolean stillRunning = attempt.getProgress().getFinishTimestamp() == null;
            NmeWebConsoleUtil.displaySubtasks(s.getContainer(), attempt.getProgress().getChildren(), stillRunning);
            return stillRunning;
        }
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        if (element instanceof INmeEventHandlerTask) {
            return Long.toString(((INmeEventHandlerTask) element).getId());
        }
        return "Event Handlers";
    }

    @Override
    public Object getObject(Object parentObject) {
        // The collection page works on the object it receives from its parent, unchanged.
        return parentObject;
    }

    @Override
    public void doPostItem(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
        // A POST on a task detail page performs no action and only renders the page again.
        doGetItem(element, request, container, res);
    }

    @Override
    public Object getCollectionObject(Object parentObject, String id) {
        // Item ids have the form "<handlerName>-<taskId>", the reverse order of the remove action
        // id. This matches the link built in renderTasks and in getUrlFor. Everything before the
        // last "-" is taken as the handler name.
        int index = id.lastIndexOf(URL_DELIMITER);
        // "orders-42" becomes {"orders", "42"}; a segment without a delimiter gives null, and then
        // no object.
        String arr[] = index == -1 ? null : new String[] {id.substring(0, index), id.substring(index + 1)};
        if (arr == null || arr.length < 1) {
            return null;
        }
        String monitorName = arr[0];
        long taskId = Long.parseLong(arr[1]);

        // The live monitor is searched first, then the store of finished tasks by id alone. An
        // NmeException from that store is treated as not found, and doGetItem reports it.
        INmeEventHandlerTask task = getTaskFromMonitor(monitorName, taskId);
        if (task == null) {
            try {
                return ehMonitoring.getFinishedTask(taskId);
            } catch (NmeException e) {
                return null;
            }
        }

        return task;
    }

    private INmeEventHandlerTask getTaskFromMonitor(String monitorName, long id) {
        // An unknown handler name gives null, which sends the lookup on to the finished tasks.
        INmeEventHandlerMonitor monitor = ehMonitoring.getMonitorByName(monitorName);
        if (monitor == null) {
            return null;
        }
        return monitor.getTaskById(id);
    }

    /**
     * Get URL for the given task.
     *
     * @param task the task instance
     * @return the URL of the task
     */
    public static String getUrlFor(INmeEventHandlerTask task) {
        // Published tasks are addressed by id alone under the finished task pages. All other tasks
        // use "eventHandlers/<handlerName>-<id>/", which getCollectionObject decodes.
        if (task.getState() == NmeEventHandlerTaskState.PUBLISHED) {
            return "eventHandlerFinished/" + Long.toString(task.getId()) + "/";
        } else {
            return PATH + "/" + task.getEventHandlerName() + URL_DELIMITER + Long.toString(task.getId()) + "/";
        }
    }

    /**
     * Splits at the first delimiter only and returns the part before it and the part after it, or
     * null when the delimiter is absent.
     */
    private String[] splitFirstDelimiter(String input) {
        int index = input.indexOf(URL_DELIMITER);
        if (index == -1) {
            return null;
        }
        String prefix = input.substring(0, index);
        String main = input.substring(index + 1);
        return new String[] {prefix, main};
    }
}
