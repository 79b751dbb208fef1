/*
 * Console page showing the engine's runtime parameters, one section per parameter group with a
 * Name/Value table. doGet iterates the engine's map of groups and builds each table through
 * addParametersTable. Any exception stops rendering and is replaced by a "Runtime Parameters"
 * section with the message from ExceptionUtil.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.util.Map;

public class RuntimeParametersPageStep extends HierarchicalPageStepBase {

    public static final String PATH = "parameters";

    private final NmeEngine engine;

    public RuntimeParametersPageStep(NmeEngine engine) {
        this.engine = engine;
    }

    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
        // Sections added before a failure stay on the page, with the error section appended after
        // them.
        try {
            for (Map.Entry<String, Map<String, Object>> allParams : engine.getRuntimeParameters().entrySet()) {
                addParametersTable(container, allParams.getKey(), allParams.getValue());
            }
        } catch (Exception e) {
            container.addSection("Runtime Parameters", new Paragraph(ExceptionUtil.getExceptionMessage(e)));
        }
    }

    /**
     * The group key becomes the section title. Rows follow the map's iteration order, and
     * String.valueOf shows null values as "null".
     */
    private void addParametersTable(Container container, String sectionName, Map<String, Object> params) {
        Section s = container.addSection(sectionName, null);
        Table t = s.getContainer().addTable();
        TableHeader hdr = t.addTableHeader();
        hdr.addCell("Name");
        hdr.addCell("Value");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            TableRow row = t.addTableRow();
            row.addCell(entry.getKey());
            row.addCell(String.valueOf(entry.getValue()));
        }
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        return "Runtime Parameters";
    }

    /**
     * The parent is returned unchanged, because the page reads everything it needs from the engine
     * field.
     */
    @Override
    public Object getObject(Object parentObject) {
        return parentObject;
    }

}
