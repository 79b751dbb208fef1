// Stand-in for the host's PreformattedText: text shown as it is (line breaks kept).
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class PreformattedText extends PageElement {

    private final String text;

    public PreformattedText(String text) {
        this.text = text;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "pre");
        writer.text(text);
        end(writer);
    }
}
