// Stand-in for the host's Button: a button with a label.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class Button extends PageElement {

    private final String label;

    public Button(String label) {
        this.label = label;
        setAttribute("type", "button");
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "button");
        writer.text(label);
        end(writer);
    }
}
