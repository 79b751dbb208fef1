/*
 * Exposes a service that removes overrides on the columns an instance request names. The request
 * is parsed with a column supplier that returns an empty list for any entity type. This differs
 * from the get and remove-all services, which pass the overridable-columns supplier from
 * overridesService. When the parsed column collection is non-empty, applyOverrides runs a callback
 * that calls addRemoveOverride with the record id, those columns and the entity type. The request
 * schema is entity type, record id and attribute selector; the response schema is empty.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.manual.OverridesService;

import java.util.Collections;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

class DeleteInstanceOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "deleteInstanceOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;


    public DeleteInstanceOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;

    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {

        // The lambda ignores its entity type argument and returns an empty list every time, so the
        // parser gets no overridable columns from this supplier.
        final InstanceOverridesRequestElement input = new OverridesRequestElementParser().parseInstanceOverridesRequestElement(inputElement, overridesService.getInstanceEntityNameToEntityType(), overridesService.getColumnNameToColumn(), entityType -> Collections.emptyList());
        // With no requested columns, applyOverrides is never called, and the request ends without
        // error and without any change.
        if (!input.getRequestedColumns().isEmpty()) {
            overridesService.applyOverrides(SERVICE_NAME, requestInfo, steward -> {
                // Only this call site passes the requested columns to the steward; the remove-all
                // services pass just the record id and entity type.
                return steward.addRemoveOverride(input.getRecordId(), input.getRequestedColumns(), input.getEntityType());
            });
        }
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
        // Attached before filling, so the add order below is the element order requests must
        // follow.
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    /**
     * Empty to match execute, which writes nothing to responseElement.
     */
    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {

    }


}
