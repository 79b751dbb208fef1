/*
 * Writes the result of an override lookup into an XML response element. Each constructor stores
 * the entity type, record id and the attribute-to-value map, then builds a chain of append steps
 * that fixes which child elements are written and in what order. Instance responses write
 * entityType, recordId and overrides, while master responses write viewName first.
 * appendToResponseElement runs that chain once on the given element. Each helper adds its text
 * elements through ServiceUtil.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;

import java.util.Map;
import java.util.function.Consumer;

import org.w3c.dom.Element;

class GetOverridesResponse {

    private final INmeEntityBase entityType;
    /**
     * Keys become attributeName and values become value in each override element, in the map's
     * iteration order.
     */
    private final Map<String, Object> overridesValues;
    private final Long recordId;

    /**
     * Composed with Consumer.andThen, so each step runs after the previous one on the same
     * element, and the element order depends only on which constructor was used.
     */
    private final Consumer<Element> appendFunction;
    private final String viewName;

    public GetOverridesResponse(final INmeInstanceEntity entityType, final Map<String, Object> overridesValues, final Long recordId) {
        this.entityType = entityType;
        this.overridesValues = overridesValues;
        this.recordId = recordId;
        // Stays null for instance responses; appendViewName is not part of this chain, so the null
        // is never written.
        this.viewName = null;

        // The cast is needed so that andThen can be called on a method reference; the chain is
        // entityType, recordId, overrides.
        this.appendFunction = ((Consumer<Element>) this::appendTypeName).andThen(this::appendRecordId).andThen(this::appendOverrides);
    }

    public GetOverridesResponse(final INmeMasterEntity entityType, final String viewName, final Map<String, Object> overridesValues, final Long recordId) {
        this.entityType = entityType;
        this.overridesValues = overridesValues;
        this.recordId = recordId;
        this.viewName = viewName;

        // The same chain as the instance case, with viewName placed first.
        this.appendFunction = ((Consumer<Element>) this::appendViewName).andThen(this::appendTypeName).andThen(this::appendRecordId).andThen(this::appendOverrides);
    }


    /**
     * Calling this twice on the same element appends a second full set of children, since each
     * step only adds elements.
     */
    public void appendToResponseElement(final Element response) {
        this.appendFunction.accept(response);
    }

    private void appendViewName(final Element response) {
        ServiceUtil.appendTextElement(response, "viewName", viewName);
    }

    private void appendTypeName(final Element response) {
        ServiceUtil.appendTextElement(response, "entityType", entityType.getName());
    }

    private void appendRecordId(final Element response) {
        ServiceUtil.appendTextElement(response, "recordId", recordId);
    }

    private void appendOverrides(final Element response) {
        // The overrides container is always created, so an empty map still produces an empty
        // overrides element.
        final Element overridesElement = XmlDomUtil.appendNewElement(response, "overrides");

        for (final Map.Entry<String, Object> override : overridesValues.entrySet()) {
            final Element overrideElement = XmlDomUtil.appendNewElement(overridesElement, "override");
            ServiceUtil.appendTextElement(overrideElement, "attributeName", override.getKey());
            ServiceUtil.appendTextElement(overrideElement, "value", override.getValue());
        }
    }
}
