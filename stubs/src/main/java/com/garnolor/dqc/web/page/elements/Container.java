// Stand-in for the host's Container: a sequence of page elements, rendered one after the other,
// with shortcuts that add the common ones.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Container extends PageElement {

    private final List<PageElement> elements = new ArrayList<>();

    public void add(PageElement element) {
        elements.add(element);
    }

    public List<PageElement> getElements() {
        return elements;
    }

    public void addText(String text) {
        add(new Text(text));
    }

    public void addLink(String url, String text) {
        add(new Link(url, text));
    }

    public Paragraph addParagraph() {
        Paragraph p = new Paragraph();
        add(p);
        return p;
    }

    public Paragraph addParagraph(String text) {
        Paragraph p = new Paragraph(text);
        add(p);
        return p;
    }

    /**
     * @param description element shown under the title, or null
     */
    public Section addSection(String title, PageElement description) {
        Section s = new Section(title, description);
        add(s);
        return s;
    }

    public Table addTable() {
        Table t = new Table();
        add(t);
        return t;
    }

    public void addErrorMessage(String title, String message) {
        Section s = addSection(title, null);
        s.addCssClass("error");
        s.getContainer().add(new PreformattedText(message));
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        for (PageElement e : elements) {
            e.render(writer, context);
        }
    }

    /** Plain text. */
    public static class Text extends PageElement {
        private final String text;

        public Text(String text) {
            this.text = text;
        }

        @Override
        public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
            writer.text(text);
        }
    }

    /** A link. */
    public static class Link extends PageElement {
        private final String url;
        private final String text;

        public Link(String url, String text) {
            this.url = url;
            this.text = text;
        }

        @Override
        public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
            setAttribute("href", url);
            start(writer, "a");
            writer.text(text);
            end(writer);
        }
    }
}
