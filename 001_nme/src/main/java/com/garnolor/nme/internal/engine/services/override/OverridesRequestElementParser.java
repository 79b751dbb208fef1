/*
 * Turns the DOM request elements of the override services into typed request objects. Each public
 * method reads the recordId, the entityType name and, for master requests, the viewName. It then
 * resolves the entity through a lookup function supplied by the caller and resolves column names
 * against that entity through a second lookup. Because every lookup is passed in as a function,
 * the parser keeps no state, and the services create a new parser for each request. Unknown
 * columns and record ids that are not numbers raise NmeClientErrorException. An unresolved entity
 * name makes Optional.get throw NoSuchElementException.
 */
package com.garnolor.nme.internal.engine.services.override;

import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.ATTRIBUTE_NAME_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.ATTRIBUTE_SELECTOR_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.ENTITY_TYPE_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.OVERRIDES_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.RECORD_ID_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.VALUE_ELEMENT_NAME;
import static com.garnolor.nme.internal.engine.services.override.OverrideSchemaFactory.VIEW_NAME_ELEMENT_NAME;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * Parser of service request elements.
 */
class OverridesRequestElementParser {

	/**
	 * The record id is parsed before the entity lookup, so a malformed recordId fails first. The
	 * entity must be resolved before parseOverrides, because the column lookups need it.
	 */
	public SetInstanceOverridesElement parseSetInstanceOverridesElement(Element input, Function<String, Optional<INmeInstanceEntity>> getEntityType, BiFunction<INmeInstanceEntity, String, Optional<INmeColumnBase>> getColumnByName) throws NmeClientErrorException {
		Long recordId = parseRecordId(input);
		INmeInstanceEntity entityType = getEntityType.apply(parseEntityTypeName(input)).get();

		return new SetInstanceOverridesElement(
				recordId,
				parseOverrides(input, entityType, getColumnByName),
				entityType
		);

	}

	/**
	 * The same viewName is used for the entity lookup, together with the entity name, and is
	 * stored in the result.
	 */
	public SetMasterOverridesElement parseSetMasterOverridesElement(Element input, BiFunction<String, String, Optional<INmeMasterEntity>> getEntityType, BiFunction<INmeMasterEntity, String, Optional<INmeColumnBase>> getColumnByName) throws NmeClientErrorException {
		Long recordId = parseRecordId(input);
		String viewName = parseViewName(input);
		INmeMasterEntity entityType = getEntityType.apply(viewName, parseEntityTypeName(input)).get();

		return new SetMasterOverridesElement(
				recordId,
				viewName,
				parseOverrides(input, entityType, getColumnByName),
				entityType
		);

	}

	/**
	 * Unlike the set variants, this resolves the entity before it parses the recordId. With both
	 * errors present, the entity lookup fails first.
	 */
	public InstanceOverridesRequestElement parseInstanceOverridesRequestElement(Element input, Function<String, Optional<INmeInstanceEntity>> getEntityType, BiFunction<INmeInstanceEntity, String, Optional<INmeColumnBase>> getColumnByName, Function<INmeInstanceEntity, Collection<INmeColumnBase>> getEntityAllColumns) throws NmeClientErrorException {
		INmeInstanceEntity entityType = getEntityType.apply(parseEntityTypeName(input)).get();
		Long recordId = parseRecordId(input);
		Collection<INmeColumnBase> requestedColumns = getRequestedColumns(input, entityType, getColumnByName, getEntityAllColumns);
		return new InstanceOverridesRequestElement(
				entityType,
				recordId,
				requestedColumns
		);
	}

	/**
	 * The viewName is read first because the master entity lookup needs it.
	 */
	public MasterOverridesRequestElement parseMasterOverridesRequestElement(Element input, BiFunction<String, String, Optional<INmeMasterEntity>> getEntityType, BiFunction<INmeMasterEntity, String, Optional<INmeColumnBase>> getColumnByName, Function<INmeMasterEntity, Collection<INmeColumnBase>> getEntityAllColumns) throws NmeClientErrorException {
		String viewName = parseViewName(input);
		INmeMasterEntity entityType = getEntityType.apply(viewName, parseEntityTypeName(input)).get();
		Long recordId = parseRecordId(input);
		Collection<INmeColumnBase> requestedColumns = getRequestedColumns(input, entityType, getColumnByName, getEntityAllColumns);
		return new MasterOverridesRequestElement(
				viewName,
				entityType,
				recordId,
				requestedColumns
		);
	}

