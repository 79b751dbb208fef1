/*
 * Endpoint "setMasterOverrides". Execute parses the request into a SetMasterOverridesElement,
 * resolving the master entity from the view name and the entity name through OverridesService
 * lookups. It then asks applyOverrides to run a callback that adds a set-override on the steward.
 * The request schema declares viewName, entityType, recordId and overrides in that order. The
 * response schema and the response element stay empty.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.manual.OverridesService;

import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

/**
 * Service endpoint to set master overrides.
 */
class SetMasterOverridesServiceImpl implements INmeService {
	private static final String SERVICE_NAME = "setMasterOverrides";

	private final OverridesService overridesService;
	private final OverrideSchemaFactory overridesSchemaFactory;

	public SetMasterOverridesServiceImpl(OverridesService overridesService, OverrideSchemaFactory overridesSchemaFactory) {
		this.overridesService = overridesService;
		this.overridesSchemaFactory = overridesSchemaFactory;
	}

	@Override
	public void execute(Element inputElement, Element responseElement, INmeServiceRequestInfo requestInfo) throws NmeException {
		// Parsing runs first and can throw client errors for bad record ids or unknown columns, so
		// applyOverrides is never reached with a half-parsed request.
		SetMasterOverridesElement input = new OverridesRequestElementParser().parseSetMasterOverridesElement(
				inputElement,
				overridesService.getMasterEntityNameToEntityType(),
				overridesService.getColumnNameToColumn()
		);

		// The steward receives the record id, the override list and the master entity. The parsed
		// viewName is used only to resolve that entity.
		overridesService.applyOverrides(SERVICE_NAME, requestInfo, (steward) -> {
			return steward.addSetOverride(input.getRecordId(), input.getOverrides(), input.getEntityType());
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

	/**
	 * viewName comes first in the sequence because the master entity is looked up within a view.
	 * The other three elements follow the same order as in the instance variant.
	 */
	@Override
	public void createRequestSchema(org.apache.ws.commons.schema.XmlSchema schema, org.apache.ws.commons.schema.XmlSchemaComplexType schemaType) {
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);
		sequence.getItems().add(overridesSchemaFactory.createViewNameElement(schema));
		sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
		sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
		sequence.getItems().add(overridesSchemaFactory.createOverridesElement(schema));
	}

	@Override
	public void createResponseSchema(org.apache.ws.commons.schema.XmlSchema xs, org.apache.ws.commons.schema.XmlSchemaComplexType xsct) {

	}
}
