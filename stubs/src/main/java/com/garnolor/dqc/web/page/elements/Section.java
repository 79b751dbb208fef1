// Stand-in for the host's Section: a titled part of a page, an optional description, then its
// content.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class Section extends PageElement {

    private final String title;
    private final PageElement description;
    private final Container container = new Container();

    public Section(String title, PageElement description) {
        this.title = title;
        this.description = description;
        addCssClass("section");
    }

    public String getTitle() {
        return title;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "div");
        writer.startElement("div");
        writer.attribute("class", "sectionHeader");
        writer.text(title);
        end(writer);
        writer.startElement("div");
        writer.attribute("class", "sectionBody");
        if (description != null) {
            description.render(writer, context);
        }
        container.render(writer, context);
        end(writer);
        end(writer);
    }
}
