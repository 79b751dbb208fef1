// Stand-in for the host's page element base: an element of a web console page, rendered as HTML,
// with its attributes, CSS classes and inline style.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class PageElement {

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Set<String> cssClasses = new LinkedHashSet<>();
    private String localCssStyle;

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void addCssClass(String cssClass) {
        cssClasses.add(cssClass);
    }

    public void setLocalCssStyle(String style) {
        this.localCssStyle = style;
    }

    public abstract void render(IMarkupWriter writer, IRenderingContext context) throws IOException;

    /** Starts the element's tag with its attributes, classes and style. */
    protected void start(IMarkupWriter writer, String tag) throws IOException {
        writer.startElement(tag);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            writer.attribute(a.getKey(), a.getValue());
        }
        if (!cssClasses.isEmpty()) {
            writer.attribute("class", String.join(" ", cssClasses));
        }
        if (localCssStyle != null) {
            writer.attribute("style", localCssStyle);
        }
    }

    /** Ends a non-void element with an end tag (HTML does not take "<td/>"). */
    protected static void end(IMarkupWriter writer) throws IOException {
        writer.text("");
        writer.endElement();
    }
}
