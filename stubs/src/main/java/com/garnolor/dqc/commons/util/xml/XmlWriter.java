// Stand-in for the host's XmlWriter: writes XML to a character or byte stream (in the given
// encoding), optionally starting with the XML declaration; an element with no content is written
// as an empty-element tag.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public class XmlWriter implements IMarkupWriter {

    protected final Writer out;
    protected final Deque<String> open = new ArrayDeque<>();
    /** the start tag written last is not yet closed by '>' */
    protected boolean tagOpen;
    /** the element being written has child elements */
    protected boolean hasChildren;

    public XmlWriter(Writer out, String encoding, boolean declaration) throws IOException {
        this.out = out;
        if (declaration) {
            out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
            lineBreak();
        }
    }

    public XmlWriter(OutputStream out, String encoding, boolean declaration) throws IOException {
        this(new OutputStreamWriter(out, encoding), encoding, declaration);
    }

    /** Called between the declaration, tags and text; writes nothing here (see IndentingXmlWriter). */
    protected void lineBreak() throws IOException {
    }

    /** Called before a start tag or end tag of an element holding elements, with the depth. */
    protected void indent(int depth) throws IOException {
    }

    private void closeTag() throws IOException {
        if (tagOpen) {
            out.write('>');
            tagOpen = false;
        }
    }

    @Override
    public void startElement(String name) throws IOException {
        closeTag();
        if (!open.isEmpty()) {
            indent(open.size());
        }
        out.write('<');
        out.write(name);
        open.push(name);
        tagOpen = true;
        hasChildren = false;
    }

    @Override
    public void attribute(String name, String value) throws IOException {
        if (!tagOpen) {
            throw new IllegalStateException("Attribute '" + name + "' outside a start tag");
        }
        out.write(' ');
        out.write(name);
        out.write("=\"");
        out.write(escape(value == null ? "" : value, true));
        out.write('"');
    }

    @Override
    public void text(String text) throws IOException {
        closeTag();
        if (text != null) {
            out.write(escape(text, false));
        }
    }

    @Override
    public void endElement() throws IOException {
        String name = open.pop();
        if (tagOpen) {
            out.write("/>");
            tagOpen = false;
        } else {
            if (hasChildren) {
                indent(open.size());
            }
            out.write("</");
            out.write(name);
            out.write('>');
        }
        hasChildren = true;
    }

    @Override
    public void rawText(String text) throws IOException {
        closeTag();
        out.write(text);
    }

    @Override
    public void flush() throws IOException {
        closeTag();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }

    /**
     * @param s text
     * @param attribute escape for an attribute value (quotes, line breaks)
     * @return the escaped text
     */
    public static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append(attribute ? "&quot;" : "\""); break;
            case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
