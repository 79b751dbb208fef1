/*
 * Console page showing record counts of the engine's data model in three tables: master entities,
 * instance entities overall, and instance entities split per source system. Totals are active plus
 * inactive, and every count cell goes through addStatisticCell, which greys out zeros. Nothing is
 * rendered when the engine has no data model or the model returns no statistics. An NmeException
 * is shown as a paragraph under a "Master Data Statistics" section.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableCell;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics.INmeModelStatisticsInstanceEntity;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.util.Collection;
import java.util.Map;

public class StatisticsPageStep extends HierarchicalPageStepBase {

    public static final String PATH = "statistics";

    private final NmeEngine engine;

    public StatisticsPageStep(NmeEngine engine) {
        this.engine = engine;
    }

    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
        try {
            // When there is no data model the statistics stay null and the page renders nothing.
            INmeModelStatistics modelStatistics = engine.getDataModel() != null
                    ? engine.getDataModel().getModelStatistics()
                    : null;
            if (modelStatistics != null) {
                {
                    Map<INmeMasterEntity, INmeModelStatisticsDetail> masterStatistics = modelStatistics
                            .getMasterStatistics();
                    Section s = container.addSection("Master Data Statistics", null);
                    Table t = s.getContainer()
                            .addTable();
                    TableHeader hdr = t.addTableHeader();
                    hdr.addCell("Entity");
                    hdr.addCell("Total");
                    hdr.addCell("Active");
                    hdr.addCell("Inactive");

                    for (Map.Entry<INmeMasterEntity, INmeModelStatisticsDetail> entry : masterStatistics.entrySet()) {
                        TableRow row = t.addTableRow();
                        // The label joins view and entity names; view "Sales" with entity
                        // "Customer" gives "Sales.Customer".
                        row.addCell(entry.getKey()
                                .getView()
                                .getName() + "." + entry.getKey()
                                .getName());
                        // Total is derived rather than fetched: 40 active and 2 inactive give 42.
                        addStatisticCell(row, entry.getValue()
                                .getActive()
                                + entry.getValue()
                                    .getInactive());
                        addStatisticCell(row, entry.getValue()
                                .getActive());
                        addStatisticCell(row, entry.getValue()
                                .getInactive());
                    }
                }

                // Fetched once and shared by both instance tables, so they list the same entities.
                Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> instanceStatistics = modelStatistics
                        .getInstanceStatistics();

                {
                    Section s = container.addSection("Instance Data Statistics", null);
                    Table t = s.getContainer()
                            .addTable();
                    TableHeader hdr = t.addTableHeader();
                    hdr.addCell("Entity");
                    hdr.addCell("Total");
                    hdr.addCell("Active");
                    hdr.addCell("Inactive");

                    for (Map.Entry<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> entry : instanceStatistics
                            .entrySet()) {
                        TableRow row = t.addTableRow();
                        row.addCell(entry.getKey()
                                .getName());
                        addStatisticCell(row, entry.getValue()
                                .getActiveTotal()
                                + entry.getValue()
                                    .getInactiveTotal());
                        addStatisticCell(row, entry.getValue()
                                .getActiveTotal());
                        addStatisticCell(row, entry.getValue()
                                .getInactiveTotal());
                    }
                }

                {
                    Section s = container.addSection("Detailed Instance Data Statistics", null);
                    Table t = s.getContainer()
                            .addTable();

                    // Header triples and row cells both follow this collection's iteration order.
                    // That order must match the system names in the first header row so each
                    // triple sits under its own system.
                    Collection<INmeSourceSystem> sourceSystems = engine.getDataModel()
                            .getInstanceLayer()
                            .getSourceSystems();

                    // The first header row holds the system names, the second the
                    // Total/Active/Inactive labels under each. With a rowspan of 2, the "Entity"
                    // cell covers both rows.
                    TableHeader hdr = t.addTableHeader();
                    TableCell firstCell = hdr.addCell("Entity");
                    firstCell.setAttribute("rowspan", "2");
                    for (INmeSourceSystem system : engine.getDataModel()
                            .getInstanceLayer()
                            .getSourceSystems()) {
                        TableCell cell = hdr.addCell(system.getName());
                        // Each system name spans its three count columns and is centered above
                        // them.
                        cell.setAttribute("colspan", "3");
                        cell.setAttribute("align", "center");
                    }

                    TableHeader systemHdr = t.addTableHeader();
                    // One label triple per system; two systems give six label cells, and with the
                    // Entity cell from the row above the table has seven columns.
                    for (int i = 0; i < sourceSystems.size(); i++) {
                        systemHdr.addCell("Total");
                        systemHdr.addCell("Active");
                        systemHdr.addCell("Inactive");
                    }

                    for (Map.Entry<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> entry : instanceStatistics
                            .entrySet()) {
                        Map<INmeSourceSystem, INmeModelStatisticsDetail> stats = entry.getValue()
                                .getDetails();

                        TableRow row = t.addTableRow();
                        row.addCell(entry.getKey()
                                .getName());
                        for (INmeSourceSystem system : sourceSystems) {
                            // Each row emits three cells per system in header order, so the counts
                            // line up with the two header rows.
                            INmeModelStatisticsDetail detail = stats.get(system);
                            addStatisticCell(row, detail.getActive() + detail.getInactive());
                            addStatisticCell(row, detail.getActive());
                            addStatisticCell(row, detail.getInactive());
                        }
                    }
                }
            }
        } catch (NmeException e) {
            // Only NmeException is turned into a page message; other exceptions propagate to the
            // caller.
            container.addSection("Master Data Statistics", new Paragraph(e.getMessage()));
        }
    }

    /**
     * Zero counts are drawn in light grey through a local style and non-zero counts use the
     * default style; both add the number as a cell.
     */
    private void addStatisticCell(TableRow row, long stats) {
        if (stats == 0) {
            TableCell tc = row.addCell(stats);
            tc.setLocalCssStyle("color:#a0a0a0");
        } else {
            row.addCell(stats);
        }
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        return "Data Statistics";
    }

    /**
     * The parent is returned unchanged, because the statistics come from the engine field.
     */
    @Override
    public Object getObject(Object parentObject) {
        return parentObject;
    }
}
