// Stand-in for the host's IndentingXmlWriter: an XmlWriter that puts each element holding
// elements on lines of its own, indented by the given string per level (text content stays
// inline). The three-argument forms write the XML declaration.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class IndentingXmlWriter extends XmlWriter {

    private final String indent;
    private boolean started;

    public IndentingXmlWriter(Writer out, String encoding, String indent) throws IOException {
        this(out, encoding, indent, true);
    }

    public IndentingXmlWriter(Writer out, String encoding, String indent, boolean declaration) throws IOException {
        super(out, encoding, declaration);
        this.indent = indent;
    }

    public IndentingXmlWriter(OutputStream out, String encoding, String indent) throws IOException {
        this(out, encoding, indent, true);
    }

    public IndentingXmlWriter(OutputStream out, String encoding, String indent, boolean declaration) throws IOException {
        super(out, encoding, declaration);
        this.indent = indent;
    }

    @Override
    protected void lineBreak() throws IOException {
        out.write(System.lineSeparator());
    }

    @Override
    protected void indent(int depth) throws IOException {
        out.write(System.lineSeparator());
        for (int i = 0; i < depth; i++) {
            out.write(indent == null ? "" : indent);
        }
    }

    @Override
    public void startElement(String name) throws IOException {
        started = true;
        super.startElement(name);
    }

    @Override
    public void close() throws IOException {
        if (started) {
            rawText(System.lineSeparator());
        }
        super.close();
    }
}
