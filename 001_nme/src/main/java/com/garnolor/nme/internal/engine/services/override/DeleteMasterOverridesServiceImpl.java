/*
 * Exposes the master-record counterpart of the column-level removal service. Parsing uses the
 * master entity name map, the shared column map and a supplier that returns an empty list for any
 * entity type. If the parsed request names at least one column, applyOverrides runs a callback
 * that calls addRemoveOverride for that record, those columns and the entity type. The request
 * schema puts view name before entity type, record id and attribute selector. The response schema
 * is empty.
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

class DeleteMasterOverridesServiceImpl implements INmeService {
    private static final String SERVICE_NAME = "deleteMasterOverrides";

    private final OverridesService overridesService;
    private final OverrideSchemaFactory overridesSchemaFactory;


    public DeleteMasterOverridesServiceImpl(final OverridesService overridesService, final OverrideSchemaFactory overridesSchemaFactory) {
        this.overridesSchemaFactory = overridesSchemaFactory;
        this.overridesService = overridesService;

    }

    @Override
    public void execute(final Element inputElement, final Element responseElement, final INmeServiceRequestInfo requestInfo) throws NmeException {

        // The empty-list supplier ignores the entity type it receives, so any columns in the
        // result come only from what the parser reads out of the request element.
        final MasterOverridesRequestElement input = new OverridesRequestElementParser().parseMasterOverridesRequestElement(inputElement, overridesService.getMasterEntityNameToEntityType(), overridesService.getColumnNameToColumn(), entityType -> Collections.emptyList());
        // An empty selection skips applyOverrides entirely, so no steward work is registered and
        // no exception is thrown.
        if (!input.getRequestedColumns().isEmpty()) {
            overridesService.applyOverrides(SERVICE_NAME, requestInfo, steward -> {
                // The view name parsed from the request is not part of this call; only record id,
                // columns and entity type are passed.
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
        // The add order below sets the element order: view name, entity type, record id, attribute
        // selector.
        schemaType.setParticle(sequence);

        sequence.getItems().add(overridesSchemaFactory.createViewNameElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
        sequence.getItems().add(overridesSchemaFactory.createAttributesSelectorElement(schema));
    }

    /**
     * Left empty since execute appends nothing.
     */
    @Override
    public void createResponseSchema(final XmlSchema schema, final XmlSchemaComplexType schemaType) {

    }


}
