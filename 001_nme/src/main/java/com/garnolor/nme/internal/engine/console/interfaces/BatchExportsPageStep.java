/*
 * Lists the engine's deployed batch export operations on a console page and lets a user start one.
 * doGet draws a grid with a Run button per operation and one row per active task, and adds a
 * reload script while any task runs. doPost treats the button's action id as the operation name
 * and runs it through exec. On success it redirects back to the same path; unknown names and
 * authorization failures are reported on the page instead.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Button;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.ReloadPageScript;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.internal.engine.NmeEngine;
import com.garnolor.nme.internal.engine.services.endpoints.HttpEndpoint;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Page of batch exports.
 */
public class BatchExportsPageStep extends HierarchicalPageStepBase{
  public static final String PATH = "exportOperations";
  private static final int RELOAD_TIMEOUT = 10000;

  /**
   * The element is the engine, which getObject passes down unchanged from the page's initial
   * input.
   */
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
    NmeEngine engine = (NmeEngine) element;
    Section section = container.addSection("Batch export operations", new Paragraph("List of deployed batch export operations"));
    Grid grid = new Grid();
    section.getContainer().add(grid);
    Table.TableHeader header = grid.addTableHeader();
    header.addCell("Name");
    header.addCell("Action");
    boolean haveRunningPlan = false;
    boolean readOnlyNode = engine.getReadWriteModeSwitcher().isReadOnly();

    for (INmeBatchExportOperation operation : engine.getBatchInterface().getExportOperations()) {
      Table.TableRow row = grid.addTableRow();
      row.addCell(operation.getName());
      Table.TableCell operationCell = row.addCell();
      // The operation name doubles as the button's action id, which doPost resolves back to the
      // operation.
      Button btn = new FormSubmitButton(operation.getName(), "Run");
      // On a read-only node the button is rendered disabled.
      if (readOnlyNode) {
        btn.setAttribute("disabled", "disabled");
      }

      operationCell.getContainer().add(btn);

      // Each active task adds a row spanning both columns that links to its executor monitoring
      // page; task id 42 gives ../../nmeMonitoring/executor/42/ labelled #42, followed by its
      // status.
      for (INmeTaskHandle handle : operation.getActiveTasks()) {
        haveRunningPlan = true;
        row = grid.addTableRow();
        Table.TableCell instanceCell = row.addCell();
        instanceCell.setAttribute("colspan", "2");
        Container instanceContainer = instanceCell.getContainer();
        instanceContainer.addText("Instance ");
        instanceContainer.addLink("../../nmeMonitoring/executor/" + handle.getId() + "/", "#"
            + handle.getId());
        instanceContainer.addText(": " + handle.getStatus());
      }
    }
    // The reload script, with RELOAD_TIMEOUT as its delay value, is added only while some task is
    // active.
    if (haveRunningPlan) {
      container.add(new ReloadPageScript(RELOAD_TIMEOUT));
    }
  }

  public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
    try {
      // A false result means exec has already written a message for an unknown operation, so no
      // redirect follows.
      if (!exec(actionId, container, (NmeEngine) element, request)) {
        return;
      }
    } catch (NmeSecurityException e) {
        // Authorization failures become a page message; any other NmeException is rethrown wrapped
        // as unchecked.
        container.add(new Paragraph("You are not authorized: " + e.getMessage()));
        return;
    } catch (NmeException e) {
      throw new WrappingRuntimeException(e);
    }

    // Redirecting to the request's own path after a run turns the response into a fresh GET, so
    // reloading the page shows the list rather than posting the run again.
    String newUrl = request.getPath();
    try {
      request.sendRedirect(newUrl);
    } catch (WrappingRuntimeException e) {
      // Only a wrapped URISyntaxException becomes a message; any other wrapped cause is rethrown.
      Throwable t = ExceptionUtil.unwrapException(e);
      if (!(t instanceof URISyntaxException)) {
        throw e;
      }
      container.add(new Paragraph("Illegal URL to redirect : '" + newUrl + "' ( " + t.getMessage() + ")"));
    } catch (IOException e) {
      container.add(new Paragraph("IO Error redirecting page: " + e.getMessage()));
    }
  }

  /**
   * Resolves the operation by name and invokes it with an empty parameter map; returns false,
   * after writing a message, when the name matches no operation.
   */
  private boolean exec(String opName, Container container, NmeEngine component, IWebRequest request) throws NmeException {
    INmeBatchExportOperation targetOp = component.getBatchInterface().getExportOperationByName(opName);
    if (targetOp == null) {
      container.addParagraph("There is no such batch operation: '" + opName + "'");
      return false;
    }

    // The task source marks the run as coming from the web console and attaches the HTTP request
    // info and the caller's remote address.
    NmeTaskSource tsrc = new NmeTaskSource("web_console", new HttpEndpoint.NmeServiceRequestInfo(request));
    tsrc.setAttribute("REMOTE_ADDRESS", request.getRemoteAddress().toString());
    targetOp.invoke(new HashMap<>(), tsrc);
    return true;
  }

  public String getLabel(Object element, IMessageResources res) {
    return "Batch export operations";
  }

  public Object getObject(Object parentObject) {
    return parentObject;
  }
}
