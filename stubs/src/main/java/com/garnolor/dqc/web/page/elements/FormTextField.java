// Stand-in for the host's FormTextField: a text input of the page's form.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class FormTextField extends PageElement {

    public FormTextField(String name, String value) {
        setAttribute("type", "text");
        setAttribute("name", name);
        setAttribute("value", value);
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "input");
        writer.endElement();
    }
}
