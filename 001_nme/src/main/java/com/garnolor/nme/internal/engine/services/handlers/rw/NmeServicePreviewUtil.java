/*
 * Writes a preview result into an XML response under a changes element with instance and master
 * sections. Each instance entity that has output events gets a container named after it. Each
 * non-virtual master entity with events gets one named view_entity. Every event becomes a record
 * element holding id, change_type and column values. showAll controls whether unchanged columns
 * appear, and changed columns carry their previous value in an oldValue attribute.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;

import java.util.Collection;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

public class NmeServicePreviewUtil {
    
    public static final String SERVICE_PREVIEW_SUFFIX = "Preview";

    public static void output(INmeDataModel model, INmeModelServices.INmePreviewResult previewResult, Element response, boolean showAll) throws NmeException {
        // changes
        Element changesEl = XmlDomUtil.appendNewElement(response, "changes");
        Element changesInstanceEl = XmlDomUtil.appendNewElement(changesEl, "instance");
        for (INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
            Collection<INmeInstanceRecordEvent> recs = previewResult.getOutputInstances(entity);
            // Entities without events get no container, but the instance and master wrappers are
            // always added, even when empty.
            if (recs.size() > 0) {
                Element recordsEl = XmlDomUtil.appendNewElement(changesInstanceEl, entity.getName());
                for (INmeInstanceRecordEvent rec : recs) {
                    addRecord(showAll, entity, rec, recordsEl);
                }

            }
        }

        Element changesMasterEl = XmlDomUtil.appendNewElement(changesEl, "master");
        for (INmeMasterView view : model.getMasterModel().getMasterViews()) {
            for (INmeMasterEntity entity : view.getEntities()) {
                // Virtual master entities never produce output here.
                if (entity.getMasterType() == MasterEntityType.VIRTUAL) {
                    continue;
                }
                Collection<INmeMasterRecordEvent> recs = previewResult.getOutputMasters(entity);
                if (recs.size() > 0) {
                    // Example: view "party" with entity "person" gives the container name
                    // "party_person".
                    Element recordsEl = XmlDomUtil.appendNewElement(changesMasterEl, entity.getView().getName() + "_" + entity.getName());

                    for (INmeMasterRecordEvent rec : recs) {
                        addRecord(showAll, entity, rec, recordsEl);
                    }
                    
                }
            }
        }
    }
    
    private static void addRecord(boolean showAll, INmeEntityBase entity, INmeRecordEventBase rec, Element recordsEl) {
        // Each record element is named after the entity, and id and change_type come from the
        // event instead of the columns.
        Element recordEl = XmlDomUtil.appendNewElement(recordsEl, entity.getName());
        ServiceUtil.appendTextElement(recordEl, "id", rec.getRecordId());
        ServiceUtil.appendTextElement(recordEl, "change_type", rec.getEventType());
        for (INmeColumnBase col : entity.getColumns()) {
            if ("id".equals(col.getName())) // skip id column, values handled specially
                continue;
            addColumnValue(showAll, col, rec, recordEl);
        }
    }
    
    /**
     * When showAll is true, every column is emitted and only differing ones get oldValue. When it
     * is false, only differing columns are emitted, each with oldValue. Example: value "B" and old
     * "A" give a column element "B" with oldValue="A" in both modes; equal values appear, without
     * the attribute, only when showAll is true.
     */
    private static void addColumnValue(boolean showAll, INmeColumnBase col, INmeRecordEventBase rec, Element recordEl) {
        Object value = rec.getValue(col.getName());
        Object oldValue = rec.getOldValue(col.getName());
        if (showAll) {
            Element el = ServiceUtil.appendTextElement(recordEl, col.getName(), value);
            if (!ObjectUtils.objectsEqual(value, oldValue)) {
                addOldValueAttr(el, oldValue);
            }

        } else {
            if (!ObjectUtils.objectsEqual(value, oldValue)) {
                Element el = ServiceUtil.appendTextElement(recordEl, col.getName(), value);
                addOldValueAttr(el, oldValue);
            }
        }
    }

    private static void addOldValueAttr(Element el, Object oldValue) {
        // A null old value becomes an empty attribute, so a column that went from null to "X"
        // shows oldValue="".
        if (oldValue == null) {
            oldValue = "";
        }

        XmlDomUtil.setAttribute(el, "oldValue", oldValue);
    }

    /**
     * Sets an empty sequence as the response type's particle, so the schema describes no record
     * elements.
     */
    public static void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
    }
}
