/*
 * Renders a data-change event as an XML string. The root event element holds a metadata element,
 * an attributes element and, unless disabled, an oldAttributes element, each with one child per
 * column named after that column. The runtime and session hold no state of their own; each
 * evaluate call reads the outer indent and includeOldValues flags at that moment, builds a new DOM
 * element and prints it into a string. Null metadata values are skipped, while null attribute
 * values still create an element, and dates are formatted as US dates.
 */
package com.garnolor.nme.engine.event.handler.publishers.transformers;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * Transformer tranforming event to XML string. By default XML string returned
 * is indented (new lines are added and formatting added == string is more user
 * friendly). But for some XML clients, can be more comfortable to recieve XML
 * string w/o formatting (without any white spaces).
 *
 */
public class SimpleXmlTransformer implements ITransformer {

	/**
	 * True selects IndentingXmlWriter with tab indentation; false uses the plain XmlWriter.
	 */
	private boolean indent = true;

	/**
	 * When true, an oldAttributes element with the previous value of each data column is added
	 * after attributes.
	 */
	private boolean includeOldValues = true;

	/**
	 * @return the indent
	 */
	public boolean isIndent() {
		return indent;
	}

	/**
	 * @param indent the indent to set
	 */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	/**
	 * @return whether include old values
	 */
	public boolean isIncludeOldValues() {
		return includeOldValues;
	}

	/**
	 * @param includeOldValues whether old values should be dded to event
	 */
	public void setIncludeOldValues(boolean includeOldValues) {
		this.includeOldValues = includeOldValues;
	}

	@Override
	public SimpleXmlTransformerRuntime createRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) {
		// Nothing is compiled here: evaluate takes the column lists from each event's own formats.
		return new SimpleXmlTransformerRuntime();
	}

	public class SimpleXmlTransformerRuntime implements ITransformerRuntime {

		@Override
		public SimpleXmlTransformerSession createSession(IExpressionExecutionContext ctx) {
			return new SimpleXmlTransformerSession();
		}

		public class SimpleXmlTransformerSession implements ITransformerRuntime.ITransformerSession {

			@Override
			public String evaluate(INmeDataChangeEventFormat.INmeDataChangeEvent event, IExpressionEvaluationContext ctx) throws NmeException {
				StringWriter sw = new StringWriter();
				XmlWriter w = null;
				try {
					// Read on every call, so a change to indent affects sessions already created.
					if (indent) {
						w = new IndentingXmlWriter(sw, "UTF-8", "\t", false);
					} else {
						w = new XmlWriter(sw, "UTF-8", false);
					}
					XmlPrinter.printXml(createElement(event), w);

					if (w != null) {
						w.close();
					}
				} catch (IOException e) {
					// Writer failures are wrapped in NmeException, the exception the session
					// contract declares.
					throw new NmeException("Cannot transform event", e);
				}

				// Trimming drops any leading or trailing whitespace around the printed document.
				return sw.toString().trim();
			}

			private Element createElement(INmeDataChangeEventFormat.INmeDataChangeEvent event) {
				// The accessor comes from the event's own format and reads meta, new and old
				// values by column name.
				INmeDataChangeEventFormat.INmeDataChangeEventAccessor accessor = event.getFormat().createDataAccessor();
				// A new DOM document is created per event, so nothing is shared between calls.
				Element eventEl = XmlDomUtil.createNewDocument().createElement("event");
				Element metadataEl = XmlDomUtil.appendNewElement(eventEl, "metadata");
				for (ObjectAttributeInfo col: event.getMetaFormat().getColumns()) {
					// Meta columns with a null value get no element at all.
					maybeAppendTextElement(metadataEl, col.getName(), accessor.getMetaValue(event, col.getName()));
				}

				Element atributesEl = XmlDomUtil.appendNewElement(eventEl, "attributes");
				for (ObjectAttributeInfo col: event.getDataFormat().getColumns()) {
					// Unlike metadata, every data column gets an element even when its new value
					// is null.
					appendTextElement(atributesEl, col.getName(), accessor.getNewValue(event, col.getName()));
				}
				if (includeOldValues) {
					Element oldAtributesEl = XmlDomUtil.appendNewElement(eventEl, "oldAttributes");
					for (ObjectAttributeInfo col : event.getDataFormat().getColumns()) {
						appendTextElement(oldAtributesEl, col.getName(), accessor.getOldValue(event, col.getName()));
					}
				}
				return eventEl;
			}

			private void maybeAppendTextElement(Element parent, String name, Object val) {
				if (val != null) {
					appendTextElement(parent, name, val);
				}
			}

			private void appendTextElement(Element parent, String name, Object val) {
				Element el = XmlDomUtil.appendNewElement(parent, name);
				XmlDomUtil.appendText(el, toTransportString(val));
			}

			/**
			 * Dates go through DateUtil.formatUsDate and other values through toString; null stays
			 * null and is passed on to appendText.
			 */
			private String toTransportString(Object val) {
				if (val == null) {
					return null;
				}
				if (val instanceof Date) {
					return DateUtil.formatUsDate((Date) val);
				}

				return val.toString();
			}
		}
	}
}
