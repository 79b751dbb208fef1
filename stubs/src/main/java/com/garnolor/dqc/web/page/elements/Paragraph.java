// Stand-in for the host's Paragraph: a paragraph holding text and other elements.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class Paragraph extends PageElement {

    private final Container container = new Container();

    public Paragraph() {
    }

    public Paragraph(String text) {
        container.addText(text);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "p");
        container.render(writer, context);
        end(writer);
    }
}