	/**
	 * Every child element of "overrides" is taken as one override, whatever its name. Each one
	 * gives its attributeName text, which is resolved to a column, and its value text, which is
	 * converted by that column's type through fromObject. The result is immutable and keeps
	 * document order. An empty overrides element gives an empty list.
	 */
	private <T extends INmeEntityBase> ImmutableList<NmeOverrideColumnValue> parseOverrides(Element input, T entityType,
	                                                                                        BiFunction<T, String, Optional<INmeColumnBase>> getColumnByName) throws NmeClientErrorException {
		ImmutableList.Builder<NmeOverrideColumnValue> overridesListBuilder = ImmutableList.builder();
		for(Element overrideElement: XmlDomUtil.getChildElements(XmlDomUtil.getSingleChild(input, OVERRIDES_ELEMENT_NAME,false))) {
			String columnName = XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(overrideElement, ATTRIBUTE_NAME_ELEMENT_NAME,false));
			INmeColumnBase column = getColumn(entityType, columnName, getColumnByName);
			overridesListBuilder.add(new NmeOverrideColumnValue(
					column,
					null,
					column.getType().fromObject(XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(overrideElement, VALUE_ELEMENT_NAME,false)))
			));
		}
		return overridesListBuilder.build();
	}


	/**
	 * Example: a selector with children "name" and "city" returns those two columns in that order,
	 * and a duplicate name is added twice. An empty or absent selector returns whatever
	 * getEntityAllColumns gives. In that case the caller gets that collection instead of the local
	 * LinkedList.
	 */
	private <T extends INmeEntityBase> Collection<INmeColumnBase> getRequestedColumns(Element input, T entityType, BiFunction<T, String, Optional<INmeColumnBase>> getColumnByName, Function<T, Collection<INmeColumnBase>> getEntityAllColumns) throws NmeClientErrorException {
		Collection<INmeColumnBase> requestedColumns = new LinkedList<>();
		// Optional.ofNullable covers a getSingleChild result of null, so a request without a
		// selector is not an error.
		Optional<Element> attributesSelectorElement = Optional.ofNullable(XmlDomUtil.getSingleChild(input, ATTRIBUTE_SELECTOR_ELEMENT_NAME, false));
		if (attributesSelectorElement.isPresent()) {
			// Every child element counts as an attribute name, whatever its tag. An unknown name
			// throws from getColumn and stops the whole request.
			for (Element attributeNameElement : XmlDomUtil.getChildElements(attributesSelectorElement.get())) {
				requestedColumns.add(getColumn(entityType, XmlDomUtil.getTextFromChilds(attributeNameElement), getColumnByName));
			}
		}
		if (requestedColumns.isEmpty()) {
			requestedColumns = getEntityAllColumns.apply(entityType);
		}
		return requestedColumns;
	}

	private <T extends INmeEntityBase> INmeColumnBase getColumn(T entityType, String columnName, BiFunction<T, String, Optional<INmeColumnBase>> getColumnByName) throws NmeClientErrorException {
		// andThen(Optional::ofNullable) wraps the lookup's Optional in a second Optional, and
		// get() unwraps the outer one. A lookup that returns null therefore throws
		// NoSuchElementException here. An empty inner Optional reaches the client error below.
		Optional<INmeColumnBase> column = getColumnByName.andThen(Optional::ofNullable).apply(entityType, columnName).get();
		// The placeholders {0} and {1} receive the column name and the entity's name.
		return column.orElseThrow(() -> new NmeClientErrorException("Column {0} of entity {1} not found.", columnName, entityType.getName()));
	}

	private String parseEntityTypeName(Element input) {
		return XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(input, ENTITY_TYPE_ELEMENT_NAME, true));
	}

	private String parseViewName(Element input) {
		return XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(input, VIEW_NAME_ELEMENT_NAME, true));
	}

	private Long parseRecordId(Element input) throws NmeClientErrorException {
		return readLong(XmlDomUtil.getSingleChild(input, RECORD_ID_ELEMENT_NAME, true));
	}

	/**
	 * Returns a primitive long, which parseRecordId autoboxes to Long. Any Throwable from parsing
	 * becomes a client error carrying the raw text. This covers null text, non-digit text such as
	 * "12a" and values outside the long range such as "9223372036854775808".
	 */
	private long readLong(Element element) throws NmeClientErrorException {
		String txt = XmlDomUtil.getTextFromChilds(element);
		try {
			return Long.parseLong(txt);
		} catch (Throwable t) {
			throw new NmeClientErrorException("Value \"{0}\" of range {1} attribute is not a valid integer.", txt, element);
		}
	}

}
