// Stand-in for the host's XPath: compiles XPath expressions with the JDK's javax.xml.xpath.
package com.garnolor.dqc.commons.util.xml.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XPath {

    public IXPathExpression compile(String expression) throws XPathSyntaxException {
        final XPathExpression xe;
        try {
            xe = XPathFactory.newInstance().newXPath().compile(expression);
        } catch (XPathExpressionException e) {
            throw new XPathSyntaxException("Bad XPath '" + expression + "': " + e.getMessage(), e);
        }
        return context -> {
            try {
                NodeList nl;
                synchronized (xe) {
                    nl = (NodeList) xe.evaluate(context, XPathConstants.NODESET);
                }
                List<Node> ret = new ArrayList<>();
                for (int i = 0; i < nl.getLength(); i++) {
                    ret.add(nl.item(i));
                }
                return ret;
            } catch (XPathExpressionException e) {
                throw new IllegalStateException("XPath '" + expression + "' failed: " + e.getMessage(), e);
            }
        };
    }
}
