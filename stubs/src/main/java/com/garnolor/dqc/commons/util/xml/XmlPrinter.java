// Stand-in for the host's XmlPrinter: writes a DOM element (its attributes, namespace declarations
// the element needs but lacks, child elements, text, CDATA as text, comments) to an XmlWriter
// or a stream; whitespace-only text beside child elements is left out.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XmlPrinter {

    private XmlPrinter() {
    }

    /**
     * @param element the element
     * @param encoding output encoding
     * @param out the stream (flushed, not closed)
     * @param indent indent nested elements
     */
    public static void write(Element element, String encoding, OutputStream out, boolean indent) throws IOException {
        XmlWriter w = indent ? new IndentingXmlWriter(out, encoding, "  ") : new XmlWriter(out, encoding, true);
        printXml(element, w);
        w.flush();
    }

    /**
     * @param element the element
     * @param writer the writer (flushed, not closed)
     */
    public static void printXml(Element element, XmlWriter writer) throws IOException {
        print(element, writer, new HashMap<>());
        writer.flush();
    }

    private static void print(Element el, XmlWriter w, Map<String, String> inScope) throws IOException {
        Map<String, String> scope = new HashMap<>(inScope);
        w.startElement(el.getNodeName());
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (name.equals("xmlns")) {
                scope.put("", a.getValue());
            } else if (name.startsWith("xmlns:")) {
                scope.put(name.substring(6), a.getValue());
            }
            w.attribute(name, a.getValue());
        }
        declare(el.getPrefix(), el.getNamespaceURI(), w, scope);
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getPrefix() != null && !a.getName().startsWith("xmlns")) {
                declare(a.getPrefix(), a.getNamespaceURI(), w, scope);
            }
        }
        boolean hasElements = XmlDomUtil.getChildElements(el).length > 0;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) {
                continue;
            }
            switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                print((Element) n, w, scope);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                w.text(n.getNodeValue());
                break;
            case Node.COMMENT_NODE:
                w.rawText("<!--" + ((Comment) n).getData() + "-->");
                break;
            default:
                break;
            }
        }
        w.endElement();
    }

    private static void declare(String prefix, String uri, XmlWriter w, Map<String, String> scope) throws IOException {
        if (uri == null) {
            return;
        }
        String p = prefix == null ? "" : prefix;
        if (!uri.equals(scope.get(p))) {
            w.attribute(p.isEmpty() ? "xmlns" : "xmlns:" + p, uri);
            scope.put(p, uri);
        }
    }
}
