/*
 * Renders the data services deployed in the engine as one table per service group, with a column
 * for each service endpoint. doGet collects the endpoint infos once and walks the service names in
 * sorted order. The first time a group appears, renderServiceGroup creates its grid, and then each
 * service fills one row. Groups are then emitted in a fixed preferred order, followed by any
 * remaining groups in alphabetical order.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceEndpoint;
import com.garnolor.nme.core.services.INmeServiceEndpointInfo;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page step for data services.
 *
 */
public class ServicesPageStep extends HierarchicalPageStepBase {
  public static final String PATH = "services";

  /**
   * Groups with these names come first, in this order, when present; all other groups follow
   * sorted by name.
   */
  private static final String[] serviceGroupNames = new String[] { "Complex read services",
      "Read services", "Write services", "Special services" };

  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
    NmeEngine engine = (NmeEngine) element;
    List<INmeServiceEndpoint> endPoints = Arrays.asList(engine.getServiceEngine().getEndpoints());
    // Sorting the names puts the rows of each group's grid in alphabetical order.
    List<String> serviceNames = new ArrayList<>(engine.getServiceEngine().getServiceNames());
    Collections.sort(serviceNames);
    // The same endpoint list, in the same order, drives both the header cells and each row's
    // cells, which keeps the columns aligned.
    List<INmeServiceEndpointInfo> endpointInfos = new ArrayList<>();
    for (INmeServiceEndpoint endpoint : endPoints) {
      INmeServiceEndpointInfo endpointInfo = endpoint.getEndpointInfo();
      endpointInfos.add(endpointInfo);
    }

    container.addSection("Services",
        new Paragraph("List of master data services deployed in the engine"));

    Map<String, Grid> serviceGroups = new HashMap<>();
    for (String svcName : serviceNames) {
      INmeService service = engine.getServiceEngine().getService(svcName);
      // A group's grid is built when its first service is reached.
      Grid grid = serviceGroups.get(service.getGroup());
      if (grid == null) {
        grid = renderServiceGroup(endpointInfos);
        serviceGroups.put(service.getGroup(), grid);
      }

      Table.TableRow row = grid.addTableRow();
      row.addCell(svcName);

      for (INmeServiceEndpointInfo endpointInfo : endpointInfos) {
        List<INmeServiceEndpointInfo.NmeServiceInfoUrl> svcInfos = endpointInfo.getServiceInfos(service);
        // An endpoint that returns null for a service still gets an empty cell, so later cells
        // stay under the right endpoint header; a list yields one link per entry.
        if (svcInfos != null) {
          Table.TableCell cell = row.addCell();

          for (INmeServiceEndpointInfo.NmeServiceInfoUrl info : svcInfos) {
            cell.getContainer().addLink(info.getUrl(), info.getLabel());
          }
        } else {
          row.addCell();
        }
      }
    }

    // first put some groups in order
    for (String groupName : serviceGroupNames) {
      // Each preferred group is removed from the map once emitted, so the remaining-groups pass
      // below cannot add it again.
      Grid grid = serviceGroups.get(groupName);
      if (grid != null) {
        serviceGroups.remove(groupName);
        Section tmp = container.addSection(groupName, null);
        tmp.getContainer().add(grid);
      }
    }
    // add others
    List<String> additionalGroupNames = new ArrayList<>(serviceGroups.keySet());
    // The map keeps no order, so the leftover names are sorted; with groups Write services, Audit
    // and Read services, the output order is Read services, Write services, Audit.
    Collections.sort(additionalGroupNames);
    for (String groupName : additionalGroupNames) {
      Section tmp = container.addSection(groupName, null);
      tmp.getContainer().add(serviceGroups.get(groupName));
    }
  }

  /**
   * Builds an empty grid whose header has a Name column plus one column per endpoint, each linking
   * to that endpoint's main info URL.
   */
  private Grid renderServiceGroup(List<INmeServiceEndpointInfo> endpointInfos) {
    Grid grid = new Grid();
    Table.TableHeader header = grid.addTableHeader();
    header.addCell("Name");
    for (INmeServiceEndpointInfo endpointInfo : endpointInfos) {
      Table.TableCell cell = header.addCell();
      cell.getContainer().addLink(endpointInfo.getMainInfoUrl(), endpointInfo.getLabel());
    }
    return grid;
  }

  @Override
  public String getLabel(Object element, IMessageResources res) {
    return "Services";
  }

  @Override
  public Object getObject(Object parentObject) {
    return parentObject;
  }
}
