/*
 * Exposes a read service that returns the overrides stored for one master record, including the
 * view name from the request. execute parses the request with the master entity map and
 * overridable master columns supplier, then calls getOverrides with record id, entity type and
 * requested columns. It builds a GetOverridesResponse through the master constructor, which
 * prepends a viewName element. The response written has viewName, entityType, recordId and
 * overrides, in that order. The request and response schemas both start with a view name element
 * and must stay in step with that output.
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

class GetMasterOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "getMasterOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;

    public GetMasterOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;
    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {
        // Master parsing supplies the view name that the response echoes back; it is not used in
        // the lookup itself.
        final MasterOverridesRequestElement input = new OverridesRequestElementParser().parseMasterOverridesRequestElement(inputElement, overridesService.getMasterEntityNameToEntityType(), overridesService.getColumnNameToColumn(), overridesService.getOverridableMasterColumnsSupplier());

        // The four-argument constructor takes an INmeMasterEntity and view name, which selects the
        // append chain that starts with viewName; the lookup uses only record id, entity type and
        // columns.
        final GetOverridesResponse instanceOverridesResponse = new GetOverridesResponse(input.getEntityType(), input.getViewName(), overridesService.getOverrides(input.getRecordId(), input.getEntityType(), input.getRequestedColumns()), input.getRecordId());
        // Children are appended directly to responseElement in the order fixed at construction.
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

        sequence.getItems().add(overridesSchemaFactory.createViewNameElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {
        // Must mirror the append chain of the master GetOverridesResponse: view name, entity type,
        // record id, overrides.
        final XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createViewNameElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createOverridesElement(schema));
    }


}
