/*
 * Console page listing each persistence layer with its status variables, a submit button per
 * status action, and a link to a per-layer debug page. A button's action id joins the layer's
 * storage key and action name with a newline. doPost splits that id back, runs the action, sends
 * the "triggerLtc" online command and redirects to the same path. Item pages resolve their path id
 * to a layer by storage key through getCollectionObject; doGetItem then lists the status debug
 * lines.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayer.INmePersistenceStatus;
import com.garnolor.nme.core.persistence.INmePersistenceSet;

import java.text.MessageFormat;
import java.util.Map;

public class PersistencePageStep extends HierarchicalCollectionPageStepBase {

    public static final String PATH = "persistence";

    /**
     * Layers are read from this set again on every request; nothing is cached in the page.
     */
    private final INmePersistenceSet persistenceSet;

    public PersistencePageStep(INmePersistenceSet persistenceSet) {
        this.persistenceSet = persistenceSet;
    }

    /**
     * Any exception stops the listing and appears as one "Persistence Status" section holding its
     * message; sections already added before the failure remain.
     */
    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
        try {
            for (INmePersistenceLayer persistence : persistenceSet.getPersistenceLayers()) {
                addPersistenceInfo(container, persistence);
            }
        } catch (Exception e) {
            container.addSection("Persistence Status", new Paragraph(e.getMessage()));
        }
    }

    /**
     * A layer whose status is null is left out entirely. Its section title reads "key
     * (SimpleClassName)".
     */
    private void addPersistenceInfo(Container container, INmePersistenceLayer persistence) {
        INmePersistenceStatus status = persistence.getStatus();

        if (status == null) {
            return;
        }

        String name = MessageFormat.format("{0} ({1})", persistence.getDataStorageUniqueKey(),
                persistence.getClass().getSimpleName());
        Section s = container.addSection(name, null);

        Map<String, Object> variables = status.getVariables();
        Table tableVariables = s.getContainer().addTable();
        TableHeader hdr = tableVariables.addTableHeader();
        hdr.addCell("Name");
        hdr.addCell("Value");

        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            TableRow row = tableVariables.addTableRow();
            row.addCell(entry.getKey());
            // String.valueOf renders a null value as the text "null" instead of failing.
            row.addCell(String.valueOf(entry.getValue()));
        }

        // The button id is key + "\n" + action name and the label is the action name; doPost
        // depends on exactly this format.
        for (String actionName : status.getActionNames()) {
            s.getContainer()
                .add(new FormSubmitButton(persistence.getDataStorageUniqueKey() + "\n" + actionName, actionName));
        }

        // The relative link key + "/" opens the item page, whose id getCollectionObject maps back
        // to this layer.
        s.getContainer()
            .addLink(persistence.getDataStorageUniqueKey() + "/", "Detail debug info");
    }

    @Override
    public void doPost(Object element, IWebRequest request, String actionId, Container container,
            IMessageResources res) {

        // actionId is "<data storage key>\n<action name>", as built for the submit buttons
        String[] persistenceAction = actionId.split("\\R");
        // "\\R" matches any line break, so "store1\nflush" gives two parts. An action name that
        // itself contains a line break yields more parts and is rejected here.
        if (persistenceAction.length != 2) {
            throw new IllegalArgumentException("Unparsable actionId: " + actionId);
        }

        // The key is looked up among the current layers; a key that no longer matches any layer is
        // rejected.
        INmePersistenceLayer persistence = getLayer(persistenceAction[0]);
        if (persistence == null) {
            throw new IllegalArgumentException("Unknown persistence " + actionId);
        }

        INmePersistenceStatus status = persistence.getStatus();
        if (status != null) {
            status.doAction(persistenceAction[1]);
        } else {
            throw new UnsupportedOperationException(
                    "Persistence " + persistence.getDataStorageUniqueKey() + " does not support actions");
        }

        // Reached only if the action returned without throwing; the command is sent with a null
        // argument.
        persistence.executeOnlineCtlCommand("triggerLtc", null);

        // Redirecting after the POST makes the browser reload the page by GET.
        NmeWebConsoleUtil.redirect(container, request);
    }

    /**
     * element is the value getCollectionObject returned; null means no layer matched the id, and
     * nothing is rendered. Each debug string gets its own single-cell row.
     */
    @Override
    public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) {
        INmePersistenceLayer persistence = (INmePersistenceLayer) element;
        if (persistence == null) {
            return;
        }

        String name = MessageFormat.format("{0} ({1})", persistence.getDataStorageUniqueKey(),
                persistence.getClass().getSimpleName());
        Section s = container.addSection(name, null);

        INmePersistenceStatus status = persistence.getStatus();

        Table tableTransactions = s.getContainer().addTable();
        for (String debugInfo : status.getDebugInfo()) {
            TableRow row = tableTransactions.addTableRow();
            row.addCell(debugInfo);
        }
    }

    @Override
    public Object getCollectionObject(Object parentObject, String id) {
        return getLayer(id);
    }

    /**
     * Returns the first layer whose storage key equals id exactly (case-sensitive), or null when
     * none matches.
     */
    private INmePersistenceLayer getLayer(String id) {
        return persistenceSet.getPersistenceLayers().stream()
                .filter(p -> p.getDataStorageUniqueKey().equals(id))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        return "Persistence Status";
    }

    @Override
    public Object getObject(Object parentObject) {
        return parentObject;
    }

}
