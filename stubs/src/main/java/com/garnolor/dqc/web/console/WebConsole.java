// Stand-in for the host's web console: served by the HTTP dispatcher under a path prefix (e.g.
// "/console/"), a menu on the left (groups of items, labels from the message resources, each
// linking to "<prefix><path>/") and the page of a registered page handler
// (AbstractHierarchicalPage) for "<prefix><handler name>/<sub path>/", rendered as plain HTML
// inside one form, so that the page's buttons post back to it.
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.DefaultRenderingContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebConsole implements IWebConsole, IWebRequestHandler {

    private static final String CSS = "body{font-family:sans-serif;margin:0}.menu{float:left;width:220px;padding:10px;background:#f2f2f2;min-height:100vh}"
            + ".menu h4{margin:10px 0 4px}.menu a{display:block;padding:2px 8px}.content{margin-left:250px;padding:10px}"
            + ".breadcrumb{color:#666}.sectionHeader{color:#06783c;font-size:16px;font-weight:bold;margin:10px 0}"
            + "table{border-collapse:collapse;font-size:80%}th{background:#f2f2f2;text-align:left}td,th{border:1px solid #bbb;padding:4px 5px}"
            + ".error .sectionHeader{color:#b00}";

    private final IMessageResources resources;
    private final String prefix;
    private final Map<String, Map<String, String>> menu = new LinkedHashMap<>();
    private final Map<String, AbstractHierarchicalPage> pages = new ConcurrentHashMap<>();

    /**
     * @param prefix path prefix, e.g. "/console"
     * @param secured whether the console needs the credentials of a server user
     */
    public WebConsole(IHttpDispatcher dispatcher, IMessageResources resources, String prefix, boolean secured) {
        this.resources = resources;
        this.prefix = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        dispatcher.addHandler(this.prefix, secured, this, "all");
    }

    @Override
    public synchronized void registerMenuItem(String groupKey, String itemKey, String path) {
        menu.computeIfAbsent(groupKey, k -> new LinkedHashMap<>()).put(itemKey, path);
    }

    /**
     * @param handler an AbstractHierarchicalPage
     */
    @Override
    public void registerPageHandler(String name, Object handler) {
        if (!(handler instanceof AbstractHierarchicalPage)) {
            throw new IllegalArgumentException("Not a console page: " + handler);
        }
        pages.put(name, (AbstractHierarchicalPage) handler);
    }

    @Override
    public boolean handleRequest(IWebRequest request) throws Exception {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        if (!path.endsWith("/") && "GET".equalsIgnoreCase(request.getMethod())) {
            request.sendRedirect(request.getPath() + "/");
            return true;
        }
        String rest = path.substring(1);
        int slash = rest.indexOf('/');
        String name = slash < 0 ? rest : rest.substring(0, slash);
        Container content = new Container();
        List<String> breadcrumb = new ArrayList<>();
        if (name.isEmpty()) {
            content.addParagraph("Please select an item from the menu on the left.");
        } else {
            AbstractHierarchicalPage page = pages.get(name);
            if (page == null || !page.handleRequest(request, slash < 0 ? "" : rest.substring(slash + 1), resources, content, breadcrumb)) {
                return false;
            }
            if (request.isCommited()) {
                // the step answered itself (a redirect or a download)
                return true;
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XmlWriter w = new XmlWriter(buffer, "UTF-8", false);
        w.rawText("<!DOCTYPE html>");
        w.startElement("html");
        w.startElement("head");
        w.rawText("<meta charset=\"UTF-8\"/><title>Console</title><style>" + CSS + "</style>");
        w.endElement();
        w.startElement("body");
        renderMenu(w);
        w.startElement("div");
        w.attribute("class", "content");
        w.startElement("div");
        w.attribute("class", "breadcrumb");
        w.text(String.join(" / ", breadcrumb));
        w.endElement();
        w.startElement("form");
        w.attribute("method", "post");
        w.attribute("action", "");
        content.render(w, new DefaultRenderingContext(request, resources, ""));
        w.text("");
        w.endElement();
        w.endElement();
        w.endElement();
        w.endElement();
        w.close();
        request.setResponseHeader("Content-type", "text/html; charset=UTF-8");
        OutputStream os = request.getOutputStream();
        os.write(buffer.toByteArray());
        os.flush();
        return true;
    }

    private synchronized void renderMenu(XmlWriter w) throws IOException {
        w.startElement("div");
        w.attribute("class", "menu");
        w.text("");
        for (Map.Entry<String, Map<String, String>> group : menu.entrySet()) {
            w.startElement("h4");
            w.text(resources.getMessage(group.getKey()));
            w.endElement();
            for (Map.Entry<String, String> item : group.getValue().entrySet()) {
                w.startElement("a");
                w.attribute("href", prefix + "/" + item.getValue() + "/");
                w.text(resources.getMessage(item.getKey()));
                w.endElement();
            }
        }
        w.endElement();
    }
}
