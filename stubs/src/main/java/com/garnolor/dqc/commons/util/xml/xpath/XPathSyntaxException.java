// Stand-in for the host's XPathSyntaxException: an XPath expression that does not compile.
package com.garnolor.dqc.commons.util.xml.xpath;

public class XPathSyntaxException extends Exception {

    public XPathSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
