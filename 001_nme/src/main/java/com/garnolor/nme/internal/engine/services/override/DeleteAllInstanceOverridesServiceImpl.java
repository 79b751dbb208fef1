/*
 * Exposes a service that parses an instance override request and passes a remove-all callback to
 * OverridesService for one record. execute turns the XML input into an
 * InstanceOverridesRequestElement using the entity, column and overridable-column lookups from
 * overridesService. It then hands applyOverrides a callback that calls addRemoveAllOverrides with
 * the record id and entity type. The request schema lists entity type, record id and attribute
 * selector in that order. The response schema is empty, and execute writes nothing to
 * responseElement.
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

class DeleteAllInstanceOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "deleteAllInstanceOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;

    public DeleteAllInstanceOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;
    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {
        // The parser receives all three lookups from overridesService, including the overridable
        // instance columns supplier, so name resolution follows the same service that applies the
        // change.
        final InstanceOverridesRequestElement input = new OverridesRequestElementParser().parseInstanceOverridesRequestElement(inputElement, overridesService.getInstanceEntityNameToEntityType(), overridesService.getColumnNameToColumn(), overridesService.getOverridableInstanceColumnsSupplier());
        // The callback only registers the removal on the steward it is given; applyOverrides
        // decides when it runs and gets the service name and request info along with it.
        overridesService.applyOverrides(SERVICE_NAME, requestInfo, steward -> steward.addRemoveAllOverrides(input.getRecordId(), input.getEntityType()));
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
        // The sequence is attached first and then filled, and the order of the add calls below
        // fixes the order of child elements a request must follow.
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));

        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    /**
     * Left empty to match execute, which appends nothing to the response element.
     */
    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {

    }
}
