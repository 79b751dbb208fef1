// Stand-in for the host's XmlDomUtil: DOM helpers; createRootElement parses an XML file
// (namespace aware) and gives its root element. Parsing from a stream or string, new documents,
// child elements and text, and attributes: child elements are matched by local name (a prefix
// is ignored), a prefixed new element takes the namespace its prefix is bound to.
package com.garnolor.dqc.commons.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML DOM helpers.
 */
public class XmlDomUtil {

    /**
     * Parses the file and returns the root element of its document.
     */
    public static Element createRootElement(File file) throws SAXException, IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Error in an XML document: a required element or attribute is missing, or more than one is there.
     */
    public static class ConfigException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ConfigException(String message) {
            super(message);
        }
    }

    private static DocumentBuilderFactory factory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf;
    }

    /**
     * Parses the stream (not closed) and returns the root element of its document.
     */
    public static Element createRootElementFromStream(InputStream in) throws SAXException, IOException {
        try {
            return factory().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the text and returns the root element of its document.
     */
    public static Element createRootElementFromString(String xml) throws SAXException {
        try {
            return factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a new empty (namespace aware) document
     */
    public static Document createNewDocument() {
        try {
            return factory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the root element, named so, of a new document
     */
    public static Element createSingleElementDocument(String name) {
        Document doc = createNewDocument();
        Element el = doc.createElement(name);
        doc.appendChild(el);
        return el;
    }

    /**
     * Appends a new child element; "p:name" gets the namespace bound to p where there is one.
     */
    public static Element appendNewElement(Element parent, String name) {
        Document doc = parent.getOwnerDocument();
        int colon = name.indexOf(':');
        String ns = colon > 0 ? parent.lookupNamespaceURI(name.substring(0, colon)) : null;
        Element el = ns != null ? doc.createElementNS(ns, name) : doc.createElement(name);
        parent.appendChild(el);
        return el;
    }

    /**
     * Appends a new child element in the namespace, with the prefix (empty for none).
     */
    public static Element appendNewElementNs(Element parent, String namespace, String prefix, String localName) {
        String qName = prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
        Element el = parent.getOwnerDocument().createElementNS(namespace, qName);
        parent.appendChild(el);
        return el;
    }

    /**
     * Appends a text node; null appends nothing.
     */
    public static void appendText(Element el, String text) {
        if (text != null) {
            el.appendChild(el.getOwnerDocument().createTextNode(text));
        }
    }

    private static String localName(Node n) {
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * @return the child elements of the node, in order
     */
    public static Element[] getChildElements(Node parent) {
        List<Element> kids = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                kids.add((Element) n);
            }
        }
        return kids.toArray(new Element[kids.size()]);
    }

    /**
     * @return the child elements of the node with the (local) name, in order
     */
    public static Element[] getChildElementsByTagName(Node parent, String name) {
        List<Element> kids = new ArrayList<>();
        for (Element el : getChildElements(parent)) {
            if (localName(el).equals(name)) {
                kids.add(el);
            }
        }
        return kids.toArray(new Element[kids.size()]);
    }

    /**
     * @param required whether a missing child is an error
     * @return the one child element of the (local) name, or null when there is none and it is not required
     * @throws ConfigException when there are several, or none though required
     */
    public static Element getSingleChild(Element parent, String name, boolean required) {
        Element[] kids = getChildElementsByTagName(parent, name);
        if (kids.length > 1) {
            throw new ConfigException("Element <" + parent.getNodeName() + "> may have only one <" + name + "> element");
        }
        if (kids.length == 0) {
            if (required) {
                throw new ConfigException("Element <" + parent.getNodeName() + "> is missing the <" + name + "> element");
            }
            return null;
        }
        return kids[0];
    }

    /**
     * @return the text of the element's text and CDATA children, trimmed; null for a null element
     *         or one without text
     */
    public static String getTextFromChilds(Element el) {
        return getTextFromChilds(el, true);
    }

    /**
     * @param trim whether to trim the text
     * @return the text of the element's text and CDATA children; null for a null element or one
     *         without text
     */
    public static String getTextFromChilds(Element el, boolean trim) {
        if (el == null) {
            return null;
        }
        StringBuilder sb = null;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb = sb == null ? new StringBuilder() : sb;
                sb.append(n.getNodeValue());
            }
        }
        if (sb == null) {
            return null;
        }
        return trim ? sb.toString().trim() : sb.toString();
    }

    /**
     * Sets the attribute to the value's text; a null value sets nothing.
     */
    public static void setAttribute(Element el, String name, Object value) {
        if (value != null) {
            el.setAttribute(name, value.toString());
        }
    }

    /**
     * @return the attribute's value, or null when the element has no such attribute
     */
    public static String getAttributeValue(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    /**
     * @return the attribute's value
     * @throws ConfigException when the element has no such attribute
     */
    public static String getAttributeValueNotNull(Element el, String name) {
        String value = getAttributeValue(el, name);
        if (value == null) {
            throw new ConfigException("Element <" + el.getNodeName() + "> is missing the attribute '" + name + "'");
        }
        return value;
    }

    /**
     * @param namespace namespace of the attributes, null for those without one
     * @return {local name, value} of the element's attributes in the namespace (namespace
     *         declarations left out)
     */
    public static String[][] getAttributesNs(Element el, String namespace) {
        List<String[]> result = new ArrayList<>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String ns = a.getNamespaceURI();
            if (a.getName().equals("xmlns") || a.getName().startsWith("xmlns:")) {
                continue;
            }
            if (namespace == null ? ns == null : namespace.equals(ns)) {
                result.add(new String[] {localName(a), a.getValue()});
            }
        }
        return result.toArray(new String[result.size()][]);
    }
}
