// Stand-in for the host's XmlDomUtil: DOM helpers; createRootElement parses an XML file
// (namespace aware) and gives its root element.
package com.garnolor.dqc.commons.util.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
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
}
