/*
 * Lists the engine's deployed batch load operations and lets a console user launch one, in the
 * same way as the export operations page but for load operations. doGet renders one row with a Run
 * button per operation, an extra row per active task, and a reload script while any task is
 * active. doPost runs the operation named by the action id and redirects back to the same path. It
 * reports an unknown name, missing authorization or an invalid redirect URI on the page.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.ReloadPageScript;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.internal.engine.NmeEngine;
import com.garnolor.nme.internal.engine.services.endpoints.HttpEndpoint;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Page of batch load operations.
 * 
 */
public class BatchLoadsPageStep extends HierarchicalPageStepBase {
  /**
   * NmeInterfacesPage registers this step under this path segment, below the interfaces step.
   */
  public static final String PATH = "loadOperations";
  private static final int RELOAD_TIMEOUT = 10000;

  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
    // Relies on the parent step passing the engine through unchanged, as getObject does here too.
    NmeEngine engine = (NmeEngine) element;
    Section section = container.addSection("Batch load operations", new Paragraph("List of deployed batch load operations"));
    Grid grid = new Grid();
    section.getContainer().add(grid);
    Table.TableHeader header = grid.addTableHeader();
    header.addCell("Name");
    header.addCell("Action");
    boolean haveRunningPlan = false;
    // Read once per render; on a read-only node every Run button is disabled.
    boolean readOnlyNode = engine.getReadWriteModeSwitcher().isReadOnly();

    for (INmeBatchOperation operation : engine.getBatchInterface().getLoadOperations()) {
      Table.TableRow row = grid.addTableRow();
      row.addCell(operation.getName());
      Table.TableCell operationCell = row.addCell();
      // Its action id is the operation name, which exec looks up on submission.
      FormSubmitButton fsb = new FormSubmitButton(operation.getName(), "Run");
      if (readOnlyNode) {
        fsb.setAttribute("disabled", "disabled");
      }
      operationCell.getContainer().add(fsb);
      
      // Task rows span both columns; for a task with id 7 the link target is
      // ../../nmeMonitoring/executor/7/ and the text reads Instance #7 followed by the status.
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
    // Auto-reload is added only if at least one operation had an active task.
    if (haveRunningPlan) {
      container.add(new ReloadPageScript(RELOAD_TIMEOUT));
    }
  }

  public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
    try {
      // exec returns false only when the name is unknown, and its message is then left on the
      // page.
      if (!exec(actionId, container, (NmeEngine) element, request)) {
        return;
      }
    } catch (NmeSecurityException e) {
      // A security rejection is shown to the user; other engine errors propagate wrapped.
      container.add(new Paragraph("You are not authorized: " + e.getMessage()));
      return;
    } catch (NmeException e) {
      throw new WrappingRuntimeException(e);
    }

    // After a successful run the browser is sent back to this same path, so a reload repeats the
    // GET and not the run.
    String newUrl = request.getPath();
    try {
      request.sendRedirect(newUrl);
    } catch (WrappingRuntimeException e) {
      // Redirect failures caused by an invalid URI are displayed; other wrapped failures keep
      // propagating.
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
   * Looks up the load operation by name and starts it with no parameters, attributing the run to
   * the web console and the caller's address.
   */
  private boolean exec(String opName, Container container, NmeEngine component, IWebRequest request) throws NmeException {
    INmeBatchOperation targetOp = component.getBatchInterface().getLoadOperationByName(opName);
    if (targetOp == null) {
      container.addParagraph("There is no such batch operation: '" + opName + "'");
      return false;
    }

    NmeTaskSource tsrc = new NmeTaskSource("web_console", new HttpEndpoint.NmeServiceRequestInfo(request));
    tsrc.setAttribute("REMOTE_ADDRESS", request.getRemoteAddress().toString());
    targetOp.invoke(new HashMap<>(), tsrc);

    return true;
  }

  @Override
  public String getLabel(Object element, IMessageResources res) {
    return "Batch load operations";
  }

  @Override
  public Object getObject(Object parentObject) {
    return parentObject;
  }
}
