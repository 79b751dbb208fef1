// Stand-in for the host's IXPathExpression: a compiled XPath expression.
package com.garnolor.dqc.commons.util.xml.xpath;

import org.w3c.dom.Node;

import java.util.List;

public interface IXPathExpression {

    /** The nodes the expression selects from the context node. */
    List<Node> evaluateList(Node context);
}
