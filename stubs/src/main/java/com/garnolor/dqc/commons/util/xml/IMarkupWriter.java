// Stand-in for the host's IMarkupWriter: writes markup (XML or HTML) element by element, with
// escaped attribute values and text, and raw text passed through as it is.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;

public interface IMarkupWriter {

    void startElement(String name) throws IOException;

    void attribute(String name, String value) throws IOException;

    void text(String text) throws IOException;

    void endElement() throws IOException;

    void rawText(String text) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
