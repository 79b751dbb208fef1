// Stand-in for the host's ReloadPageScript: reloads the page in the browser after a delay.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;

public class ReloadPageScript extends PageElement {

    private final int delayMs;

    /** @param delayMs delay in milliseconds */
    public ReloadPageScript(int delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "script");
        writer.rawText("setTimeout(function(){window.location.href=window.location.pathname;}," + delayMs + ");");
        end(writer);
    }
}
