/*
 * Endpoint "setInstanceOverrides". Execute parses the request with a new
 * OverridesRequestElementParser, using entity and column lookups taken from OverridesService. It
 * then passes applyOverrides a callback that adds a set-override for the parsed record, values and
 * entity on the steward it receives. The request schema lists entityType, recordId and overrides.
 * The response schema is left empty, and execute writes nothing to the response element.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.manual.OverridesService;

import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

/**
 * Service endpoint to set instance overrides.
 */
class SetInstanceOverridesServiceImpl implements INmeService {
	private static final String SERVICE_NAME = "setInstanceOverrides";

	private final OverridesService overridesService;
	private final OverrideSchemaFactory overridesSchemaFactory;

	public SetInstanceOverridesServiceImpl(OverridesService overridesService, OverrideSchemaFactory overridesSchemaFactory) {
		this.overridesService = overridesService;
		this.overridesSchemaFactory = overridesSchemaFactory;
	}

	@Override
	public void execute(Element inputElement, Element responseElement, INmeServiceRequestInfo requestInfo) throws NmeException {
		// The request is parsed completely before applyOverrides is called. A malformed recordId
		// or an unknown column therefore throws before any steward call is made.
		SetInstanceOverridesElement input = new OverridesRequestElementParser().parseSetInstanceOverridesElement(
				inputElement,
				overridesService.getInstanceEntityNameToEntityType(),
				overridesService.getColumnNameToColumn()
		);

		// The callback only captures the parsed input, and its return value is whatever
		// steward.addSetOverride returns.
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
	 * The new sequence replaces the type's particle. Its items are listed in the order used by the
	 * parser's request elements: entity type, record id, then the overrides list.
	 */
	@Override
	public void createRequestSchema(org.apache.ws.commons.schema.XmlSchema schema, org.apache.ws.commons.schema.XmlSchemaComplexType schemaType) {
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);
		sequence.getItems().add(overridesSchemaFactory.createEntityTypeElement(schema));
		sequence.getItems().add(overridesSchemaFactory.createRecordIdElement(schema));
		sequence.getItems().add(overridesSchemaFactory.createOverridesElement(schema));
	}

	@Override
	public void createResponseSchema(org.apache.ws.commons.schema.XmlSchema xs, org.apache.ws.commons.schema.XmlSchemaComplexType xsct) {

	}
}
