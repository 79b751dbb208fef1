/*
 * Exposes the master-record counterpart of the remove-all service: it parses a master override
 * request and passes a callback to OverridesService that calls addRemoveAllOverrides for one
 * record and entity type. Parsing uses the master entity name map, the shared column name map and
 * the overridable master columns supplier. The request schema adds a view name element ahead of
 * entity type, record id and attribute selector. The response schema is empty, and execute writes
 * nothing back.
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

class DeleteAllMasterOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "deleteAllMasterOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;

    public DeleteAllMasterOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;
    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {
        // Master parsing yields a view name as well, but only the record id and entity type are
        // passed on to the steward below.
        final MasterOverridesRequestElement input = new OverridesRequestElementParser().parseMasterOverridesRequestElement(inputElement, overridesService.getMasterEntityNameToEntityType(), overridesService.getColumnNameToColumn(), overridesService.getOverridableMasterColumnsSupplier());
        overridesService.applyOverrides(SERVICE_NAME, requestInfo, steward -> {
            // The steward call's return value becomes the lambda's result, so applyOverrides
            // receives whatever addRemoveAllOverrides returns.
            return steward.addRemoveAllOverrides(input.getRecordId(), input.getEntityType());
        });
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
        // Element order follows the add calls: view name, entity type, record id, attribute
        // selector.
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createViewNameElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    /**
     * Empty because execute produces no response content.
     */
    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {

    }
}
