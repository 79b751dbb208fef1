/*
 * Exposes a read service that returns the overrides stored for one instance record. execute parses
 * entity type, record id and requested columns using the overridable instance columns supplier. It
 * then asks overridesService.getOverrides for a map of override values and wraps that map with the
 * entity type and record id in a GetOverridesResponse. That object appends entityType, recordId
 * and an overrides list to responseElement. The request and response schemas here must list their
 * elements in the same order the parser and GetOverridesResponse use.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.manual.OverridesService;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

class GetInstanceOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "getInstanceOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;

    public GetInstanceOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;
    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {
        // Unlike the delete services, this passes the overridable-columns supplier from
        // overridesService rather than an empty-list supplier, so the parser has those columns
        // available for the entity type.
        final InstanceOverridesRequestElement input = new OverridesRequestElementParser().parseInstanceOverridesRequestElement(inputElement, overridesService.getInstanceEntityNameToEntityType(), overridesService.getColumnNameToColumn(), overridesService.getOverridableInstanceColumnsSupplier());

        // The map from getOverrides is keyed by attribute name, since GetOverridesResponse writes
        // each key as attributeName and each value as value; the instance constructor is chosen,
        // so no viewName element is written.
        final GetOverridesResponse instanceOverridesResponse = new GetOverridesResponse(input.getEntityType(), overridesService.getOverrides(input.getRecordId(), input.getEntityType(), input.getRequestedColumns()), input.getRecordId());
        // Writes the children directly into responseElement in the chain order fixed by the
        // GetOverridesResponse constructor.
        instanceOverridesResponse.appendToResponseElement(responseElement);
    }

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

    @Override
    public String getGroup() {
        return "Overrides services";
    }

    @Override
    public boolean isDataService() {
        return true;
    }

    @Override
    public void createRequestSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {
        final XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {

        // The response sequence must match the order appendToResponseElement produces: entity
        // type, record id, then overrides.
        final XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        // The overrides element stands for the list of override entries that appendOverrides
        // builds, one per map entry.
        sequence.getItems().add(overridesSchemaFactory.createOverridesElement(schema));
    }


}
