/*
 * Renders the task-executor monitoring views: a list of running tasks followed by a paged,
 * filterable table of tasks from the executor, and a detail view for one task. doGet renders the
 * list with an empty ConfigFilterBean. doPost binds request parameters into a bean, moves its page
 * index according to the submitted button, then renders. The page index travels between requests
 * in a hidden form field. getCollectionObject turns a numeric path segment into a task handle,
 * which doGetItem renders as info, progress and event-handler sections, or writes as a standalone
 * HTML document when the "simple" parameter is present.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.IMarkupWriter;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.DefaultRenderingContext;
import com.garnolor.dqc.web.page.elements.FormCombo;
import com.garnolor.dqc.web.page.elements.FormHiddenField;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.FormTextField;
import com.garnolor.dqc.web.page.elements.IRenderingContext;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.ReloadPageScript;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.utils.WebUtils;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExecutionStatusPageStep extends HierarchicalCollectionPageStepBase {

  /**
   * Delay in milliseconds handed to ReloadPageScript while a task has no result; 60000 gives the
   * once-a-minute refresh.
   */
  private static final int RELOAD_TIMEOUT = 60000;

  /**
   * Path segment under which NmeMonitoringPage registers this step.
   */
  public static final String PATH = "executor";

  /**
   * Rows per page of the table; page n is fetched from offset n * 50.
   */
  private static final int PAGE_SIZE = 50;

  /**
   * Name of the hidden field and bean property carrying the zero-based page index; the other two
   * are the action ids of the paging buttons, newer meaning a lower index.
   */
  private final static String PAGE_ID = "pageId";
  private final static String PAGE_NEWER = "newer";
  private final static String PAGE_OLDER = "older";

  /**
   * Filter submit action; doPost resets the page index to 0 for it.
   */
  private final static String CMD_FILTER = "cmd_filter";

  /**
   * Clear action; doPost skips parameter binding for it, so the bean keeps its defaults.
   */
  private final static String CMD_CLEAR_FILTERS = "cmd_clear_filter";

  /**
   * Sentinel value of the status combo's first item; filterTasks turns it into a null status.
   */
  private static final String FILTER_ALL_STATUSES = "ALL";
  /**
   * These strings name the form inputs, and the clear button's script looks the same strings up
   * with getElementById.
   */
  private static final String FILTER_TASK_ID = "taskId";
  private static final String FILTER_TRANSACTION_ID = "transactionId";

  private final NmeEngine engine;

  public ExecutionStatusPageStep(NmeEngine engine) {
    this.engine = engine;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) {
    // A new bean means page 0 and no filters.
    doRender(element, request, container, ress, new ConfigFilterBean());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
    final ConfigFilterBean bean = new ConfigFilterBean();
    try {
      // Without binding, the bean stays at page 0 with every filter null, which is what clearing
      // means; the button's script also blanks the two id inputs in the browser.
      if (!CMD_CLEAR_FILTERS.equals(actionId)) {
        WebUtils.parametersToSimpleBean(request.getParameters(), bean);
      }
      // Read before any adjustment; a request without a pageId parameter leaves the default 0.
      final int currentPage =  bean.getPageId();
      // Decrements only above 0, so the index never goes negative. Older increments without an
      // upper check; the render step disables that button on the last page.
      if (PAGE_NEWER.equals(actionId) && bean.getPageId() > 0) {
          bean.setPageId(currentPage - 1);
      }
      if (PAGE_OLDER.equals(actionId)) {
        bean.setPageId(currentPage + 1);
      }
      if (CMD_FILTER.equals(actionId)) {
        // reset, need to go first page
        bean.setPageId(0);
      }

      doRender(element, request, container, res, bean);
    } catch (ReflectionException e) {
      // Binding failures are rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Render page content.
   *
   * @param element
   *          Current element
   * @param request
   *          Web Request
   * @param container
   *          Top level container
   * @param ress
   *          Message resources
   * @param filterBean
   *          Filter bean with the current filter values and page
   */
  private void doRender(Object element, IWebRequest request, Container container, IMessageResources ress, ConfigFilterBean filterBean) {

    // render active tasks first
    renderActiveTasks(container);

    // Finished tasks

    final Section s = container.addSection("Finished Tasks", null);
    Table t = s.getContainer().addTable();

    Table.TableHeader hdr = t.addTableHeader();
    hdr.addCell("Id");
    hdr.addCell("Name");
    hdr.addCell("Status");
    hdr.addCell("TransactionId");
    hdr.addCell("Enqueued");
    hdr.addCell("Started");
    hdr.addCell("Finished");

    // Filter inputs line up under the header columns: id, name, status and transaction id get
    // inputs, the two time columns stay blank, and the buttons sit under Finished.
    Table.TableRow tr = t.addTableRow();
    tr.addCssClass("filterRow");
    Table.TableCell tc;

    // TaskId input
    tc = tr.addCell();
    FormTextField taskIdInput = new FormTextField(FILTER_TASK_ID, StringUtil.nvl(filterBean.getTaskId(), ""));
    // The browser accepts only digits here; on the server, setTaskId drops anything Long.parseLong
    // rejects.
    taskIdInput.setAttribute("pattern", "\\d*");
    taskIdInput.setAttribute("title", "TaskId must be number.");
    tc.getContainer().add(taskIdInput);

    // Name
    tc = tr.addCell();
    tc.getContainer().add(new FormTextField("taskName", StringUtil.nvl(filterBean.getTaskName(), "")));

    // Status
    tc = tr.addCell();
    // Item 0 is the ALL sentinel, so status i sits at combo index i + 1. Example: if the bean
    // holds statuses[2].name(), index 3 is selected. A null or ALL status matches no enum name and
    // selects nothing.
    FormCombo fc = new FormCombo("status");
    NmeTaskProcessStatus[] statuses = NmeTaskProcessStatus.values();
    fc.addComboItem(FILTER_ALL_STATUSES, "<all statuses>");
    for (int i = 0; i < statuses.length; i++) {
      fc.addComboItem(statuses[i].name(), statuses[i].name());
      if (statuses[i].name().equals(filterBean.getStatus())) {
        fc.setSelected(i + 1);
      }
    }
    tc.getContainer().add(fc);

    // TransactionId
    tc = tr.addCell();
    FormTextField transactionIdInput = new FormTextField(FILTER_TRANSACTION_ID, StringUtil.nvl(filterBean.getTransactionId(), ""));
    transactionIdInput.setAttribute("pattern", "\\d*");
    transactionIdInput.setAttribute("title", "TransactionId must be number.");
    tc.getContainer().add(transactionIdInput);

    // Time
    tr.addCell();
    tr.addCell();

    // Buttons
    tc = tr.addCell();
    tc.getContainer().add(new FormSubmitButton(CMD_FILTER, "Filter"));
    FormSubmitButton clearAllFiltersBtn = new FormSubmitButton(CMD_CLEAR_FILTERS, "Clear all filters");
    // Blanks only the two numeric inputs; name and status need no clearing because doPost ignores
    // all parameters for this action.
    String clearFilterJavaScript = "document.getElementById('taskId').value=null;document.getElementById('transactionId').value=null;return true";
    clearAllFiltersBtn.setAttribute("onclick", clearFilterJavaScript);
    tc.getContainer().add(clearAllFiltersBtn);

    final int currentPage = filterBean.getPageId();
    // Returns at most PAGE_SIZE handles, starting at the current page's offset.
    final List<INmeTaskHandle> handles = filterTasks(filterBean);
    for (INmeTaskHandle task : handles) {
      Table.TableRow row = t.addTableRow();
      // The relative "id/" link leads to the child path that getCollectionObject turns back into a
      // handle.
      row.addCell().getContainer().addLink(task.getId() + "/", Long.toString(task.getId()));
      row.addCell().getContainer().addLink(task.getId() + "/", task.getName());
      row.addCell(task.getStatus().toString());
      row.addCell(task.getTaskProperty("transactionId"));
      row.addCell(DateUtil.formatUsDate(task.getEnqueueTimestamp()));
      row.addCell(DateUtil.formatUsDate(task.getStartTimestamp()));
      row.addCell(DateUtil.formatUsDate(task.getFinishTimestamp()));
    }
    // Hidden field that doPost binds back into the bean, so paging is relative to the page being
    // shown.
    container.add(new FormHiddenField(PAGE_ID, String.valueOf(currentPage)));
    final FormSubmitButton btnNewer = new FormSubmitButton(PAGE_NEWER, "Newer tasks");
    // Disabled on the first page (index 0).
    if (currentPage < 1) {
      btnNewer.setAttribute("disabled", "disabled");
    }
    container.add(btnNewer);
    final FormSubmitButton btnOlder = new FormSubmitButton(PAGE_OLDER, "Older tasks");
    // The page count uses the executor's finished-task count. Example: 120 tasks gives ceil(2.4) =
    // 3 pages; on index 2, 3 <= 3 disables the button, and on index 1, 3 <= 2 keeps it enabled.
    // With 0 tasks, 0 <= 1 disables it.
    final int taskCount = engine.getTaskExecutor().getFinishedTaskCount();
    if (Math.ceil(taskCount / (float) PAGE_SIZE) <= currentPage + 1) {
      // there is not older page, we are on the oldest
      btnOlder.setAttribute("disabled", "disabled");
    }
    // The index is zero-based, so the label shows it plus one.
    container.addText("page " + (currentPage + 1) + "  ");
    container.add(btnOlder);

  }

  /**
   * Turns the bean into an executor search, passing null for blank ids and for the ALL status.
   * Long.valueOf cannot fail here, because the bean setters keep only strings Long.parseLong
   * accepts. Example: page 2 requests offset 100 with limit 50.
   */
  private List<INmeTaskHandle> filterTasks(ConfigFilterBean filterBean) {
    final INmeExecutor.NmeTaskSearch search = new INmeExecutor.NmeTaskSearch(
            filterBean.getTaskId() == null ? null : Long.valueOf(filterBean.getTaskId()),
            filterBean.getTaskName(),
            FILTER_ALL_STATUSES.equals(filterBean.getStatus()) ? null : filterBean.getStatus(),
            filterBean.getTransactionId() == null ? null : Long.valueOf(filterBean.getTransactionId())
            );
    return engine.getTaskExecutor().getTasks(filterBean.getPageId() * PAGE_SIZE, PAGE_SIZE, search);
  }

  /**
   * Renders currently active tasks.
   *
   * @param container Top level container
   */
  private void renderActiveTasks(Container container) {
    // Shown unpaged and unfiltered, with the same columns and links as the table below.
    final Section s = container.addSection("Running Tasks", null);

    final List<INmeTaskHandle> activeTasks = engine.getTaskExecutor().getActiveTasks();

    if (activeTasks.isEmpty()) {
      s.getContainer().addParagraph("No running tasks.");
    } else {
      final Table t = s.getContainer().addTable();

      final Table.TableHeader hdr = t.addTableHeader();
      hdr.addCell("Id");
      hdr.addCell("Name");
      hdr.addCell("Status");
      hdr.addCell("TransactionId");
      hdr.addCell("Enqueued");
      hdr.addCell("Started");
      hdr.addCell("Finished");

      for (INmeTaskHandle task : activeTasks) {
        final Table.TableRow row = t.addTableRow();
        row.addCell().getContainer().addLink(task.getId() + "/", Long.toString(task.getId()));
        row.addCell().getContainer().addLink(task.getId() + "/", task.getName());
        row.addCell(task.getStatus().toString());
        row.addCell(task.getTaskProperty("transactionId"));
        row.addCell(DateUtil.formatUsDate(task.getEnqueueTimestamp()));
        row.addCell(DateUtil.formatUsDate(task.getStartTimestamp()));
        row.addCell(DateUtil.formatUsDate(task.getFinishTimestamp()));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) {
    // The element comes from getCollectionObject; it is null for a non-numeric id, and then
    // nothing is rendered.
    INmeTaskHandle handle = (INmeTaskHandle) element;
    if (handle == null) {
      return;
    }

    // Set by the "?simple" download link below. The response is written directly and the method
    // returns; an IOException is only printed.
    if (request.getParameter("simple") != null) {
    	try {
    		dumpTaskInfoHtml(request, handle, res);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return;
    }

    createTaskInfoSection(handle, container);
    createTaskProgressSection(handle, container);
    createTaskEventHandlerSection(handle, container);
    container.addParagraph().getContainer().addLink("?simple", "Download this page");

    // if task is still running, refresh the page each minute
    if (handle.getResult() == null) {
      container.add(new ReloadPageScript(RELOAD_TIMEOUT));
    }
  }

  /**
   * Builds the detail table. A Result row (plus the exception text, if any) replaces Current
   * status once the task has a result. Start and finish timestamps get a millisecond tooltip only
   * when present. Duration is finish minus start. With only a start, elapsed time runs to now: a
   * start at 10:00:00 seen at 10:02:30 passes 150000 ms to formatTime. Properties go into a
   * separate, name-sorted section, added only if the task has any.
   */
  private void createTaskInfoSection(INmeTaskHandle handle, Container container) {
    Section s = container.addSection("Task Information", null);
    Table t = s.getContainer().addTable();

    Table.TableRow tr;

    // detail table

    Table.TableCell tc;

    tr = t.addTableRow();
    tr.addHeaderCell("Id");
    tc = tr.addCell(Long.toString(handle.getId()));

    tr = t.addTableRow();
    tr.addHeaderCell("Name");
    tc = tr.addCell(handle.getName());

    final NmeTaskResult result = handle.getResult();

    if (result != null) {
      tr = t.addTableRow();
      tr.addHeaderCell("Result");
      tc = tr.addCell(result.getResultCode().toString());

      if (result.hasException()) {
        tr = t.addTableRow();
        tr.addHeaderCell("Detailed message");
        tr.addCell().getContainer().add(new PreformattedText(result.getExceptionMessage()));
      }

    } else {
      tr = t.addTableRow();
      tr.addHeaderCell("Current status");
      tc = tr.addCell(handle.getStatus().toString());
    }

    tr = t.addTableRow();
    tr.addHeaderCell("Enqueued");
    tc = tr.addCell(DateUtil.formatUsDate(handle.getEnqueueTimestamp()));
    tc.setAttribute("title", NmeWebConsoleUtil.formatDateMs(handle.getEnqueueTimestamp()));

    tr = t.addTableRow();
    tr.addHeaderCell("Started");
    final Date start = handle.getStartTimestamp();
    tc = tr.addCell(DateUtil.formatUsDate(start));
    if (start != null ) {
      tc.setAttribute("title", NmeWebConsoleUtil.formatDateMs(start));
    }

    tr = t.addTableRow();
    tr.addHeaderCell("Finished");
    final Date end = handle.getFinishTimestamp();
    tc = tr.addCell(DateUtil.formatUsDate(end));
    if (end != null) {
      tc.setAttribute("title", NmeWebConsoleUtil.formatDateMs(end));
    }

    if (start != null && end != null) {
      tr = t.addTableRow();
      tr.addHeaderCell("Duration");
      tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
    }
    else if (start != null) {
      tr = t.addTableRow();
      tr.addHeaderCell("Elapsed time");
      tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()));
    }

    // Copied into a new list so the sort does not touch the handle's own collection.
    List<String> propNames = new ArrayList<>(handle.getTaskPropertyNames());
    if (propNames.size() > 0) {

      s = container.addSection("Task Properties", null);
      t = s.getContainer().addTable();

      Table.TableHeader th = t.addTableHeader();
      th.addCell("Name");
      th.addCell("Value");

      Collections.sort(propNames);
      for (String name : propNames) {
        tr = t.addTableRow();
        tr.addHeaderCell(name);
        tr.addCell(handle.getTaskProperty(name));
      }
    }
  }

  private void createTaskProgressSection(INmeTaskHandle handle, Container container) {
    Section s = container.addSection("Progress Monitoring", null);

    List<INmeTaskProgressInfo> progress = handle.getProgressInfo();
    if (progress.isEmpty()) {
      s.getContainer().addParagraph("No detailed information available.");
      return;
    }

    // True only between start and finish; NmeWebConsoleUtil.displaySubtasks receives it along with
    // the progress list.
    final boolean stillRunning = handle.getFinishTimestamp() == null && handle.getStartTimestamp() != null;

    NmeWebConsoleUtil.displaySubtasks(s.getContainer(), progress, stillRunning);
  }

  private void createTaskEventHandlerSection(INmeTaskHandle handle, Container container) {
    final INmeEventHandlerMonitoring ehMonitoring = engine.getDataModel().getEventHandlerMonitoring();
    List<INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask> ehTasks = null;
    try {
      // On failure an error message is added and ehTasks stays null, so the method returns without
      // adding a section.
      ehTasks = ehMonitoring.getTasksByTaskId(handle.getId());
    } catch (NmeException e) {
      container.addErrorMessage("Cannot get subsequent EventHandler tasks", e.getMessage());
    }

    if (ehTasks == null || ehTasks.isEmpty()) {
      return;
    }

    final Section s = container.addSection("Subsequent EventHandler tasks", null);
    final Table table = s.getContainer().addTable();

    final Table.TableHeader hdr = table.addTableHeader();
    hdr.addCell("Id");
    hdr.addCell("EventHandler Name");
    hdr.addCell("State");
    hdr.addCell("Started");
    hdr.addCell("Finished");
    hdr.addCell("Duration");

    for (INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask ehTask : ehTasks) {
      Table.TableRow row = table.addTableRow();
      // Climbs two levels from the task's path to reach the address that
      // EventHandlerPageStep.getUrlFor builds.
      row.addCell().getContainer().addLink("../../" + EventHandlerPageStep.getUrlFor(ehTask), String.valueOf(ehTask.getId()));
      row.addCell(ehTask.getEventHandlerName());
      row.addCell(ehTask.getState().toString());

      // Timing comes from the last publish attempt. When it has no progress, three empty cells
      // keep the row aligned with the six headers; with progress but a missing timestamp, only the
      // duration cell stays empty.
      final INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt attempt = INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt.getLast(ehTask);
      if (attempt != null && attempt.getProgress() != null) {
        final Date start = attempt.getProgress().getStartTimestamp();
        final Date end = attempt.getProgress().getFinishTimestamp();
        row.addCell(DateUtil.formatUsDate(start));
        row.addCell(DateUtil.formatUsDate(end));
        if (start != null && end != null) {
          row.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
        } else {
          row.addCell();
        }
      } else {
        row.addCell();
        row.addCell();
        row.addCell();
      }
    }

  }

  /**
   * Builds the same three sections in a new container, without the reload script or the download
   * link. It wraps them in a minimal HTML document with inline CSS and writes it to the response.
   * The writer is closed first, then the stream in the finally block.
   */
  private void dumpTaskInfoHtml(IWebRequest request, INmeTaskHandle handle, IMessageResources res) throws IOException {
    // prepare content
    final Container container = new Container();
    createTaskInfoSection(handle, container);
    createTaskProgressSection(handle, container);
    createTaskEventHandlerSection(handle, container);

    // write the content
    request.setResponseHeader("Content-type", "text/html; charset=UTF8");
    final OutputStream os = request.getOutputStream();
    try {
      IMarkupWriter writer = new IndentingXmlWriter(request.getOutputStream(), "UTF-8", "  ", false);
      final IRenderingContext context = new DefaultRenderingContext(request, res, "");
      writer.rawText("<html><head><meta charset=\"UTF-8\" /><style>" + NmeWebConsoleUtil.getSimpleCss()+"</style></head><body>");
      container.render(writer, context);
      writer.rawText("</body></html>");
      writer.flush();
      writer.close();
    } finally {
      os.flush();
      os.close();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel(Object element, IMessageResources res) {
    // Label is the task id for a task item, otherwise the section title.
    if (element instanceof INmeTaskHandle) {
      return Long.toString(((INmeTaskHandle)element).getId());
    }
    return "Execution Status";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getObject(Object parentObject) {
    // Passes the parent object, the engine set up by NmeMonitoringPage, through unchanged.
    return parentObject;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getCollectionObject(Object parentObject, String id) {
    // Ids that Long.parseLong rejects map to null. Example: "abc" gives null, while "42" asks the
    // executor for task 42.
    long val;
    try {
      val = Long.parseLong(id);
    } catch (NumberFormatException e) {
     return null;
    }
    return engine.getTaskExecutor().getTaskById(val);
  }

  /**
   * Filled by WebUtils.parametersToSimpleBean, so its property names must match the form field
   * names. The id setters keep a value only if it parses as a long.
   */
  public static class ConfigFilterBean {

    private int pageId = 0;

    private String taskId;
    private String taskName;
    private String status;
    private String transactionId;

    public int getPageId() {
      return pageId;
    }

    public void setPageId(int pageId) {
      this.pageId = pageId;
    }

    public String getTaskId() {
      return taskId;
    }

    public void setTaskId(String taskId) {
      this.taskId = nullifyIfNotLong(taskId);
    }

    public String getTaskName() {
      return taskName;
    }

    public void setTaskName(String taskName) {
      this.taskName = taskName;
    }

    public String getStatus() {
      return status;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    public String getTransactionId() {
      return transactionId;
    }

    public void setTransactionId(String transactionId) {
      this.transactionId = nullifyIfNotLong(transactionId);
    }

  }

  /**
   * Returns the input only if Long.parseLong accepts it. Example: "12" is kept, while "12x" and an
   * out-of-range value such as "99999999999999999999" both become null.
   */
  private static String nullifyIfNotLong(String s) {
    if (s == null) {
      return null;
    }
    try {
      Long.parseLong(s);
    } catch (NumberFormatException nfe) {
      return null;
    }
    return s;
  }

}
