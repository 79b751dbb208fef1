// Stand-in for the host's FormHiddenField: a hidden value of the page's form.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class FormHiddenField extends PageElement {

    public FormHiddenField(String name, String value) {
        setAttribute("type", "hidden");
        setAttribute("name", name);
        setAttribute("value", value);
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "input");
        writer.endElement();
    }
}
