/*
 * Builds the XML Schema element definitions that describe the request bodies of the override
 * services, using WsdlBuilder helpers to create the elements and the complex types. The public
 * element-name constants are the same names that OverridesRequestElementParser imports statically.
 * That keeps the published schema and the parsed XML in step. createOverridesElement and
 * createAttributesSelectorElement also create named complex types through the given schema. The
 * three simple-element methods build a single typed element and do not use the schema argument.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;

/**
 * Creates XSD elements for override services.
 */
class OverrideSchemaFactory {
	/**
	 * Names of the complex types passed to WsdlBuilder. They are separate from the element names
	 * below, so a type and its element can differ, for example "overridesType" for the "overrides"
	 * element.
	 */
	private static final String ATTRIBUTE_SELECTOR_ELEMENT_TYPE_NAME = "attributeSelectorType";
	private static final String OVERRIDES_ELEMENT_TYPE_NAME = "overridesType";
	private static final String OVERRIDE_ELEMENT_TYPE_NAME = "overrideType";

	/**
	 * Element names shared with the parser through static imports. Renaming one changes both the
	 * published schema and the child element the parser looks for.
	 */
	public static final String VALUE_ELEMENT_NAME = "value";
	public static final String ATTRIBUTE_NAME_ELEMENT_NAME = "attributeName";
	public static final String ENTITY_TYPE_ELEMENT_NAME = "entityType";
	public static final String VIEW_NAME_ELEMENT_NAME = "viewName";
	public static final String RECORD_ID_ELEMENT_NAME = "recordId";
	public static final String ATTRIBUTE_SELECTOR_ELEMENT_NAME = "attributeSelector";
	public static final String OVERRIDES_ELEMENT_NAME = "overrides";
	public static final String OVERRIDE_ELEMENT_NAME = "override";


	/**
	 * Builds the type for one override first, as a sequence of exactly one attributeName string
	 * and exactly one value string. It then builds the type for the override list and returns an
	 * "overrides" element that must occur exactly once.
	 */
	public XmlSchemaElement createOverridesElement(XmlSchema schema) {
		XmlSchemaSequence overrideSequence = new XmlSchemaSequence();
		XmlSchemaComplexType overrideType = WsdlBuilder.createSchemaComplexType(schema,
				OVERRIDE_ELEMENT_TYPE_NAME, overrideSequence);
		overrideSequence.getItems().add(WsdlBuilder.createSchemaElement(ATTRIBUTE_NAME_ELEMENT_NAME, Constants.XSD_STRING, 1, 1));
		overrideSequence.getItems().add(WsdlBuilder.createSchemaElement(VALUE_ELEMENT_NAME, Constants.XSD_STRING, 1, 1));

		XmlSchemaSequence overridesSequence = new XmlSchemaSequence();
		XmlSchemaComplexType overridesType = WsdlBuilder.createSchemaComplexType(schema,
				OVERRIDES_ELEMENT_TYPE_NAME, overridesSequence);
		// The override list points to the override type by its QName, so overrideType has to be
		// created before this line. Long.MAX_VALUE serves as the unbounded maxOccurs, and the
		// minimum of 0 allows an empty list.
		overridesSequence.getItems().add(WsdlBuilder.createSchemaElement(OVERRIDE_ELEMENT_NAME, overrideType.getQName(), 0, Long.MAX_VALUE));
		return WsdlBuilder.createSchemaElement(OVERRIDES_ELEMENT_NAME, overridesType.getQName(), 1, 1);
	}

	/**
	 * Builds a selector whose type holds 0 to unbounded attributeName strings. The parser falls
	 * back to all of an entity's columns when the selector is empty or absent.
	 */
	public XmlSchemaElement createAttributesSelectorElement(XmlSchema schema) {
		XmlSchemaSequence attributeSelectorSequence = new XmlSchemaSequence();
		XmlSchemaComplexType attributeSelectorType = WsdlBuilder.createSchemaComplexType(schema,
				ATTRIBUTE_SELECTOR_ELEMENT_TYPE_NAME, attributeSelectorSequence);
		attributeSelectorSequence.getItems().add(WsdlBuilder.createSchemaElement(ATTRIBUTE_NAME_ELEMENT_NAME, Constants.XSD_STRING, 0, Long.MAX_VALUE));
		return WsdlBuilder.createSchemaElement(ATTRIBUTE_SELECTOR_ELEMENT_NAME, attributeSelectorType.getQName(), 1, 1);
	}

	public XmlSchemaElement createEntityTypeElement(XmlSchema schema) {
		return WsdlBuilder.createSchemaElement(ENTITY_TYPE_ELEMENT_NAME, Constants.XSD_STRING, 1, 1);
	}

	public XmlSchemaElement createRecordIdElement(XmlSchema schema) {
		// The record id is declared as xsd:long, which matches the Long.parseLong call the parser
		// uses to read it.
		return WsdlBuilder.createSchemaElement(RECORD_ID_ELEMENT_NAME, Constants.XSD_LONG, 1, 1);
	}

	public XmlSchemaElement createViewNameElement(XmlSchema schema) {
		return WsdlBuilder.createSchemaElement(VIEW_NAME_ELEMENT_NAME, Constants.XSD_STRING, 1, 1);
	}
}
