/*
 * Helpers shared by the history services that turn request text into dates, write values as child
 * text elements of the response, and map column types to the XSD type names used in the generated
 * schemas.
 */
package com.garnolor.nme.history.services;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.model.EntityColumnType;

import java.util.Date;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public class ServiceUtil {

    /**
     * Tries the SOAP format first; a null result or any exception falls through to the US parser,
     * whose result or exception is returned.
     */
    public static Date parseSoapOrUsDate(String value) {
        try {
            Date d = DateUtil.parseSoapDate(value);
            if (d != null) return d;
        } catch (Exception e) {
            // not a soap date
        }

        return DateUtil.parseUsDate(value);
    }

    public static void maybeAppendTextElement(Element parent, String name, Object val) {
        if (val != null) {
            appendTextElement(parent, name, val);
        }
    }

    public static void appendTextElement(Element parent, String name, Object val) {
        Element el = XmlDomUtil.appendNewElement(parent, name);
        XmlDomUtil.appendText(el, toTransportString(val));
    }

    private static String toTransportString(Object val) {
        if (val == null) return null;

        // Dates are written in SOAP format, so parseSoapOrUsDate reads them back on its first
        // attempt; other values use toString, so a Long 42 becomes the text 42.
        if (val instanceof Date) {
            return DateUtil.formatSoapDate((Date)val);
        }

        return val.toString();
    }

    /**
     * LONG and LONG_INT both map to xsd:long, FLOAT maps to xsd:decimal and DAY maps to
     * xsd:dateTime; a type not listed falls out of the switch and yields null.
     */
    public static QName getSchemaType(EntityColumnType colType) {
        switch (colType) {
            case STRING:
                return Constants.XSD_STRING;
            case INTEGER:
                return Constants.XSD_INT;
            case BOOLEAN:
                return Constants.XSD_BOOLEAN;
            case LONG:
                return Constants.XSD_LONG;
            case LONG_INT:
                return Constants.XSD_LONG;
            case FLOAT:
                return Constants.XSD_DECIMAL;
            case DATETIME:
                return Constants.XSD_DATETIME;
            case DAY:
                return Constants.XSD_DATETIME;
        }

        return null;
    }
}
